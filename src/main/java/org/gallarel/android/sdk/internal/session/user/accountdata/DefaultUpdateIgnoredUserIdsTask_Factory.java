/*
 * Creates DefaultUpdateIgnoredUserIdsTask objects from an AccountDataAPI, a Monarchy instance, a
 * SaveIgnoredUsersTask, the user id string and a GlobalErrorReceiver. get() resolves the five
 * providers in that order and calls newInstance, which passes them positionally to the task's
 * constructor, while create wraps a set of providers in a new factory.
 */
package org.gallarel.android.sdk.internal.session.user.accountdata;

import com.zhuinden.monarchy.Monarchy;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DefaultUpdateIgnoredUserIdsTask_Factory implements Factory<DefaultUpdateIgnoredUserIdsTask> {
  private final Provider<AccountDataAPI> accountDataApiProvider;

  private final Provider<Monarchy> monarchyProvider;

  private final Provider<SaveIgnoredUsersTask> saveIgnoredUsersTaskProvider;

  // Typed only as String, so its meaning comes from this provider alone; newInstance has a single
  // String parameter, so it cannot be swapped with another argument there.
  private final Provider<String> userIdProvider;

  private final Provider<GlobalErrorReceiver> globalErrorReceiverProvider;

  public DefaultUpdateIgnoredUserIdsTask_Factory(Provider<AccountDataAPI> accountDataApiProvider,
      Provider<Monarchy> monarchyProvider,
      Provider<SaveIgnoredUsersTask> saveIgnoredUsersTaskProvider, Provider<String> userIdProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider) {
    this.accountDataApiProvider = accountDataApiProvider;
    this.monarchyProvider = monarchyProvider;
    this.saveIgnoredUsersTaskProvider = saveIgnoredUsersTaskProvider;
    this.userIdProvider = userIdProvider;
    this.globalErrorReceiverProvider = globalErrorReceiverProvider;
  }

  @Override
  public DefaultUpdateIgnoredUserIdsTask get() {
    // A new task object comes back from every call, and the factory keeps no reference to it.
    return newInstance(accountDataApiProvider.get(), monarchyProvider.get(), saveIgnoredUsersTaskProvider.get(), userIdProvider.get(), globalErrorReceiverProvider.get());
  }

  public static DefaultUpdateIgnoredUserIdsTask_Factory create(
      Provider<AccountDataAPI> accountDataApiProvider, Provider<Monarchy> monarchyProvider,
      Provider<SaveIgnoredUsersTask> saveIgnoredUsersTaskProvider, Provider<String> userIdProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider) {
    return new DefaultUpdateIgnoredUserIdsTask_Factory(accountDataApiProvider, monarchyProvider, saveIgnoredUsersTaskProvider, userIdProvider, globalErrorReceiverProvider);
  }

  // Usable without any providers when all five values are already available; argument order must
  // match the task's constructor.
  public static DefaultUpdateIgnoredUserIdsTask newInstance(AccountDataAPI accountDataApi,
      Monarchy monarchy, SaveIgnoredUsersTask saveIgnoredUsersTask, String userId,
      GlobalErrorReceiver globalErrorReceiver) {
    return new DefaultUpdateIgnoredUserIdsTask(accountDataApi, monarchy, saveIgnoredUsersTask, userId, globalErrorReceiver);
  }
}
