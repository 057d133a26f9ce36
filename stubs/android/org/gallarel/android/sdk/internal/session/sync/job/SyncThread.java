// Compile-level stand-in of the chat SDK's internal class SyncThread (the SDK can't be had): what SyncThread_Factory uses.
package org.gallarel.android.sdk.internal.session.sync.job;

import org.gallarel.android.sdk.internal.network.NetworkConnectivityChecker;
import org.gallarel.android.sdk.internal.session.call.ActiveCallHandler;
import org.gallarel.android.sdk.internal.session.sync.SyncTask;
import org.gallarel.android.sdk.internal.util.BackgroundDetectionObserver;

public class SyncThread {
    public SyncThread(SyncTask syncTask, NetworkConnectivityChecker networkConnectivityChecker,
            BackgroundDetectionObserver backgroundDetectionObserver, ActiveCallHandler activeCallHandler) {
    }
}
