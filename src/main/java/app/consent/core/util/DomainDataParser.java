/*
 * Saves consent group states into an app-private SharedPreferences file. processGroups walks a
 * JSON array of groups and writes one string entry per group, keyed by the group's id, using the
 * context given at construction.
 */
package app.consent.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the consent domain data: the whole text in domainData; processGroups keeps each consent
 * group's status under its id in the OneTrust internal preference file.
 */
public class DomainDataParser {
    public final Context context;
    public final String domainData;

    public DomainDataParser(Context context, String domainData) {
        this.context = context;
        this.domainData = domainData;
    }

    /**
     * Stores each group's "Status" under its "CustomGroupId". A member that is not an object throws,
     * and the groups read before it stay stored. Fields a group lacks are stored as "".
     */
    public void processGroups(JSONArray groupsArray) throws JSONException {
        // MODE_PRIVATE lets only this app read the file, and every call opens the same file, so
        // repeated runs update one set of entries.
        SharedPreferences preferences = context.getSharedPreferences("com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        for (int i = 0; i < groupsArray.length(); i++) {
            JSONObject group = groupsArray.getJSONObject(i);
            // Each group gets its own edit and asynchronous apply, so entries already written stay
            // if a later member throws; a repeated id keeps the status of the last group carrying
            // it.
            preferences.edit().putString(group.optString("CustomGroupId"), group.optString("Status")).apply();
        }
    }
}
