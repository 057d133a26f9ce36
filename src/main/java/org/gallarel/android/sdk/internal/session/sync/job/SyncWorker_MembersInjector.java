/*
 * Fills four fields of an existing SyncWorker instead of constructing one: injectMembers pulls a
 * sync task, task executor, network connectivity checker and work manager provider from the stored
 * providers and writes each into the matching field. The static inject methods each set one field
 * and can be called on their own. Because the fields are written directly, they must be visible
 * from this package, and the worker only holds these values once injectMembers or the setters have
 * run.
 */
package org.gallarel.android.sdk.internal.session.sync.job;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.di.WorkManagerProvider;
import org.gallarel.android.sdk.internal.network.NetworkConnectivityChecker;
import org.gallarel.android.sdk.internal.session.sync.SyncTask;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SyncWorker_MembersInjector implements MembersInjector<SyncWorker> {
  private final Provider<SyncTask> syncTaskProvider;

  private final Provider<TaskExecutor> taskExecutorProvider;

  private final Provider<NetworkConnectivityChecker> networkConnectivityCheckerProvider;

  // Wraps a WorkManagerProvider; the field name ends in Provider, but what is injected into the
  // worker is the object this provider returns.
  private final Provider<WorkManagerProvider> workManagerProvider;

  public SyncWorker_MembersInjector(Provider<SyncTask> syncTaskProvider,
      Provider<TaskExecutor> taskExecutorProvider,
      Provider<NetworkConnectivityChecker> networkConnectivityCheckerProvider,
      Provider<WorkManagerProvider> workManagerProvider) {
    this.syncTaskProvider = syncTaskProvider;
    this.taskExecutorProvider = taskExecutorProvider;
    this.networkConnectivityCheckerProvider = networkConnectivityCheckerProvider;
    this.workManagerProvider = workManagerProvider;
  }

  // Returns the injector typed as MembersInjector<SyncWorker>, so callers see only injectMembers.
  public static MembersInjector<SyncWorker> create(Provider<SyncTask> syncTaskProvider,
      Provider<TaskExecutor> taskExecutorProvider,
      Provider<NetworkConnectivityChecker> networkConnectivityCheckerProvider,
      Provider<WorkManagerProvider> workManagerProvider) {
    return new SyncWorker_MembersInjector(syncTaskProvider, taskExecutorProvider, networkConnectivityCheckerProvider, workManagerProvider);
  }

  @Override
  public void injectMembers(SyncWorker instance) {
    // Fields are assigned one after another in this order; if a later provider throws, the earlier
    // assignments stay in place and the remaining fields are left untouched.
    injectSyncTask(instance, syncTaskProvider.get());
    injectTaskExecutor(instance, taskExecutorProvider.get());
    injectNetworkConnectivityChecker(instance, networkConnectivityCheckerProvider.get());
    injectWorkManagerProvider(instance, workManagerProvider.get());
  }

  // Plain field assignment with no null check; passing null leaves the field null.
  public static void injectSyncTask(SyncWorker instance, SyncTask syncTask) {
    instance.syncTask = syncTask;
  }

  public static void injectTaskExecutor(SyncWorker instance, TaskExecutor taskExecutor) {
    instance.taskExecutor = taskExecutor;
  }

  public static void injectNetworkConnectivityChecker(SyncWorker instance,
      NetworkConnectivityChecker networkConnectivityChecker) {
    instance.networkConnectivityChecker = networkConnectivityChecker;
  }

  public static void injectWorkManagerProvider(SyncWorker instance,
      WorkManagerProvider workManagerProvider) {
    instance.workManagerProvider = workManagerProvider;
  }
}
