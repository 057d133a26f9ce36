// Compile-level stand-in for the chat SDK's Realm model: the generated proxy interface of GroupSummaryEntity, which is not in the sources.
package io.realm;

public interface org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface {
    public String realmGet$groupId();
    public String realmGet$displayName();
    public String realmGet$shortDescription();
    public String realmGet$avatarUrl();
    public RealmList<String> realmGet$roomIds();
    public RealmList<String> realmGet$userIds();
    public String realmGet$membershipStr();
    public void realmSet$groupId(String value);
    public void realmSet$displayName(String value);
    public void realmSet$shortDescription(String value);
    public void realmSet$avatarUrl(String value);
    public void realmSet$roomIds(RealmList<String> value);
    public void realmSet$userIds(RealmList<String> value);
    public void realmSet$membershipStr(String value);
}
