/*
 * Carries a failed request's HTTP status plus fields parsed from an optional JSON error body. The
 * two-argument constructor parses that body with Gson into the private IstraException holder and
 * copies the code, message and value out of it. The one-argument constructor fixes the status at
 * 500 and stores the given phrase as the reason code.
 */
package com.galvevik.vera.core.rest;

import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GenericException extends Exception {
    private final int reasonCode;
    private final String istraReasonCode;
    private final String istraReasonPhrase;
    private final String istraAdditionalValuesAllowed;

    /**
     * Unlike the parsing constructor, the phrase here becomes the reason code, the reason phrase
     * is an empty string and the additional values are null.
     */
    public GenericException(String phrase) {
        super("Request Failed http status code 500");
        this.reasonCode = 500;
        this.istraReasonCode = phrase;
        this.istraReasonPhrase = "";
        this.istraAdditionalValuesAllowed = null;
    }

    public GenericException(int reasonCode, String additionalInfos) {
        super("Request Failed http status code: " + reasonCode);
        this.reasonCode = reasonCode;

        // A null or empty body skips parsing: reason code and phrase become empty strings and
        // additional values null.
        if (additionalInfos != null && !additionalInfos.isEmpty()) {
            Logger.w("Format istra error http status code " + reasonCode + " additional: " + additionalInfos);

            IstraException st;
            String code = "";
            String phrase = "";
            String msg = "";
            try {
                st = new Gson().fromJson(additionalInfos, IstraException.class);
                // extendedCode takes precedence over code when both are present; e.g.
                // {"code":"A","extendedCode":"B"} gives reason code "B", and with neither the code
                // stays "".
                if (st != null && st.extendedCode != null) {
                    code = st.extendedCode;
                } else if (st != null && st.code != null) {
                    code = st.code;
                }
                if (st != null && st.message != null) {
                    phrase = st.message;
                }
                if (st != null && st.value != null) {
                    msg = st.value;
                }
            } catch (JsonSyntaxException e) {
                Logger.e(e.getMessage());
            }
            this.istraReasonCode = code;
            this.istraReasonPhrase = phrase;
            this.istraAdditionalValuesAllowed = msg;
        } else {
            this.istraReasonCode = "";
            this.istraReasonPhrase = "";
            this.istraAdditionalValuesAllowed = null;
        }
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public String getIstraReasonCode() {
        return istraReasonCode;
    }

    public String getIstraReasonPhrase() {
        return istraReasonPhrase;
    }

    public String getIstraAdditionalValuesAllowed() {
        return istraAdditionalValuesAllowed;
    }

    /**
     * Gson fills these fields by matching JSON keys to field names; keys missing from the body
     * leave the field null.
     */
    private class IstraException {
        String code = null;
        String firstMessage = null;
        String exceptionId = null;
        String extendedCode = null;
        String message = null;
        String value = null;
    }
}
