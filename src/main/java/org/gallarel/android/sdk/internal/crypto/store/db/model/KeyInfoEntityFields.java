/*
 * Holds string constants naming the persisted fields of the key info entity, so queries can refer
 * to them without literals. Each nested class gives the linked field's own name in $ and dotted
 * paths to its subfields.
 */
package org.gallarel.android.sdk.internal.crypto.store.db.model;

public final class KeyInfoEntityFields {
  public static final String PUBLIC_KEY_BASE64 = "publicKeyBase64";

  public static final String SIGNATURES = "signatures";

  public static final class USAGES {
    public static final String $ = "usages";

    public static final String CODER = "usages.coder";

    public static final String HASH = "usages.hash";

    public static final String VALUE = "usages.value";
  }

  public static final class TRUST_LEVEL_ENTITY {
    public static final String $ = "trustLevelEntity";

    public static final String CROSS_SIGNED_VERIFIED = "trustLevelEntity.crossSignedVerified";

    public static final String LOCALLY_VERIFIED = "trustLevelEntity.locallyVerified";
  }
}
