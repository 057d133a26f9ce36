// Compile-level stand-in of the chat SDK's internal class SyncWorker (the SDK can't be had): what SyncWorker_MembersInjector uses.
package org.gallarel.android.sdk.internal.session.sync.job;

import org.gallarel.android.sdk.internal.di.WorkManagerProvider;
import org.gallarel.android.sdk.internal.network.NetworkConnectivityChecker;
import org.gallarel.android.sdk.internal.session.sync.SyncTask;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class SyncWorker {
    public SyncTask syncTask;
    public TaskExecutor taskExecutor;
    public NetworkConnectivityChecker networkConnectivityChecker;
    public WorkManagerProvider workManagerProvider;
}
