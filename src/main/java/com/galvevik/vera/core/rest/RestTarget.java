package com.galvevik.vera.core.rest;

import java.util.HashMap;

public class RestTarget {

    public final static boolean SUPPORT_API_LOGIN_WITH_PHONES_VALUES = false;

    public final static boolean SUPPORT_RESTRICTED_APP = false;

    /**
     * The system property vera.rest.url (a base URL without trailing slash, e.g. the local
     * stand-in of stubs/rest-server) replaces BASE_URL and SSPR_BASE_URL for runs and tests. It is
     * read once, when this class loads; unset, the defaults below apply.
     */
    private static final String REST_URL = System.getProperty("vera.rest.url");

    /**
     * Discovery calls every entry at once. The entry that answers becomes the stored domain, and
     * its position is the index carried in its result.
     */
    public static final String[] BASE_URL = REST_URL != null ? new String[]{REST_URL} : new String[]{"https://mobile.uc.examplecarrier.example", "https://mobile.uclab.examplecarrier.example"};

    public static final String[] EMERGENCIES_NUMBERS =  {"112"};

    public static final boolean USE_ACTIVATION_CODE = false;

    public static final boolean USE_THIRD_LOGIN_PARAMETER =  true;

    public static final String SSPR_BASE_URL = REST_URL != null ? REST_URL : "https://mobile.uc.examplecarrier.example";

    public static final String HELP_URL = "https://www.examplecarrier.example/assistance/nous-contacter";

    public static final String CONTACT = "supporttechnique.entreprises@examplecarrier.example";

    public static final String GARRALIN_SURVEY_ALIAS = "";

    public static final String GARRALIN_API_KEY = "";

    public static final boolean ROOTED_DEVICE_DETECTION_PROD = true;
    public static final boolean ROOTED_DEVICE_DETECTION_TEST = false;

    /**
     * These are mutable static maps, empty as declared here.
     */
    public static HashMap<String, String> ACTIVATION_CODES_LIST = new HashMap<>();

    public static HashMap<String, String[]> PIN_CERTIFICATES = new HashMap<>();

}
