/*
 * Fetches a store's shelves on a background thread and reports the list or the error on the main
 * thread. The callback never gets a null list: a missing body is an error, and a body that parses
 * to null becomes an empty list.
 */
package com.solmenix.core.models.backend;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.callbacks.RemoteListCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a store's shelves (GET /locations/{id}/shelves). A store without shelves answers an
 * empty list.
 */
public class ShelfRepository {
    private final Context context;

    public ShelfRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public void fetchShelves(MappedLocation location, RemoteListCallback<Shelf> callback) {
        BackendRequest.inBackground(() -> {
            List<Shelf> shelves;
            try {
                // The store's id and the request are both handled on the background thread.
                String body = BackendRequest.get(context, "/locations/" + location.getNormId() + "/shelves");
                if (body == null) {
                    throw new IOException("No shelves for " + location);
                }
                // The anonymous TypeToken subclass keeps the element type Shelf, which List.class
                // alone would lose, so the list holds Shelf objects.
                shelves = new Gson().fromJson(body, new TypeToken<List<Shelf>>() { }.getType());
            } catch (Exception e) {
                BackendRequest.onMain(() -> callback.onError(e));
                return;
            }
            // A body such as the JSON literal null parses to null and is answered as "no shelves".
            List<Shelf> result = shelves == null ? new ArrayList<>() : shelves;
            BackendRequest.onMain(() -> callback.onCallback(result));
        });
    }
}
