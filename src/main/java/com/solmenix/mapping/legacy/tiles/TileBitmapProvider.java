/*
 * Serves tile bitmaps to the tile view from files in the tile cache, building each path from the
 * detail level's pattern and the tile's position.
 */
package com.solmenix.mapping.legacy.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;
import com.solmenix.mapping.legacy.TileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Reads tiles from the tile cache. A detail level's data is a path pattern below the cache folder,
 * filled with the tile's column and row, e.g. "ML_ID-12/1000/tile-%d-%d.png".
 */
public class TileBitmapProvider implements BitmapProvider {
    private final File mRoot;

    public TileBitmapProvider(Context context) {
        mRoot = TileCache.root(context);
    }

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        // The column fills the first %d and the row the second: column 3, row 5 gives
        // "ML_ID-12/1000/tile-3-5.png". Locale.US keeps the digits ASCII.
        String path = String.format(Locale.US, (String) tile.getData(), tile.getColumn(), tile.getRow());
        File file = new File(mRoot, path);
        // A tile missing from the cache leaves its square empty.
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // decodeStream yields null for an image it cannot read, which also leaves the square
            // empty.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
