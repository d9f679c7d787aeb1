package com.valvodex.generic;

import android.content.Context;

/**
 * The content server's address, from which GenAppUtils builds the catalog and content URLs: the
 * string resource GenServerAddress, unless the user defaults hold "GenServerAddress" (e.g.
 * "http://127.0.0.1:8080/", how a run or a test points the app at the stand-in server). Read when
 * the manager is made and again by performTimedActions.
 */
public class GenConfigurationManager {
    private static GenConfigurationManager shared;

    private final Context context = GenericApplication.getAppContext();
    private String serverAddress;

    /** One manager per running application. */
    public static GenConfigurationManager getSharedManager() {
        if (shared == null || shared.context != GenericApplication.getAppContext()) {
            shared = new GenConfigurationManager();
            shared.performTimedActions();
        }
        return shared;
    }

    public void performTimedActions() {
        serverAddress = GenericApplication.getUserDefaults().getString("GenServerAddress", context.getString(R.string.GenServerAddress));
    }

    /** Ends with "/". */
    public String getServerAddress() {
        return serverAddress;
    }
}
