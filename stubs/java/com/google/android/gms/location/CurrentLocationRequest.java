// Stand-in for Google Play services' one-shot location request (see LocationServices).
package com.google.android.gms.location;

public final class CurrentLocationRequest {
    private final long durationMillis;
    private final long maxUpdateAgeMillis;

    private CurrentLocationRequest(Builder builder) {
        this.durationMillis = builder.durationMillis;
        this.maxUpdateAgeMillis = builder.maxUpdateAgeMillis;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public long getMaxUpdateAgeMillis() {
        return maxUpdateAgeMillis;
    }

    public static final class Builder {
        private long durationMillis = Long.MAX_VALUE;
        private long maxUpdateAgeMillis = 60000L;

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        // The platform's fix serves every granularity and priority.
        public Builder setGranularity(int granularity) {
            return this;
        }

        /**
         * The priority is dropped here, unlike Play services, whose request keeps the priority it
         * was given.
         */
        public Builder setPriority(int priority) {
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
