/*
 * Produces RoomEncryptorsStore objects, which take no dependencies. The factory therefore has no
 * fields, and one shared instance serves every caller of create().
 */
package org.gallarel.android.sdk.internal.crypto;

import dagger.internal.Factory;

public final class RoomEncryptorsStore_Factory implements Factory<RoomEncryptorsStore> {
  @Override
  public RoomEncryptorsStore get() {
    return newInstance();
  }

  public static RoomEncryptorsStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RoomEncryptorsStore newInstance() {
    return new RoomEncryptorsStore();
  }

  /**
   * The JVM initializes this holder on first access to INSTANCE, so the factory is created lazily.
   */
  private static final class InstanceHolder {
    private static final RoomEncryptorsStore_Factory INSTANCE = new RoomEncryptorsStore_Factory();
  }
}
