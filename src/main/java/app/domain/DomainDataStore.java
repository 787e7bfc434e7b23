/*
 * Supplies the JavaScript snippets a web view uses to fetch domain data, and saves the result that
 * comes back. saveDomainData passes the raw string to DomainDataParser, reads its "Groups" array
 * into the default SharedPreferences, and keeps the unparsed string in a separate private
 * preferences file.
 */
package app.domain;

import app.consent.core.util.DomainDataParser;
import app.consent.core.util.OtUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A component that stores domain data and provides the scripts to read it.
 */
public class DomainDataStore implements DomainDataHandler {
    public final SharedPreferences preferences;
    public Context context;
    public DomainDataStore(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public String getStorageKey() {
        return "DomainDataSPV";
    }

    @Override
    public String getDomainDataScript() {
        return "OneTrust.GetDomainData()";
    }

    @Override
    public String getEvaluateScript() {
        // The javascript: prefix lets this be loaded as a URL; it passes the stringified
        // GetDomainData result to evaluateDomainData on an evalObj object.
        return "javascript:evalObj.evaluateDomainData(JSON.stringify(OneTrust.GetDomainData()));";
    }

    /**
     * Stores and parses the domain data and stores
     * the data and its groups in the SharedPreferences.
     */
    @Override
    public void saveDomainData(String domainData) {
        // Empty input returns before any write, so values saved earlier in either preferences file
        // are left as they were.
        if (OtUtils.isEmpty(domainData)) {
            return;
        }

        DomainDataParser domainDataParser = new DomainDataParser(context, domainData);
        // Stays null unless the Groups array is read, and putString with null removes the
        // domainGroupsArray entry instead of keeping an old value.
        String groupArray = null;

        if (!OtUtils.isEmpty(domainDataParser.domainData)) {
            try {
                // Parses the parser's domainData rather than the raw argument; a missing "Groups"
                // key throws before groupArray is assigned.
                JSONObject domainDataJson = new JSONObject(domainDataParser.domainData);
                JSONArray groupJSON = domainDataJson.getJSONArray("Groups");
                groupArray = groupJSON.toString();
                domainDataParser.processGroups(groupJSON);
            } catch (JSONException jsonException) {
                OTLogger.c("DomainDataParser", "domainData = " + domainDataParser.domainData
                        + " JSONException = " + jsonException.getMessage());
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("domainGroupsArray", groupArray);
        editor.apply();

        // The whole domain data goes to OneTrust's own private file, not the default preferences.
        SharedPreferences oneTrustPreferences = context.getSharedPreferences("com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = oneTrustPreferences.edit();
        // The raw string is saved even when parsing failed or found no groups.
        edit.putString("OT_WHOLE_DOMAIN_DATA", domainData).apply();
    }
}
