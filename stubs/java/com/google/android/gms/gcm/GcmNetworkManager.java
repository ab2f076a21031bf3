// Stand-in for play-services-gcm's GcmNetworkManager (com.google.android.gms.gcm), which no registry serves: the
// result code a GcmTaskService's onRunTask returns for a task that ran.
package com.google.android.gms.gcm;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private GcmNetworkManager() {
    }
}
