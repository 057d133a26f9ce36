/*
 * Builds a SessionListeners from a session id string and a SessionManager. It resolves both
 * providers afresh and returns a new instance on every get() call, while create() and the
 * constructor only store the providers.
 */
package org.gallarel.android.sdk.internal.session;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.SessionManager;

public final class SessionListeners_Factory implements Factory<SessionListeners> {
  private final Provider<String> sessionIdProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public SessionListeners_Factory(Provider<String> sessionIdProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.sessionIdProvider = sessionIdProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public SessionListeners get() {
    return newInstance(sessionIdProvider.get(), sessionManagerProvider.get());
  }

  public static SessionListeners_Factory create(Provider<String> sessionIdProvider,
      Provider<SessionManager> sessionManagerProvider) {
    return new SessionListeners_Factory(sessionIdProvider, sessionManagerProvider);
  }

  /**
   * Neither argument is null-checked here, and this method can be called directly with plain
   * values instead of providers.
   */
  public static SessionListeners newInstance(String sessionId, SessionManager sessionManager) {
    return new SessionListeners(sessionId, sessionManager);
  }
}
