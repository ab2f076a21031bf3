/*
 * Started, not bound, service that owns the floating bubbles manager. Its static fields are shared
 * state that other code can read. On destroy it also empties ChatHeadHelper.bubbles before
 * releasing the manager.
 */
package chat.anti.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import chat.anti.R;
import chat.anti.helpers.ChatHeadHelper;

import com.txusballesteros.bubbles.BubblesManager;

public class ChatHeadService extends Service {
    public static boolean running = false;
    public static BubblesManager bubblesManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds the manager only once, and only with overlay permission. Without that permission
        // the service still starts, but no manager exists and running stays false.
        if (bubblesManager == null && Settings.canDrawOverlays(this.getApplicationContext())) {
            bubblesManager = new BubblesManager.Builder(getApplicationContext())
                    .setTrashLayout(R.layout.base_layout_bubble)
                    .build();
            bubblesManager.initialize();
            running = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Clears the bubble list before recycling so that no bubbles outlive the manager.
        // Resetting both statics lets the next start build a new manager.
        if (bubblesManager != null) {
            ChatHeadHelper.bubbles.clear();
            bubblesManager.recycle();
            bubblesManager = null;
            running = false;
        }
        super.onDestroy();
    }
}
