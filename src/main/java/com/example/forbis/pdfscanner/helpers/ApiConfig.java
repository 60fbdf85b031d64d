package com.example.forbis.pdfscanner.helpers;

public class ApiConfig
{
    public final static Boolean USE_LOCAL_SERVER = false;
    public final static Boolean USE_PRODUCTION_SERVER = true;

    /**
     * The system property api.base.url, when set, gives the base URL (a server on this machine).
     * Otherwise the local flag wins over production. With both flags false, the production URL is
     * still returned.
     */
    public static String getBaseUrl()
    {
        String configured = System.getProperty("api.base.url");
        if (configured != null) {
            return configured;
        }

        if (ApiConfig.USE_LOCAL_SERVER) {
            return "http://203.0.113.5/~demo/appserver/web/api/";
        }

        if (ApiConfig.USE_PRODUCTION_SERVER) {
            return "https://api.appserver.example:443/api/";
        }

        return "https://api.appserver.example:443/api/";
    }
}
