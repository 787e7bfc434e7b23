/*
 * Holds a location's map description as plain read-only values. SirlMapParams bundles the map id
 * and tiles URL with a nested MapParam of pixel size and coordinate bounds, and nothing here
 * checks or converts them.
 */
package com.solmenix.mapping.legacy.models;

/**
 * A location's map as the back end describes it (locations/{id}/map): the map id, where its tiles
 * are, and the map's size in pixels and in map units.
 */
public class SirlMapParams {
    private int mapId;
    /**
     * LocationLoader stores this already resolved against the map's URL, so values built there are
     * absolute.
     */
    private String tilesUrl;
    private MapParam mapParam;

    public SirlMapParams(int mapId, String tilesUrl, MapParam mapParam) {
        this.mapId = mapId;
        this.tilesUrl = tilesUrl;
        this.mapParam = mapParam;
    }

    public int getMapId() {
        return mapId;
    }

    public String getTilesUrl() {
        return tilesUrl;
    }

    public MapParam getMapParam() {
        return mapParam;
    }

    /**
     * The map's pixel size at scale 1 and the map units its edges stand for.
     */
    public static class MapParam {
        private int pixelWidth;
        private int pixelHeight;
        private double xMin;
        private double xMax;
        private double yMin;
        private double yMax;

        /**
         * The bounds come as xMin, xMax, then yMin, yMax, not as x/y pairs. Callers must keep that
         * order, since all four are doubles and a swap would still compile.
         */
        public MapParam(int pixelWidth, int pixelHeight,
                        double xMin, double xMax, double yMin, double yMax) {
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
            this.xMin = xMin;
            this.xMax = xMax;
            this.yMin = yMin;
            this.yMax = yMax;
        }

        public int getPixelWidth() {
            return pixelWidth;
        }

        public int getPixelHeight() {
            return pixelHeight;
        }

        public double getXMin() {
            return xMin;
        }

        public double getXMax() {
            return xMax;
        }

        public double getYMin() {
            return yMin;
        }

        public double getYMax() {
            return yMax;
        }
    }
}
