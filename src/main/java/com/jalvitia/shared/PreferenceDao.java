/*
 * Data-access contract to list, upsert and count stored Preference rows.
 */
package com.jalvitia.shared;

import java.util.List;

public interface PreferenceDao {
    List<Preference> getAll();

    void upsert(Preference pref);

    int getCount();
}
