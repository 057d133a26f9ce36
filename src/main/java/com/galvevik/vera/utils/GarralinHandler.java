package com.galvevik.vera.utils;

import android.content.Context;

import com.galvevik.vera.core.rest.RestTarget;
import com.garralin.Garralin;

/**
 * Drives the in-app survey library: set up once at start, then a survey is offered from the main
 * screen, or forced from the about screen.
 */
public class GarralinHandler {

    private static boolean initialized = false;

    public static void init(Context context) {
        try {
            Garralin.init(context.getApplicationContext(), RestTarget.GARRALIN_API_KEY);
            initialized = true;
        } catch (Exception e) {
            Logger.w("Survey library not started: " + e.getMessage());
        }
    }

    /**
     * @param force true to show the survey even if the library would not offer it now.
     */
    public static void showSurvey(boolean force) {
        if (!initialized) {
            Logger.i("Survey library not started. No survey.");
            return;
        }
        Garralin.showSurvey(RestTarget.GARRALIN_SURVEY_ALIAS, force);
    }
}
