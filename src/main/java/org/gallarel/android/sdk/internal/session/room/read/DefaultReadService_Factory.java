/*
 * Creates a DefaultReadService tied to one room. The caller passes roomId to get, while the other
 * five dependencies come from stored Providers that are queried on every call. The class does not
 * implement Dagger's Factory, because a no-argument get could not supply the room id. Each
 * get(roomId) returns a new service, so two calls with the same id still give two separate
 * objects.
 */
package org.gallarel.android.sdk.internal.session.room.read;

import com.zhuinden.monarchy.Monarchy;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.database.mapper.ReadReceiptsSummaryMapper;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public final class DefaultReadService_Factory {
  private final Provider<Monarchy> monarchyProvider;

  private final Provider<TaskExecutor> taskExecutorProvider;

  private final Provider<SetReadMarkersTask> setReadMarkersTaskProvider;

  private final Provider<ReadReceiptsSummaryMapper> readReceiptsSummaryMapperProvider;

  /**
   * This String provider yields the user id. That id sits next to roomId, which is also a String,
   * so swapping the two would still compile.
   */
  private final Provider<String> userIdProvider;

  public DefaultReadService_Factory(Provider<Monarchy> monarchyProvider,
      Provider<TaskExecutor> taskExecutorProvider,
      Provider<SetReadMarkersTask> setReadMarkersTaskProvider,
      Provider<ReadReceiptsSummaryMapper> readReceiptsSummaryMapperProvider,
      Provider<String> userIdProvider) {
    this.monarchyProvider = monarchyProvider;
    this.taskExecutorProvider = taskExecutorProvider;
    this.setReadMarkersTaskProvider = setReadMarkersTaskProvider;
    this.readReceiptsSummaryMapperProvider = readReceiptsSummaryMapperProvider;
    this.userIdProvider = userIdProvider;
  }

  public DefaultReadService get(String roomId) {
    // The user id and the other dependencies are fetched here, at call time, not when the factory
    // is built. roomId is passed through unchanged, and a null or empty id is not checked at this
    // level.
    return newInstance(roomId, monarchyProvider.get(), taskExecutorProvider.get(), setReadMarkersTaskProvider.get(), readReceiptsSummaryMapperProvider.get(), userIdProvider.get());
  }

  public static DefaultReadService_Factory create(Provider<Monarchy> monarchyProvider,
      Provider<TaskExecutor> taskExecutorProvider,
      Provider<SetReadMarkersTask> setReadMarkersTaskProvider,
      Provider<ReadReceiptsSummaryMapper> readReceiptsSummaryMapperProvider,
      Provider<String> userIdProvider) {
    // Same result as the constructor, with the same argument order.
    return new DefaultReadService_Factory(monarchyProvider, taskExecutorProvider, setReadMarkersTaskProvider, readReceiptsSummaryMapperProvider, userIdProvider);
  }

  public static DefaultReadService newInstance(String roomId, Monarchy monarchy,
      TaskExecutor taskExecutor, SetReadMarkersTask setReadMarkersTask,
      ReadReceiptsSummaryMapper readReceiptsSummaryMapper, String userId) {
    // roomId and userId are both Strings, so only their position keeps them apart; this order must
    // match the DefaultReadService constructor.
    return new DefaultReadService(roomId, monarchy, taskExecutor, setReadMarkersTask, readReceiptsSummaryMapper, userId);
  }
}
