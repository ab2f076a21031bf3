// Stand-in for play-services-gcm's GcmNetworkManager (com.google.android.gms.gcm), which no registry serves: the
// result code a GcmTaskService's onRunTask returns for a task that ran, and the scheduling of a periodic task,
// handed to Android's alarm service, which starts the task's service with the task-ready action once a period.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    /** A task scheduled again under the same tag replaces the earlier one. */
    public void schedule(PeriodicTask task) {
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(context, task.getServiceName())
                .putExtra("tag", task.getTag());
        PendingIntent operation = PendingIntent.getService(context, task.getTag().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long period = task.getPeriod() * 1000;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period,
                period, operation);
    }
}
