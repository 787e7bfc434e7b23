// Stand-in for Google Play services' one-shot location request (see LocationServices).
package com.google.android.gms.location;

public final class CurrentLocationRequest {
    private final long durationMillis;
    private final int granularity;
    private final int priority;
    private final long maxUpdateAgeMillis;

    private CurrentLocationRequest(Builder builder) {
        this.durationMillis = builder.durationMillis;
        this.granularity = builder.granularity;
        this.priority = builder.priority;
        this.maxUpdateAgeMillis = builder.maxUpdateAgeMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public int getGranularity() {
        return granularity;
    }

    public int getPriority() {
        return priority;
    }

    public long getMaxUpdateAgeMillis() {
        return maxUpdateAgeMillis;
    }

    public static final class Builder {
        private long durationMillis = Long.MAX_VALUE;
        private int granularity = Granularity.GRANULARITY_PERMISSION_LEVEL;
        private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        private long maxUpdateAgeMillis = 60000L;

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public Builder setGranularity(int granularity) {
            this.granularity = granularity;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            this.maxUpdateAgeMillis = maxUpdateAgeMillis;
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(this);
        }
    }
}
