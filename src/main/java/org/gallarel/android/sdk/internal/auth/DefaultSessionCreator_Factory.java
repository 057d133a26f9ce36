/*
 * Builds a DefaultSessionCreator from four providers: a session params store, a SessionManager, a
 * pending session store and an IsValidClientServerApiTask. create and the constructor only keep
 * the providers. get fetches all four and passes them to newInstance, which calls the
 * DefaultSessionCreator constructor.
 */
package org.gallarel.android.sdk.internal.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.SessionManager;

public final class DefaultSessionCreator_Factory implements Factory<DefaultSessionCreator> {
  private final Provider<SessionParamsStore> sessionParamsStoreProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<PendingSessionStore> pendingSessionStoreProvider;

  private final Provider<IsValidClientServerApiTask> isValidClientServerApiTaskProvider;

  /**
   * Stores the providers without calling them, so any failure in building a dependency shows up
   * only when get runs.
   */
  public DefaultSessionCreator_Factory(Provider<SessionParamsStore> sessionParamsStoreProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<PendingSessionStore> pendingSessionStoreProvider,
      Provider<IsValidClientServerApiTask> isValidClientServerApiTaskProvider) {
    this.sessionParamsStoreProvider = sessionParamsStoreProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.pendingSessionStoreProvider = pendingSessionStoreProvider;
    this.isValidClientServerApiTaskProvider = isValidClientServerApiTaskProvider;
  }

  @Override
  public DefaultSessionCreator get() {
    // All four dependencies are fetched eagerly, in argument order, on every call, and each call
    // returns a new DefaultSessionCreator. If one provider throws, the providers before it have
    // already been called, and no creator is returned.
    return newInstance(sessionParamsStoreProvider.get(), sessionManagerProvider.get(), pendingSessionStoreProvider.get(), isValidClientServerApiTaskProvider.get());
  }

  public static DefaultSessionCreator_Factory create(
      Provider<SessionParamsStore> sessionParamsStoreProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<PendingSessionStore> pendingSessionStoreProvider,
      Provider<IsValidClientServerApiTask> isValidClientServerApiTaskProvider) {
    return new DefaultSessionCreator_Factory(sessionParamsStoreProvider, sessionManagerProvider, pendingSessionStoreProvider, isValidClientServerApiTaskProvider);
  }

  /**
   * Direct construction path for callers that already hold the four dependencies. It performs no
   * null checks, so null arguments pass straight into the DefaultSessionCreator constructor.
   */
  public static DefaultSessionCreator newInstance(SessionParamsStore sessionParamsStore,
      SessionManager sessionManager, PendingSessionStore pendingSessionStore,
      IsValidClientServerApiTask isValidClientServerApiTask) {
    return new DefaultSessionCreator(sessionParamsStore, sessionManager, pendingSessionStore, isValidClientServerApiTask);
  }
}
