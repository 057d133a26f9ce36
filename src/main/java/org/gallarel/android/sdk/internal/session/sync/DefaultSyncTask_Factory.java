/*
 * Builds DefaultSyncTask instances from thirteen injected providers. The constructor and create()
 * only store the providers, and nothing is resolved until get() runs. get() asks each provider for
 * its value once, in constructor-parameter order, and passes the values to newInstance, which
 * calls the DefaultSyncTask constructor. Several of the values are types that other factories in
 * this document build or also consume, such as SyncResponseHandler, SyncTokenStore and
 * RoomSyncEphemeralTemporaryStore.
 */
package org.gallarel.android.sdk.internal.session.sync;

import dagger.internal.Factory;

import java.io.File;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.filter.FilterRepository;
import org.gallarel.android.sdk.internal.session.homeserver.GetHomeServerCapabilitiesTask;
import org.gallarel.android.sdk.internal.session.initsync.DefaultSyncStatusService;
import org.gallarel.android.sdk.internal.session.sync.parsing.InitialSyncResponseParser;
import org.gallarel.android.sdk.internal.session.user.UserStore;

public final class DefaultSyncTask_Factory implements Factory<DefaultSyncTask> {
  /**
   * Every field holds a Provider rather than a resolved object, so creating this factory creates
   * none of the dependencies; each is looked up only when get() is called.
   */
  private final Provider<SyncAPI> syncAPIProvider;

  /**
   * This is the only String dependency, so the user id is told apart from other values purely by
   * its position in the argument lists.
   */
  private final Provider<String> userIdProvider;

  private final Provider<FilterRepository> filterRepositoryProvider;

  /**
   * Supplies the SyncResponseHandler that SyncResponseHandler_Factory in this document knows how
   * to build.
   */
  private final Provider<SyncResponseHandler> syncResponseHandlerProvider;

  private final Provider<DefaultSyncStatusService> defaultSyncStatusServiceProvider;

  private final Provider<SyncTokenStore> syncTokenStoreProvider;

  private final Provider<GetHomeServerCapabilitiesTask> getHomeServerCapabilitiesTaskProvider;

  private final Provider<UserStore> userStoreProvider;

  private final Provider<SyncTaskSequencer> syncTaskSequencerProvider;

  private final Provider<GlobalErrorReceiver> globalErrorReceiverProvider;

  private final Provider<File> fileDirectoryProvider;

  private final Provider<InitialSyncResponseParser> syncResponseParserProvider;

  /**
   * The same store type is also handed to SyncResponsePostTreatmentAggregatorHandler by its
   * factory; whether both receive one shared instance depends on how this provider is bound.
   */
  private final Provider<RoomSyncEphemeralTemporaryStore> roomSyncEphemeralTemporaryStoreProvider;

  public DefaultSyncTask_Factory(Provider<SyncAPI> syncAPIProvider,
      Provider<String> userIdProvider, Provider<FilterRepository> filterRepositoryProvider,
      Provider<SyncResponseHandler> syncResponseHandlerProvider,
      Provider<DefaultSyncStatusService> defaultSyncStatusServiceProvider,
      Provider<SyncTokenStore> syncTokenStoreProvider,
      Provider<GetHomeServerCapabilitiesTask> getHomeServerCapabilitiesTaskProvider,
      Provider<UserStore> userStoreProvider, Provider<SyncTaskSequencer> syncTaskSequencerProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider,
      Provider<File> fileDirectoryProvider,
      Provider<InitialSyncResponseParser> syncResponseParserProvider,
      Provider<RoomSyncEphemeralTemporaryStore> roomSyncEphemeralTemporaryStoreProvider) {
    // The providers are stored without null checks, so a null provider is only noticed as a
    // NullPointerException on the first get() call.
    this.syncAPIProvider = syncAPIProvider;
    this.userIdProvider = userIdProvider;
    this.filterRepositoryProvider = filterRepositoryProvider;
    this.syncResponseHandlerProvider = syncResponseHandlerProvider;
    this.defaultSyncStatusServiceProvider = defaultSyncStatusServiceProvider;
    this.syncTokenStoreProvider = syncTokenStoreProvider;
    this.getHomeServerCapabilitiesTaskProvider = getHomeServerCapabilitiesTaskProvider;
    this.userStoreProvider = userStoreProvider;
    this.syncTaskSequencerProvider = syncTaskSequencerProvider;
    this.globalErrorReceiverProvider = globalErrorReceiverProvider;
    this.fileDirectoryProvider = fileDirectoryProvider;
    this.syncResponseParserProvider = syncResponseParserProvider;
    this.roomSyncEphemeralTemporaryStoreProvider = roomSyncEphemeralTemporaryStoreProvider;
  }

  @Override
  public DefaultSyncTask get() {
    // Each call resolves all thirteen providers again and returns a new DefaultSyncTask, because
    // this factory keeps no instance of its own.
    return newInstance(syncAPIProvider.get(), userIdProvider.get(), filterRepositoryProvider.get(), syncResponseHandlerProvider.get(), defaultSyncStatusServiceProvider.get(), syncTokenStoreProvider.get(), getHomeServerCapabilitiesTaskProvider.get(), userStoreProvider.get(), syncTaskSequencerProvider.get(), globalErrorReceiverProvider.get(), fileDirectoryProvider.get(), syncResponseParserProvider.get(), roomSyncEphemeralTemporaryStoreProvider.get());
  }

  /**
   * Static counterpart of the constructor that adds no checks or caching, so a factory from
   * create() behaves exactly like one built with new.
   */
  public static DefaultSyncTask_Factory create(Provider<SyncAPI> syncAPIProvider,
      Provider<String> userIdProvider, Provider<FilterRepository> filterRepositoryProvider,
      Provider<SyncResponseHandler> syncResponseHandlerProvider,
      Provider<DefaultSyncStatusService> defaultSyncStatusServiceProvider,
      Provider<SyncTokenStore> syncTokenStoreProvider,
      Provider<GetHomeServerCapabilitiesTask> getHomeServerCapabilitiesTaskProvider,
      Provider<UserStore> userStoreProvider, Provider<SyncTaskSequencer> syncTaskSequencerProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider,
      Provider<File> fileDirectoryProvider,
      Provider<InitialSyncResponseParser> syncResponseParserProvider,
      Provider<RoomSyncEphemeralTemporaryStore> roomSyncEphemeralTemporaryStoreProvider) {
    return new DefaultSyncTask_Factory(syncAPIProvider, userIdProvider, filterRepositoryProvider, syncResponseHandlerProvider, defaultSyncStatusServiceProvider, syncTokenStoreProvider, getHomeServerCapabilitiesTaskProvider, userStoreProvider, syncTaskSequencerProvider, globalErrorReceiverProvider, fileDirectoryProvider, syncResponseParserProvider, roomSyncEphemeralTemporaryStoreProvider);
  }

  /**
   * Lets callers that already hold the resolved dependencies build a DefaultSyncTask directly,
   * without providers; get() also routes through here, so construction happens in one place.
   */
  public static DefaultSyncTask newInstance(SyncAPI syncAPI, String userId,
      FilterRepository filterRepository, SyncResponseHandler syncResponseHandler,
      DefaultSyncStatusService defaultSyncStatusService, SyncTokenStore syncTokenStore,
      GetHomeServerCapabilitiesTask getHomeServerCapabilitiesTask, UserStore userStore,
      SyncTaskSequencer syncTaskSequencer, GlobalErrorReceiver globalErrorReceiver,
      File fileDirectory, InitialSyncResponseParser syncResponseParser,
      RoomSyncEphemeralTemporaryStore roomSyncEphemeralTemporaryStore) {
    // Arguments are passed positionally, so their order must track the DefaultSyncTask
    // constructor's parameter order if either list changes.
    return new DefaultSyncTask(syncAPI, userId, filterRepository, syncResponseHandler, defaultSyncStatusService, syncTokenStore, getHomeServerCapabilitiesTask, userStore, syncTaskSequencer, globalErrorReceiver, fileDirectory, syncResponseParser, roomSyncEphemeralTemporaryStore);
  }
}
