// Stand-in for the entry points of the survey library com.garralin (not served by any registry),
// written from what GarralinHandler calls. It shows no survey.
package com.garralin;

import android.content.Context;

public final class Garralin {

    private Garralin() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void showSurvey(String surveyAlias, boolean force) {
    }
}
