// Stand-in for the tiled map renderer's tile source interface (com.qozix.tileview, not served
// here): gives the bitmap of one tile, or null when there is none.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
