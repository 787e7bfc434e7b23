/*
 * Checks DomainDataStore.saveDomainData against Robolectric's shared preferences. Valid JSON puts
 * its Groups array in the default preferences, and puts the raw text plus each group's status in
 * the internal file. Text that is not JSON is kept raw and clears the groups. Empty text changes
 * nothing.
 */
package app.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** saveDomainData, the consent domain data job, tried directly as nothing in the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class DomainDataStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences internal =
            context.getSharedPreferences("com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);

    @Test
    public void storesTheGroupsTheirStatusesAndTheWholeInput() throws Exception {
        // There are two groups and the second has no GroupName, which shows that each Status is
        // stored under its CustomGroupId whatever other fields the group has.
        String data = "{\"Groups\":[{\"CustomGroupId\":\"C0001\",\"GroupName\":\"Necessary\",\"Status\":\"always active\"},{\"CustomGroupId\":\"C0002\",\"Status\":\"inactive\"}],\"Language\":\"en\"}";
        new DomainDataStore(context).saveDomainData(data);
        JSONArray groups = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString("domainGroupsArray", null));
        assertEquals(2, groups.length());
        assertEquals("C0002", groups.getJSONObject(1).getString("CustomGroupId"));
        assertEquals(data, internal.getString("OT_WHOLE_DOMAIN_DATA", null));
        assertEquals("always active", internal.getString("C0001", null));
        assertEquals("inactive", internal.getString("C0002", null));
    }

    @Test
    public void textThatIsNotJsonIsKeptRawWithoutGroupsAndEmptyTextStoresNothing() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        // A stale groups entry is planted first, so its removal proves that unparseable text
        // clears it.
        defaults.edit().putString("domainGroupsArray", "[{}]").apply();
        new DomainDataStore(context).saveDomainData("not json");
        assertFalse(defaults.contains("domainGroupsArray"));
        assertEquals("not json", internal.getString("OT_WHOLE_DOMAIN_DATA", null));

        // The earlier raw text survives, which shows that empty input writes nothing at all.
        new DomainDataStore(context).saveDomainData("");
        assertEquals("not json", internal.getString("OT_WHOLE_DOMAIN_DATA", null));
    }
}
