package com.valvodex.generic;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The server's date. Endpoint: GET getFullServerURL("serverinfo.aspx?app=" + family name), e.g.
 * "http://127.0.0.1:8080/serverinfo.aspx?app=Slitherlink", answers 200 with a plain-text body: the
 * server's current time in milliseconds since the epoch (UTC), e.g. "1767225600000". Each
 * performTimedActions asks again; until an answer has come, the device's date is used.
 */
public class GenServerInfoManager {
    private static GenServerInfoManager shared;

    private final Context context = GenericApplication.getAppContext();
    /** Server time minus device time, in milliseconds. */
    private long offset;

    /** One manager per running application. */
    public static GenServerInfoManager getSharedManager() {
        if (shared == null || shared.context != GenericApplication.getAppContext()) {
            shared = new GenServerInfoManager();
        }
        return shared;
    }

    public Date getServerDate() {
        return new Date(System.currentTimeMillis() + offset);
    }

    public void performTimedActions() {
        String url = GenAppUtils.getFullServerURL("serverinfo.aspx?app=" + GenAppUtils.getFamilyName());
        new GenURLConnection("ServerInfo", (identifier, success, data) -> {
            try {
                if (success) {
                    offset = Long.parseLong(new String(data, StandardCharsets.UTF_8).trim()) - System.currentTimeMillis();
                }
            } catch (NumberFormatException e) {
                Log.w("Server Info Manager: bad server date: %s", e.getMessage());
            }
        }).execute(url);
    }
}
