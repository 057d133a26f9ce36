/*
 * Declares the read and write contract for a stored event record, with one getter and one matching
 * setter for each field: identity, type, sender, content, timestamps, state key, redaction target,
 * send state, room, decryption outcome and unsigned data.
 */
package io.realm;

public interface org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxyInterface {
    /**
     * Only isUseless uses a primitive boolean, so it can never be null.
     */
    public boolean realmGet$isUseless();
    public String realmGet$eventId();
    public String realmGet$type();
    public String realmGet$sender();
    public String realmGet$content();
    /**
     * Timestamps and age are boxed Long values, so they may hold null.
     */
    public Long realmGet$originServerTs();
    public Long realmGet$age();
    public String realmGet$prevContent();
    public String realmGet$stateKey();
    public String realmGet$redacts();
    public String realmGet$sendStateStr();
    public String realmGet$sendStateDetails();
    public String realmGet$roomId();
    /**
     * The decryption result JSON and the error code and reason are kept as separate string fields.
     */
    public String realmGet$decryptionResultJson();
    public String realmGet$decryptionErrorCode();
    public String realmGet$decryptionErrorReason();
    public String realmGet$unsignedData();
    public Long realmGet$ageLocalTs();
    /**
     * The setters list the same fields in the same order as the getters, with matching types.
     */
    public void realmSet$isUseless(boolean value);
    public void realmSet$eventId(String value);
    public void realmSet$type(String value);
    public void realmSet$sender(String value);
    public void realmSet$content(String value);
    public void realmSet$originServerTs(Long value);
    public void realmSet$age(Long value);
    public void realmSet$prevContent(String value);
    public void realmSet$stateKey(String value);
    public void realmSet$redacts(String value);
    public void realmSet$sendStateStr(String value);
    public void realmSet$sendStateDetails(String value);
    public void realmSet$roomId(String value);
    public void realmSet$decryptionResultJson(String value);
    public void realmSet$decryptionErrorCode(String value);
    public void realmSet$decryptionErrorReason(String value);
    public void realmSet$unsignedData(String value);
    public void realmSet$ageLocalTs(Long value);
}
