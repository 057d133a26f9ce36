/*
 * Creates a DefaultRelationService for one room. The caller passes roomId to get, and nine other
 * dependencies come from stored Providers. These include the EventEditor, the event sender
 * processor, the local echo event factory, the reaction-undo and edit-history tasks, a timeline
 * mapper, Monarchy and the TaskExecutor. The class does not implement Dagger's Factory, because a
 * no-argument get could not supply the room id. The providers are stored at construction and only
 * queried when get(roomId) runs, and each call returns a new service.
 */
package org.gallarel.android.sdk.internal.session.room.relation;

import com.zhuinden.monarchy.Monarchy;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.crypto.CryptoSessionInfoProvider;
import org.gallarel.android.sdk.internal.database.mapper.TimelineEventMapper;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoEventFactory;
import org.gallarel.android.sdk.internal.session.room.send.queue.EventSenderProcessor;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public final class DefaultRelationService_Factory {
  /**
   * The EventEditor comes from a provider, so whether every room's service shares one editor
   * depends on that provider's binding.
   */
  private final Provider<EventEditor> eventEditorProvider;

  private final Provider<EventSenderProcessor> eventSenderProcessorProvider;

  private final Provider<LocalEchoEventFactory> eventFactoryProvider;

  /**
   * This name has no "Provider" suffix added, so calling get() on it yields the
   * CryptoSessionInfoProvider object.
   */
  private final Provider<CryptoSessionInfoProvider> cryptoSessionInfoProvider;

  private final Provider<FindReactionEventForUndoTask> findReactionEventForUndoTaskProvider;

  /**
   * The type here is FetchEditHistoryTask, not the DefaultFetchEditHistoryTask that the factory
   * above builds. Which implementation is used depends on the binding behind this provider.
   */
  private final Provider<FetchEditHistoryTask> fetchEditHistoryTaskProvider;

  private final Provider<TimelineEventMapper> timelineEventMapperProvider;

  private final Provider<Monarchy> monarchyProvider;

  private final Provider<TaskExecutor> taskExecutorProvider;

  public DefaultRelationService_Factory(Provider<EventEditor> eventEditorProvider,
      Provider<EventSenderProcessor> eventSenderProcessorProvider,
      Provider<LocalEchoEventFactory> eventFactoryProvider,
      Provider<CryptoSessionInfoProvider> cryptoSessionInfoProvider,
      Provider<FindReactionEventForUndoTask> findReactionEventForUndoTaskProvider,
      Provider<FetchEditHistoryTask> fetchEditHistoryTaskProvider,
      Provider<TimelineEventMapper> timelineEventMapperProvider, Provider<Monarchy> monarchyProvider,
      Provider<TaskExecutor> taskExecutorProvider) {
    // All nine providers are stored without null checks, so a null one throws only when get()
    // dereferences it.
    this.eventEditorProvider = eventEditorProvider;
    this.eventSenderProcessorProvider = eventSenderProcessorProvider;
    this.eventFactoryProvider = eventFactoryProvider;
    this.cryptoSessionInfoProvider = cryptoSessionInfoProvider;
    this.findReactionEventForUndoTaskProvider = findReactionEventForUndoTaskProvider;
    this.fetchEditHistoryTaskProvider = fetchEditHistoryTaskProvider;
    this.timelineEventMapperProvider = timelineEventMapperProvider;
    this.monarchyProvider = monarchyProvider;
    this.taskExecutorProvider = taskExecutorProvider;
  }

  public DefaultRelationService get(String roomId) {
    // roomId goes first and unchanged, followed by one value from each provider, taken left to
    // right in constructor order. If any provider throws, the later ones are not asked and no
    // service is built.
    return newInstance(roomId, eventEditorProvider.get(), eventSenderProcessorProvider.get(), eventFactoryProvider.get(), cryptoSessionInfoProvider.get(), findReactionEventForUndoTaskProvider.get(), fetchEditHistoryTaskProvider.get(), timelineEventMapperProvider.get(), monarchyProvider.get(), taskExecutorProvider.get());
  }

  public static DefaultRelationService_Factory create(Provider<EventEditor> eventEditorProvider,
      Provider<EventSenderProcessor> eventSenderProcessorProvider,
      Provider<LocalEchoEventFactory> eventFactoryProvider,
      Provider<CryptoSessionInfoProvider> cryptoSessionInfoProvider,
      Provider<FindReactionEventForUndoTask> findReactionEventForUndoTaskProvider,
      Provider<FetchEditHistoryTask> fetchEditHistoryTaskProvider,
      Provider<TimelineEventMapper> timelineEventMapperProvider, Provider<Monarchy> monarchyProvider,
      Provider<TaskExecutor> taskExecutorProvider) {
    // Equivalent to the public constructor, with the same nine providers in the same order.
    return new DefaultRelationService_Factory(eventEditorProvider, eventSenderProcessorProvider, eventFactoryProvider, cryptoSessionInfoProvider, findReactionEventForUndoTaskProvider, fetchEditHistoryTaskProvider, timelineEventMapperProvider, monarchyProvider, taskExecutorProvider);
  }

  public static DefaultRelationService newInstance(String roomId, EventEditor eventEditor,
      EventSenderProcessor eventSenderProcessor, LocalEchoEventFactory eventFactory,
      CryptoSessionInfoProvider cryptoSessionInfoProvider,
      FindReactionEventForUndoTask findReactionEventForUndoTask,
      FetchEditHistoryTask fetchEditHistoryTask, TimelineEventMapper timelineEventMapper,
      Monarchy monarchy, TaskExecutor taskExecutor) {
    // The ten arguments are matched by position against the DefaultRelationService constructor, so
    // adding or reordering a dependency there needs the same change here, in get and in create.
    return new DefaultRelationService(roomId, eventEditor, eventSenderProcessor, eventFactory, cryptoSessionInfoProvider, findReactionEventForUndoTask, fetchEditHistoryTask, timelineEventMapper, monarchy, taskExecutor);
  }
}
