package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.R;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules a new login password must follow, as the server sets them. The server applies the
 * same rules when the password is changed; checking them here lets the user see every problem
 * before sending.
 */
public class PasswordPolicy {

    private static final String URL_POLICY = ConstsRest.V2_BASE_CONFIG + "PasswordPolicy";

    /**
     * The default rules until the first successful fetch, so getCurrent never returns null.
     */
    private static PasswordPolicy current = new PasswordPolicy();
    private static boolean fetched = false;

    public int minLength = 8;
    public int minDigits = 0;
    public int minUpperCase = 0;
    public int minLowerCase = 0;
    public int minSpecialChars = 0;
    /**
     * Forbids three ascending letters or digits in a row, such as "123" or "abc".
     */
    public boolean forbidSequences = false;
    /**
     * Forbids the same character three times in a row, such as "aaa".
     */
    public boolean forbidRepetitions = false;

    public static PasswordPolicy getCurrent() {
        return current;
    }

    /**
     * Reads the policy, unless it was already read and force is false.
     */
    public static void fetch(Context context, boolean force) {
        if (fetched && !force) {
            return;
        }
        RestClient.getInstance().executeGet(context, URL_POLICY, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                try {
                    PasswordPolicy policy = new Gson().fromJson(reader, PasswordPolicy.class);
                    if (policy != null) {
                        current = policy;
                        fetched = true;
                    }
                } catch (Exception e) {
                    Logger.w("Cannot read the password policy: " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the password policy: " + e.getMessage());
            }
        });
    }

    public int getMinLength() {
        return minLength;
    }

    /**
     * @return the string resource ids of the rules the password breaks, in the order the form
     * shows them; empty when it follows them all. settings_account_pwd_error_tooshort takes the
     * minimum length as its argument.
     */
    public List<Integer> checkPolicy(String password) {
        List<Integer> errors = new ArrayList<>();
        String pwd = password == null ? "" : password;
        int digits = 0;
        int upper = 0;
        int lower = 0;
        int special = 0;
        boolean sequence = false;
        boolean repetition = false;
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            } else if (c >= 'A' && c <= 'Z') {
                upper++;
            } else if (c >= 'a' && c <= 'z') {
                lower++;
            } else {
                special++;
            }
            if (i >= 2) {
                char a = pwd.charAt(i - 2);
                char b = pwd.charAt(i - 1);
                if (Character.isLetterOrDigit(a) && Character.isLetterOrDigit(c) && b == a + 1 && c == a + 2) {
                    sequence = true;
                }
                if (a == b && b == c) {
                    repetition = true;
                }
            }
        }
        if (pwd.length() < minLength) {
            errors.add(R.string.settings_account_pwd_error_tooshort);
        }
        if (digits < minDigits) {
            errors.add(R.string.settings_account_pwd_error_1digit);
        }
        if (upper < minUpperCase) {
            errors.add(R.string.settings_account_pwd_error_upperCase);
        }
        if (lower < minLowerCase) {
            errors.add(R.string.settings_account_pwd_error_lowerCase);
        }
        if (special < minSpecialChars) {
            errors.add(R.string.settings_account_pwd_error_1special);
        }
        if (forbidSequences && sequence) {
            errors.add(R.string.settings_account_pwd_error_toosimple);
        }
        if (forbidRepetitions && repetition) {
            errors.add(R.string.settings_account_pwd_error_unicity);
        }
        return errors;
    }
}
