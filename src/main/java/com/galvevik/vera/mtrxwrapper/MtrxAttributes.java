/*
 * Plain mutable holder of a user's account, server and permission settings, whose public fields
 * other code reads and writes directly, with no validation here.
 */
package com.galvevik.vera.mtrxwrapper;

public class MtrxAttributes {
    public String userID;
    public String userName;

    public String password;
    public int userPower;
    public String urlHomeServer;
    public boolean isChatRoomAdministrator = false;

    public String userType;

    public String loginType;

    /**
     * Each room kind pairs an encrypted and an unencrypted flag, and the defaults allow only the
     * unencrypted variant for every pair.
     */
    public boolean isPublicEncryptedAllowed = false;
    public boolean isPublicUnEncryptedAllowed = true;
    public boolean isAnnoucementEncryptedAllowed = false;
    public boolean isAnnoucementUnEncryptedAllowed = true;
    public boolean isPrivateEncryptedAllowed = false;
    public boolean isPrivateUnEncryptedAllowed = true;

    public boolean isDirectEncryptedAllowed = false;
    public boolean isDirectUnencryptedAllowed = true;

    public String matrixPassphraseSalt = null;
    public String psp = null;

    public String istraASPrefix;

    public boolean isBackupKeysAutomatedAllowed = false;

    public boolean isBackupKeysManualAllowed = false;

    public boolean isSearchExternalContactAllowed = false;

    public String istraPushGwURL;

    public String istraPushKey;

    /**
     * Unlike the other flags, this one has no explicit initializer, so it starts as the Java
     * default, false.
     */
    public boolean secureAllowed;

}
