package chat.anti.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import chat.anti.objects.PurchLog;

import com.google.gson.Gson;

import java.util.Date;

/**
 * Keeps a log entry per purchase order (in the "purchase_log" preferences, one JSON PurchLog per
 * order id): each failed delivery counts an attempt with its error as the label, a delivered one
 * is marked succeeded and completed.
 */
public class PurchaseLogHelper {
    private static final String PREFS = "purchase_log";
    private static final Gson gson = new Gson();

    public static void logError(Context context, String orderId, String message) {
        PurchLog log = read(context, orderId);
        log.recordAttempt();
        log.setLabel(message);
        write(context, orderId, log);
    }

    public static void logSuccess(Context context, String orderId) {
        PurchLog log = read(context, orderId);
        log.recordAttempt();
        log.setSucceeded(log.getSucceeded() + 1);
        log.setCompleted(1);
        write(context, orderId, log);
    }

    private static PurchLog read(Context context, String orderId) {
        String json = prefs(context).getString(String.valueOf(orderId), null);
        PurchLog log = json != null ? gson.fromJson(json, PurchLog.class) : null;
        if (log == null) {
            log = new PurchLog();
            log.setSku(orderId);
        }
        return log;
    }

    private static void write(Context context, String orderId, PurchLog log) {
        log.setDate(new Date());
        prefs(context).edit().putString(String.valueOf(orderId), gson.toJson(log)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
