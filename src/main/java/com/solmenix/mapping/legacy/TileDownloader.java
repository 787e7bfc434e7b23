/*
 * Keeps each map's on-disk tiles fresh. getLocalScales answers from the cache and expires old
 * entries. download fetches a zip on its own thread, unpacks it beside the map folder, swaps it in
 * and reports to a TileDownloadCallback. The cache's age is the map folder's modification time,
 * which download sets after each swap.
 */
package com.solmenix.mapping.legacy;

import android.content.Context;
import android.util.Log;

import com.solmenix.core.Common;
import com.solmenix.core.models.backend.BackendRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a map's tiles as one zip and unpacks them into the tile cache. Each file's parent
 * folder in the zip names its scale.
 */
public class TileDownloader {
    private final Context mContext;

    public TileDownloader(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The scale folder names cached for the map, or null when none are, or when they are older
     * than Common.mapTtlMinutes (they are removed then).
     */
    public String[] getLocalScales(int mapId) {
        File folder = TileCache.mapFolder(mContext, mapId);
        // list() is null when the folder is missing, so an absent map and an empty one both count
        // as not cached.
        String[] scales = folder.list();
        if (scales == null || scales.length == 0) {
            return null;
        }
        // Example: with mapTtlMinutes 60, a folder last modified 61 minutes ago is 3,660,000 ms
        // old, above the 3,600,000 ms limit, and is deleted.
        long ageMillis = System.currentTimeMillis() - folder.lastModified();
        if (ageMillis > Common.mapTtlMinutes * 60_000L) {
            TileCache.delete(folder);
            return null;
        }
        // Names compare as text, so the order is stable but not numeric: "1000" sorts before
        // "500".
        Arrays.sort(scales);
        return scales;
    }

    public void download(final int mapId, final URL url, final TileDownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File folder = TileCache.mapFolder(mContext, mapId);
                // Unpacking into a sibling ".part" folder keeps a half-written download out of the
                // folder that getLocalScales reads.
                File partial = new File(folder.getPath() + ".part");
                try {
                    // Leftovers from an earlier failed attempt are removed first.
                    TileCache.delete(partial);
                    HttpURLConnection connection = BackendRequest.open(mContext, url);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                    }
                    unzip(connection.getInputStream(), partial);
                    // The old folder is removed first, because File.renameTo onto an existing
                    // target behaves differently across platforms.
                    TileCache.delete(folder);
                    if (!partial.renameTo(folder)) {
                        throw new IOException("Cannot move tiles to " + folder);
                    }
                    // Sets the age that getLocalScales checks, so the time to live counts from
                    // this download.
                    folder.setLastModified(System.currentTimeMillis());
                } catch (IOException e) {
                    Log.e("TileDownloader", "Tile download failed: " + e);
                    TileCache.delete(partial);
                    callback.onFailed();
                    return;
                }
                // Reading the result back through getLocalScales means an archive with no usable
                // entries is reported as a failure.
                String[] scales = getLocalScales(mapId);
                if (scales == null) {
                    callback.onFailed();
                } else {
                    callback.onDownloaded(scales);
                }
            }
        }, "TileDownloader").start();
    }

    private static void unzip(InputStream in, File target) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String[] parts = entry.getName().split("/");
                // Only the last two path parts count: "maps/1000/t-0-0.png" goes to scale folder
                // "1000" as file "t-0-0.png". Folder entries and files at the top level are
                // skipped.
                if (entry.isDirectory() || parts.length < 2) {
                    continue;
                }
                File scaleFolder = new File(target, parts[parts.length - 2]);
                scaleFolder.mkdirs();
                try (OutputStream out = new FileOutputStream(new File(scaleFolder, parts[parts.length - 1]))) {
                    int n;
                    // read returns -1 at the end of the current entry, so each file receives only
                    // its own bytes.
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
