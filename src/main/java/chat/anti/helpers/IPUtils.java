package chat.anti.helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import chat.anti.interfaces.CustomCallback;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Finds this device's IP address (the first non-loopback IPv4 address of its network
 * interfaces). As everywhere in the helpers, the result comes to onFinished (a String) and a
 * failure to onSuccess (the error text), both on the main thread.
 */
public class IPUtils {

    public static void getIpAddress(final Activity activity, final CustomCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = null;
                String error = "no network address";
                try {
                    for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                            if (address == null && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                address = inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                }
                final String result = address;
                final String failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onFinished(result);
                        } else {
                            callback.onSuccess(failure);
                        }
                    }
                });
            }
        }).start();
    }
}
