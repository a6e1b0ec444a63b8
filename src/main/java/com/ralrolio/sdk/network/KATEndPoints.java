/*
 * Constant URLs for one backend host, each built by appending a path to BASE_URL; entries ending
 * in %s hold a format placeholder that must be replaced, for example with String.format, before
 * the URL is requested.
 */
package com.ralrolio.sdk.network;

public class KATEndPoints {

    protected final static String BASE_URL = "https://sdk-backend.example";
    public final static String ADVERT_URL = BASE_URL + "/advert/%s";
    public final static String ACTION_URL = BASE_URL + "/action/%s";
    public final static String CONFIG_URL = BASE_URL + "/config/";
    public final static String AD_URL = BASE_URL + "/ad/%s";
    public final static String AD_ACTION_URL = BASE_URL + "/ad/action/%s";
    public final static String AD_AUDIENCE_URL = BASE_URL + "/ad/audience/%s";
    public final static String AD_PROFILE_URL = BASE_URL + "/ad/profile/%s";

    public final static String CONCLUDE_CONFIG_URL = BASE_URL + "/conclude/config/";
    public final static String CONCLUDE_SUBMIT_URL = BASE_URL + "/conclude/submit/";

}
