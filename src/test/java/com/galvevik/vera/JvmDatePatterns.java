package com.galvevik.vera;

import android.icu.text.DateTimePatternGenerator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

/**
 * The app formats ICU's best patterns with java.text.SimpleDateFormat, which on a device is ICU's and reads the
 * stand-alone letters 'c' and 'L'. The test JVM's own SimpleDateFormat refuses them: the same pattern is given
 * here with their format forms, 'E' and 'M'.
 */
@Implements(android.text.format.DateFormat.class)
public class JvmDatePatterns {

    @Implementation
    protected static String getBestDateTimePattern(Locale locale, String skeleton) {
        return DateTimePatternGenerator.getInstance(locale).getBestPattern(skeleton).replace('c', 'E').replace('L', 'M');
    }
}
