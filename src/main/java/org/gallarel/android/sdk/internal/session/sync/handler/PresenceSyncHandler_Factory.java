/*
 * Creates PresenceSyncHandler instances, which take no dependencies, through one shared factory
 * object.
 */
package org.gallarel.android.sdk.internal.session.sync.handler;

import dagger.internal.Factory;

public final class PresenceSyncHandler_Factory implements Factory<PresenceSyncHandler> {
  @Override
  public PresenceSyncHandler get() {
    return newInstance();
  }

  public static PresenceSyncHandler_Factory create() {
    // The JVM initializes InstanceHolder, and so the single shared factory, once, on the first
    // create() call.
    return InstanceHolder.INSTANCE;
  }

  public static PresenceSyncHandler newInstance() {
    // Each call builds a new handler; only the factory is shared.
    return new PresenceSyncHandler();
  }

  private static final class InstanceHolder {
    private static final PresenceSyncHandler_Factory INSTANCE = new PresenceSyncHandler_Factory();
  }
}
