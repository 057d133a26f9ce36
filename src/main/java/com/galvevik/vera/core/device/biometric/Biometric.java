/*
 * Stores a user's login credentials encrypted with an AES key held in the Android keystore, and
 * shows a biometric prompt that gates their use. Saving turns a Credentials object into JSON,
 * encrypts it in CBC mode with PKCS7 padding, and puts the Base64 ciphertext and IV in a private
 * preferences file. Reading loads the key by the same alias, decrypts with the stored IV and
 * parses the JSON back with Gson. The store and read paths first check that weak biometrics can
 * authenticate, and they log failures, turning them into a null or a no-op.
 */
package com.galvevik.vera.core.device.biometric;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Biometric {
    private static final String jsonTemplateCredentials2Params = "{\"login\":%1$s, \"password\": %2$s}";
    private static final String jsonTemplateCredentials3Params = "{\"login\":%1$s, \"password\": %2$s, \"phoneNumber\": %3$s}";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String SECURE_PREFERENCES_KEY = "spk";
    private static final int AUTHENTICATION_DURATION_SECONDS = 30;
    private static final String CHARSET_NAME = "UTF-8";
    private static final String CRED_STORE = "prefsKey";
    private static final String KEY_DATA = "data";
    private static final String KEY_IV = "iv";

    /**
     * Callback notified by authenticateBiometrics. onSuccess follows a recognised biometric and
     * onError follows any prompt error, including dismissal through the negative button. A single
     * unrecognised attempt calls neither method.
     */
    public interface BiometricPromptCallBack {
        void onSuccess();
        void onError();
    }

    /**
     * True only when BIOMETRIC_WEAK authentication can run now, which requires hardware and at
     * least one enrolled biometric. The first query is only logged; the second one is returned.
     */
    public static boolean isActivatedOnDevice() {
        Logger.in(""+ (BiometricManager.from(App.getAppContext()).canAuthenticate(Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS));
        return BiometricManager.from(App.getAppContext()).canAuthenticate(Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }



    /**
     * Broader than isActivatedOnDevice: any result other than BIOMETRIC_ERROR_NO_HARDWARE counts.
     * For example, a device with a sensor but no enrolled biometric returns true here and false
     * there.
     */
    public static boolean isHardwareSupported() {
        Logger.in(""+ (BiometricManager.from(App.getAppContext()).canAuthenticate(Authenticators.BIOMETRIC_WEAK)
                != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE));
        return BiometricManager.from(App.getAppContext()).canAuthenticate(Authenticators.BIOMETRIC_WEAK)
                != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
    }

    /**
     * The context must be a FragmentActivity, because it is cast for the BiometricPrompt; a failed
     * cast is caught and logged. When biometrics are not activated, the method returns without
     * calling either callback method.
     */
    public static void authenticateBiometrics(Context context, final BiometricPromptCallBack callback) {
        if(!isActivatedOnDevice()){
            //Do not inform the user
            Logger.w("Not enabled.");
            return;
        }

        // Callback methods run on the main thread of the given context.
        Executor executor = ContextCompat.getMainExecutor(context) ;
        final BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Logger.w("Biometric error: " + errorCode + "-" + errString);
                callback.onError();
            }
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                callback.onSuccess();
            }
            @Override
            public void onAuthenticationFailed() {
                // After a rejected attempt the prompt stays open for another try, so the caller is
                // not notified.
                super.onAuthenticationFailed();
                Logger.w("Biometric not recognized.");
            }
        };

        // The biometric_title resource is a format string that takes the application name as its
        // argument.
        String biometricTitle = String.format(context.getResources().getString(R.string.biometric_title), context.getResources().getString(R.string.application_name));

        // With confirmation off, a passive biometric such as face can succeed without an extra
        // tap. The negative button offers the classic login and ends the prompt through
        // onAuthenticationError.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setConfirmationRequired(false)
                .setTitle(biometricTitle)
                .setNegativeButtonText(context.getResources().getString(R.string.biometric_use_classic_login))
                .build();

        try {
            new BiometricPrompt((FragmentActivity) context,
                    executor, authenticationCallback).authenticate(promptInfo);
        } catch (Exception e){
            Logger.w("Unexpected error biometrics authentication " + e);

        }
    }

    /**
     * Only the ciphertext entry is checked, not the IV or the keystore key, so true does not
     * guarantee that getCredentials can decrypt.
     */
    public static boolean hasCredentials(){
        return App.getAppContext().getSharedPreferences(CRED_STORE, Context.MODE_PRIVATE).contains(KEY_DATA);
    }

    /**
     * Plain holder that Gson fills from the decrypted JSON; the JSON key names match the field
     * names.
     */
    public static class Credentials{
        public final String login;
        public final String password;
        public final String phoneNumber;

        public Credentials(String login, String password, String phoneNumber) {
            this.login = login;
            this.password = password;
            this.phoneNumber = phoneNumber;
        }

        /**
         * The login and the password are quoted, but phoneNumber is inserted as given. A null
         * phoneNumber omits that key. Example: login a, password p gives
         * {"login":"a", "password": "p"}.
         */
        public String toJson(){
            if(phoneNumber == null){
                return String.format(jsonTemplateCredentials2Params,new Gson().toJson(login),new Gson().toJson(password));
            } else {
                return String.format(jsonTemplateCredentials3Params,new Gson().toJson(login),new Gson().toJson(password), phoneNumber);
            }
        }
    }

    /**
     * Returns null when biometrics are not activated or nothing is stored. It also returns null
     * when reading, decrypting or parsing throws, and that exception is only logged.
     */
    public static Credentials getCredentials() {
        try {
            String json = getUserCredentials();
            if (!TextUtils.isEmpty(json)) {
                return new Gson().fromJson(json, Credentials.class);
            }
        } catch (Exception e){
            Logger.w("Unexepted error biometrics get credentials " + e.getMessage());
        }
        return null;
    }

    /**
     * Each call generates a new key under the same alias, which replaces any earlier key in the
     * keystore, so data encrypted before can no longer be decrypted. saveUserCredentials
     * overwrites the stored data and IV in the same pass. Returns null when biometrics are not
     * activated, and turns provider or parameter errors into a RuntimeException.
     */
    private static SecretKey createKey() {
        if(!isActivatedOnDevice()){
            return null;
        }
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(SECURE_PREFERENCES_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(false)
                    .setUserAuthenticationValidityDurationSeconds(AUTHENTICATION_DURATION_SECONDS)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();
            keyGenerator.init(keyGenParameterSpec);
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Failed to create a symmetric key", e);
        }
    }

    /**
     * Clears every entry in the credentials file, both ciphertext and IV. The keystore key itself
     * stays in place.
     */
    public static void deleteUserCredentials(){
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(CRED_STORE, Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    public static void saveUserCredentials(Credentials cred) {
        if(!isActivatedOnDevice()){
            Logger.d("Hardware not supported. Do not save.");
            return ;
        }
        String json = cred.toJson();
        try {
            SecretKey secretKey = createKey();
            final Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES+"/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Without an IV argument the cipher chooses a random IV. That IV must be saved beside
            // the ciphertext, because decryption needs the same one.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] iv = cipher.getIV();
            byte[] encryptedPasswords =  cipher.doFinal(json.getBytes(CHARSET_NAME));
            String encryptedPasswordsBase64Encoded = Base64.encodeToString(encryptedPasswords, Base64.DEFAULT);
            // Mode 0 is Context.MODE_PRIVATE, so this is the same file that hasCredentials and
            // getUserCredentials read.
            SharedPreferences.Editor editor = App.getAppContext().getSharedPreferences(CRED_STORE, 0).edit();
            editor.putString(KEY_DATA, encryptedPasswordsBase64Encoded);
            editor.putString(KEY_IV, Base64.encodeToString(iv,Base64.DEFAULT));
            // apply writes to disk asynchronously, but it updates the in-memory preferences at
            // once, so a read right after this in the same process sees the new values.
            editor.apply();
        }catch (Exception e){
            Logger.w("Error: "+e.getMessage());
        }
    }

    private static String getUserCredentials() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchPaddingException, UnrecoverableKeyException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if(!isActivatedOnDevice()){
            Logger.d("Hardware not supported. Do not retrieve.");
            return null;
        }
        SharedPreferences prefs = App.getAppContext().getSharedPreferences(CRED_STORE, Context.MODE_PRIVATE);
        String encryptedData = prefs.getString(KEY_DATA, null);
        String ivBase64 = prefs.getString(KEY_IV, null);
        byte[] iv = Base64.decode(ivBase64, Base64.DEFAULT);
        byte[] dataDecoded = Base64.decode(encryptedData, Base64.DEFAULT);
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android keystore has to be loaded, with a null parameter, before keys can be read
        // from it.
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey(SECURE_PREFERENCES_KEY, null);
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        // CBC decryption needs the IV that was used to encrypt, which is read back from the KEY_IV
        // entry.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] decodedData = cipher.doFinal(dataDecoded);
        return new String(decodedData, CHARSET_NAME);
    }

}
