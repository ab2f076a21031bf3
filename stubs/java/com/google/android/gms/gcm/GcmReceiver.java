// Stand-in for play-services-gcm's GcmReceiver (com.google.android.gms.gcm), which no registry serves: the receiver
// of GCM's receive broadcast; it forwards the message to the app's own service that handles that action (the
// GcmListenerService subclass declared in the manifest).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent message = new Intent(intent);
        message.setComponent(null);
        message.setPackage(context.getPackageName());
        context.startService(message);
    }
}
