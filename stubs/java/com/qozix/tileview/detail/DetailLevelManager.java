// Stand-in for the tiled map renderer's detail levels (com.qozix.tileview, not served here).
// A level is a scale with its tile data and tile size. The level for a scale is the one with the
// smallest scale not below it, else the largest.
package com.qozix.tileview.detail;

import java.util.ArrayList;
import java.util.List;

public class DetailLevelManager {

    public static class DetailLevel {
        public final float scale;
        public final Object data;
        public final int tileWidth;
        public final int tileHeight;

        DetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
            this.scale = scale;
            this.data = data;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    private final List<DetailLevel> mLevels = new ArrayList<>();
    private int mGeneration = 0;

    public void addDetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
        mLevels.add(new DetailLevel(scale, data, tileWidth, tileHeight));
        mGeneration++;
    }

    public void resetDetailLevels() {
        mLevels.clear();
        mGeneration++;
    }

    // Tiles already shown are drawn again on the next render.
    public void invalidateAll() {
        mGeneration++;
    }

    public int getGeneration() {
        return mGeneration;
    }

    public DetailLevel getDetailLevelForScale(float scale) {
        DetailLevel best = null;
        DetailLevel largest = null;
        for (DetailLevel level : mLevels) {
            if (level.scale >= scale && (best == null || level.scale < best.scale)) {
                best = level;
            }
            if (largest == null || level.scale > largest.scale) {
                largest = level;
            }
        }
        return best != null ? best : largest;
    }
}
