/*
 * Root of the greenDAO schema at version 4. The constructor registers both DAO classes, which
 * fills the config map that each new ConverterDaoSession clones. createAllTables issues both
 * tables' CREATE statements against whatever database it is given. The nested open helper calls it
 * the first time a database is created.
 */
package com.velvedex.android.jsonconverter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 4): knows all DAOs.
 */
public class ConverterDaoMaster extends AbstractDaoMaster {
    /**
     * The same version goes to AbstractDaoMaster and to the open helper, so both agree on the
     * schema level.
     */
    public static final int SCHEMA_VERSION = 4;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false, a CREATE fails if the table already exists.
        MDL_Recent_JSONDao.createTable(db, ifNotExists);
        MDL_Recent_URLDao.createTable(db, ifNotExists);
    }

    public ConverterDaoMaster(SQLiteDatabase db) {
        // Wraps the platform database in greenDAO's Database interface so there is one constructor
        // path.
        this(new StandardDatabase(db));
    }

    public ConverterDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // A DAO that is not registered here has no config in daoConfigMap, so the session
        // constructor's lookup for it returns null.
        registerDaoClass(MDL_Recent_JSONDao.class);
        registerDaoClass(MDL_Recent_URLDao.class);
    }

    @Override
    public ConverterDaoSession newSession() {
        // Session scope reuses one entity instance per key within the session.
        return new ConverterDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public ConverterDaoSession newSession(IdentityScopeType type) {
        return new ConverterDaoSession(db, type, daoConfigMap);
    }


    /**
     * Creates all tables when the database is created.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // A fresh database has no tables, so the plain CREATE form is used.
            createAllTables(db, false);
        }
    }

    /**
     * Only forwards the constructor and adds no behavior of its own.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

    }
}
