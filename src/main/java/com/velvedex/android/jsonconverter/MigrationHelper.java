/*
 * Upgrades the greenDAO-backed database by running versioned migration steps. onUpgrade asks
 * getMigrations for the steps sorted by version and runs each one that is newer than the installed
 * schema, so a device several versions behind replays every step it skipped, oldest first.
 */
package com.velvedex.android.jsonconverter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class MigrationHelper extends ConverterDaoMaster.DevOpenHelper {


    public MigrationHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        for (Migration migration : getMigrations()) {
            // A step tagged 3 runs when upgrading from 1 or 2 but not from 3 or later; newVersion
            // is not consulted.
            if (oldVersion < migration.getVersion()) {
                migration.migrate(db);
            }
        }
    }


    private List<Migration> getMigrations() {
        List<Migration> result = new ArrayList<>();

        //sort by version to make sure we always run migrations in correct order
        Collections.sort(result, new Comparator<Migration>() {
            @Override
            public int compare(Migration o1, Migration o2) {
                // Versions are boxed Integers, so a step that returns null here would throw
                // NullPointerException during the sort.
                return o1.getVersion().compareTo(o2.getVersion());
            }
        });
        return result;
    }


    private interface Migration {
        Integer getVersion();

        void migrate(Database db);
    }

}
