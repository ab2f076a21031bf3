/*
 * When the instance ID token is refreshed, hands the application context to
 * PushTokenManager.refreshToken so the push token is updated.
 */
package chat.anti.helpers;

import android.content.Context;

import chat.anti.PushTokenManager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListener extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Context context = getApplicationContext();
        PushTokenManager.refreshToken(context);
    }
}
