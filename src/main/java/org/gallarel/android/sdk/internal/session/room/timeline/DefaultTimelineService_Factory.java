/*
 * Builds a DefaultTimelineService for one room. Eleven Providers supply the shared dependencies,
 * while the room id comes from the caller of get(String). Unlike the other factories in this
 * package, it does not implement Dagger's Factory, because its get needs the room id as an
 * argument and Factory's get() takes none. get resolves every provider on each call and forwards
 * the values, with the room id first, to newInstance, which calls the constructor in the same
 * parameter order. create is the static way to build the factory from its providers.
 */
package org.gallarel.android.sdk.internal.session.room.timeline;

import com.zhuinden.monarchy.Monarchy;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.database.RealmSessionProvider;
import org.gallarel.android.sdk.internal.database.mapper.TimelineEventMapper;
import org.gallarel.android.sdk.internal.session.room.membership.LoadRoomMembersTask;
import org.gallarel.android.sdk.internal.session.sync.handler.room.ReadReceiptHandler;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

/**
 * Holds only providers and no service or room id, so one factory can build services for any number
 * of rooms.
 */
public final class DefaultTimelineService_Factory {
  private final Provider<Monarchy> monarchyProvider;

  private final Provider<RealmSessionProvider> realmSessionProvider;

  private final Provider<TimelineInput> timelineInputProvider;

  private final Provider<TaskExecutor> taskExecutorProvider;

  private final Provider<GetContextOfEventTask> contextOfEventTaskProvider;

  private final Provider<TimelineEventDecryptor> eventDecryptorProvider;

  private final Provider<PaginationTask> paginationTaskProvider;

  private final Provider<FetchTokenAndPaginateTask> fetchTokenAndPaginateTaskProvider;

  private final Provider<TimelineEventMapper> timelineEventMapperProvider;

  private final Provider<LoadRoomMembersTask> loadRoomMembersTaskProvider;

  private final Provider<ReadReceiptHandler> readReceiptHandlerProvider;

  /**
   * Only stores the providers; none is called here. The dependencies are therefore resolved at
   * each get(String), and a null provider goes unnoticed until then, when it fails with a
   * NullPointerException.
   */
  public DefaultTimelineService_Factory(Provider<Monarchy> monarchyProvider,
      Provider<RealmSessionProvider> realmSessionProvider,
      Provider<TimelineInput> timelineInputProvider, Provider<TaskExecutor> taskExecutorProvider,
      Provider<GetContextOfEventTask> contextOfEventTaskProvider,
      Provider<TimelineEventDecryptor> eventDecryptorProvider,
      Provider<PaginationTask> paginationTaskProvider,
      Provider<FetchTokenAndPaginateTask> fetchTokenAndPaginateTaskProvider,
      Provider<TimelineEventMapper> timelineEventMapperProvider,
      Provider<LoadRoomMembersTask> loadRoomMembersTaskProvider,
      Provider<ReadReceiptHandler> readReceiptHandlerProvider) {
    this.monarchyProvider = monarchyProvider;
    this.realmSessionProvider = realmSessionProvider;
    this.timelineInputProvider = timelineInputProvider;
    this.taskExecutorProvider = taskExecutorProvider;
    this.contextOfEventTaskProvider = contextOfEventTaskProvider;
    this.eventDecryptorProvider = eventDecryptorProvider;
    this.paginationTaskProvider = paginationTaskProvider;
    this.fetchTokenAndPaginateTaskProvider = fetchTokenAndPaginateTaskProvider;
    this.timelineEventMapperProvider = timelineEventMapperProvider;
    this.loadRoomMembersTaskProvider = loadRoomMembersTaskProvider;
    this.readReceiptHandlerProvider = readReceiptHandlerProvider;
  }

  /**
   * Each call asks all eleven providers again and builds a new service. Calling it twice with the
   * same room id, for example "r1", yields two separate DefaultTimelineService objects rather than
   * a shared one. The room id is passed through unchanged and unchecked.
   */
  public DefaultTimelineService get(String roomId) {
    return newInstance(roomId, monarchyProvider.get(), realmSessionProvider.get(), timelineInputProvider.get(), taskExecutorProvider.get(), contextOfEventTaskProvider.get(), eventDecryptorProvider.get(), paginationTaskProvider.get(), fetchTokenAndPaginateTaskProvider.get(), timelineEventMapperProvider.get(), loadRoomMembersTaskProvider.get(), readReceiptHandlerProvider.get());
  }

  public static DefaultTimelineService_Factory create(Provider<Monarchy> monarchyProvider,
      Provider<RealmSessionProvider> realmSessionProvider,
      Provider<TimelineInput> timelineInputProvider, Provider<TaskExecutor> taskExecutorProvider,
      Provider<GetContextOfEventTask> contextOfEventTaskProvider,
      Provider<TimelineEventDecryptor> eventDecryptorProvider,
      Provider<PaginationTask> paginationTaskProvider,
      Provider<FetchTokenAndPaginateTask> fetchTokenAndPaginateTaskProvider,
      Provider<TimelineEventMapper> timelineEventMapperProvider,
      Provider<LoadRoomMembersTask> loadRoomMembersTaskProvider,
      Provider<ReadReceiptHandler> readReceiptHandlerProvider) {
    return new DefaultTimelineService_Factory(monarchyProvider, realmSessionProvider, timelineInputProvider, taskExecutorProvider, contextOfEventTaskProvider, eventDecryptorProvider, paginationTaskProvider, fetchTokenAndPaginateTaskProvider, timelineEventMapperProvider, loadRoomMembersTaskProvider, readReceiptHandlerProvider);
  }

  /**
   * Takes the room id followed by the eleven dependencies in the same order as the fields. Adding
   * a constructor parameter means updating the field, the constructor, create, get(String) and
   * this method together so the positions stay lined up.
   */
  public static DefaultTimelineService newInstance(String roomId, Monarchy monarchy,
      RealmSessionProvider realmSessionProvider, TimelineInput timelineInput,
      TaskExecutor taskExecutor, GetContextOfEventTask contextOfEventTask,
      TimelineEventDecryptor eventDecryptor, PaginationTask paginationTask,
      FetchTokenAndPaginateTask fetchTokenAndPaginateTask, TimelineEventMapper timelineEventMapper,
      LoadRoomMembersTask loadRoomMembersTask, ReadReceiptHandler readReceiptHandler) {
    return new DefaultTimelineService(roomId, monarchy, realmSessionProvider, timelineInput, taskExecutor, contextOfEventTask, eventDecryptor, paginationTask, fetchTokenAndPaginateTask, timelineEventMapper, loadRoomMembersTask, readReceiptHandler);
  }
}
