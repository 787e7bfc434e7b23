/*
 * Room database declaration; callers reach the Preference table only through the DAO from
 * preferenceDao.
 */
package com.jalvitia.shared;

import androidx.room.RoomDatabase;

/**
 * The app's Room database ("fpr-app-database"): one table, Preference. Room finds the
 * implementation AppDatabase_Impl by name.
 */
public abstract class AppDatabase extends RoomDatabase {
    public abstract PreferenceDao preferenceDao();
}
