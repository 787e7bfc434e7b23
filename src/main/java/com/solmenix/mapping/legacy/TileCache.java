/*
 * Maps a map id to its folder under the app's private files directory and deletes folders
 * recursively for the rest of the tile code.
 */
package com.solmenix.mapping.legacy;

import android.content.Context;

import java.io.File;

/**
 * The downloaded tiles, kept in the app's files folder: one folder per map ("ML_ID-{id}"), one
 * folder per scale below it.
 */
public class TileCache {
    private final File mRoot;

    public TileCache(Context context) {
        mRoot = root(context);
    }

    public static File root(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "sirl_tiles");
    }

    static File mapFolder(Context context, int mapId) {
        return new File(root(context), "ML_ID-" + mapId);
    }

    // Removes every cached map, so the next load downloads its tiles again.
    public void clear() {
        delete(mRoot);
    }

    /**
     * Children go first because a folder can only be removed once it is empty; listFiles gives
     * null for a plain or missing file, which is then deleted directly.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
