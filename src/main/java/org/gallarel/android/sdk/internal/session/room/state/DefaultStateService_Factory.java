/*
 * Creates a DefaultStateService bound to one room. Unlike the other factories here, it does not
 * implement Factory, because the room id is not injected: the caller supplies it to get(roomId),
 * while the four other collaborators come from providers stored at construction. newInstance
 * places the room id first, ahead of the state event source, the send task, the file uploader and
 * the via-parameter finder.
 */
package org.gallarel.android.sdk.internal.session.room.state;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.session.content.FileUploader;
import org.gallarel.android.sdk.internal.session.permalinks.ViaParameterFinder;

public final class DefaultStateService_Factory {
  private final Provider<StateEventDataSource> stateEventDataSourceProvider;

  private final Provider<SendStateTask> sendStateTaskProvider;

  private final Provider<FileUploader> fileUploaderProvider;

  private final Provider<ViaParameterFinder> viaParameterFinderProvider;

  public DefaultStateService_Factory(Provider<StateEventDataSource> stateEventDataSourceProvider,
      Provider<SendStateTask> sendStateTaskProvider, Provider<FileUploader> fileUploaderProvider,
      Provider<ViaParameterFinder> viaParameterFinderProvider) {
    this.stateEventDataSourceProvider = stateEventDataSourceProvider;
    this.sendStateTaskProvider = sendStateTaskProvider;
    this.fileUploaderProvider = fileUploaderProvider;
    this.viaParameterFinderProvider = viaParameterFinderProvider;
  }

  /**
   * Each call resolves the providers again and pairs them with the given roomId, so calling get
   * with two different ids yields two separate services, one per room. Nothing here checks roomId
   * for null or emptiness.
   */
  public DefaultStateService get(String roomId) {
    return newInstance(roomId, stateEventDataSourceProvider.get(), sendStateTaskProvider.get(), fileUploaderProvider.get(), viaParameterFinderProvider.get());
  }

  public static DefaultStateService_Factory create(
      Provider<StateEventDataSource> stateEventDataSourceProvider,
      Provider<SendStateTask> sendStateTaskProvider,
      Provider<FileUploader> fileUploaderProvider,
      Provider<ViaParameterFinder> viaParameterFinderProvider) {
    return new DefaultStateService_Factory(stateEventDataSourceProvider, sendStateTaskProvider, fileUploaderProvider, viaParameterFinderProvider);
  }

  public static DefaultStateService newInstance(String roomId,
      StateEventDataSource stateEventDataSource, SendStateTask sendStateTask,
      FileUploader fileUploader, ViaParameterFinder viaParameterFinder) {
    return new DefaultStateService(roomId, stateEventDataSource, sendStateTask, fileUploader, viaParameterFinder);
  }
}
