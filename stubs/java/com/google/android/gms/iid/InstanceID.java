// Stand-in for play-services-iid's InstanceID (com.google.android.gms.iid), which no registry serves: the push token
// of this app install. With no Google push service here, the token is generated locally, once per install and
// sender/scope, and kept in the app's preferences, so the same install keeps the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.InstanceID";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The token for this install, the sender (authorizedEntity) and the scope; made on first use. */
    public String getToken(String authorizedEntity, String scope) {
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }

    /** Deletes the token of the sender and scope; the next getToken makes a new one. */
    public void deleteToken(String authorizedEntity, String scope) {
        prefs.edit().remove(authorizedEntity + "|" + scope).apply();
    }
}
