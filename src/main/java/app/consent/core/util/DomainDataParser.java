package app.consent.core.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the consent domain data: the whole text in domainData, and what processGroups reads of
 * each consent group (its id, name and status), in group order.
 */
public class DomainDataParser {
    public final Context context;
    public final String domainData;

    private final List<Group> groups = new ArrayList<>();

    public static class Group {
        public final String id;
        public final String name;
        public final String status;

        Group(String id, String name, String status) {
            this.id = id;
            this.name = name;
            this.status = status;
        }
    }

    public DomainDataParser(Context context, String domainData) {
        this.context = context;
        this.domainData = domainData;
    }

    /**
     * Records each group of the array. A member that is not an object throws, and the groups read
     * before it stay recorded. Fields a group lacks are recorded as "".
     */
    public void processGroups(JSONArray groupsArray) throws JSONException {
        for (int i = 0; i < groupsArray.length(); i++) {
            JSONObject group = groupsArray.getJSONObject(i);
            groups.add(new Group(
                    group.optString("CustomGroupId"),
                    group.optString("GroupName"),
                    group.optString("Status")));
        }
    }
}
