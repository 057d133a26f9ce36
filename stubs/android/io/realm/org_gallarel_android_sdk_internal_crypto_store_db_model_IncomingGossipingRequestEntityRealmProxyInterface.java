// Compile-level stand-in for the chat SDK's Realm model: the generated proxy interface of IncomingGossipingRequestEntity, which is not in the sources.
package io.realm;

public interface org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface {
    public String realmGet$requestId();
    public String realmGet$typeStr();
    public String realmGet$otherUserId();
    public String realmGet$requestedInfoStr();
    public String realmGet$otherDeviceId();
    public Long realmGet$localCreationTimestamp();
    public String realmGet$requestStateStr();
    public void realmSet$requestId(String value);
    public void realmSet$typeStr(String value);
    public void realmSet$otherUserId(String value);
    public void realmSet$requestedInfoStr(String value);
    public void realmSet$otherDeviceId(String value);
    public void realmSet$localCreationTimestamp(Long value);
    public void realmSet$requestStateStr(String value);
}
