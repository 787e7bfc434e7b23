/*
 * Holds a position that cannot change after construction, with speed and confidence that only the
 * Builder sets. The Builder can start empty or from a copy of another location, so the filters can
 * replace x or y and carry the other values over.
 */
package com.solmenix.core.location;

import java.util.Locale;

/**
 * A position in the current mapped location, in metres, with the speed and confidence the
 * engine reported for it.
 */
public class Location {

    private final double x;
    private final double y;
    private final double z;
    /**
     * These are not final because only Builder.build sets them, after the constructor has run. A
     * Location made with the public constructor keeps all three at 0.
     */
    private double xSpd;
    private double ySpd;
    private double conf;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getXSpd() {
        return xSpd;
    }

    public double getYSpd() {
        return ySpd;
    }

    /**
     * Tab-separated x, y, z, x speed, y speed and confidence, as the execution log takes it.
     */
    @Override
    public String toString() {
        // Locale.US keeps the decimal separator a dot whatever the device locale, so the
        // tab-separated columns parse the same everywhere. z and conf have no getter and appear
        // only here.
        return String.format(Locale.US, "%.4f\t%.4f\t%.4f\t%.4f\t%.4f\t%.4f", x, y, z, xSpd, ySpd, conf);
    }

    /**
     * Every field starts at 0, so a value never set builds as 0.
     */
    public static class Builder {
        private double x;
        private double y;
        private double z;
        private double xSpd;
        private double ySpd;
        private double conf;

        public Builder() {
        }

        /**
         * Starts from a copy of the given location.
         */
        public Builder(Location location) {
            x = location.x;
            y = location.y;
            z = location.z;
            xSpd = location.xSpd;
            ySpd = location.ySpd;
            conf = location.conf;
        }

        public Builder setX(double x) {
            this.x = x;
            return this;
        }

        public Builder setY(double y) {
            this.y = y;
            return this;
        }

        public Builder setZ(double z) {
            this.z = z;
            return this;
        }

        public Builder setXSpd(double xSpd) {
            this.xSpd = xSpd;
            return this;
        }

        public Builder setYSpd(double ySpd) {
            this.ySpd = ySpd;
            return this;
        }

        public Builder setConf(double conf) {
            this.conf = conf;
            return this;
        }

        /**
         * Each call makes a new Location, so one builder can build several locations
         * independently.
         */
        public Location build() {
            Location location = new Location(x, y, z);
            location.xSpd = xSpd;
            location.ySpd = ySpd;
            location.conf = conf;
            return location;
        }
    }
}
