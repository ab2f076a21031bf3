// Stand-in for play-services-gcm's PeriodicTask (com.google.android.gms.gcm), which no registry serves: a task run
// by a GcmTaskService once every period (in seconds), named by its tag; GcmNetworkManager.schedule takes it.
package com.google.android.gms.gcm;

public class PeriodicTask {
    private final String serviceName;
    private final String tag;
    private final long period;

    private PeriodicTask(Builder builder) {
        this.serviceName = builder.serviceName;
        this.tag = builder.tag;
        this.period = builder.period;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public long getPeriod() {
        return period;
    }

    public static class Builder {
        private String serviceName;
        private String tag;
        private long period;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            this.period = seconds;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
