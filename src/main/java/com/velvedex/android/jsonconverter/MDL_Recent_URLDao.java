/*
 * Maps RecentUrl to the MDL__RECENT__URL table, whose columns are _id, recent_url_name and
 * time_recent. Column order must be the same in createTable, the Properties ordinals, the bind
 * indexes 1 to 3, and the cursor reads at offset+0 to offset+2. A null field is left unbound so it
 * is stored as NULL, and a SQL NULL reads back as null. The rowid generated on insert is written
 * into the entity and then acts as its key for updates and deletes.
 */
package com.velvedex.android.jsonconverter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MDL__RECENT__URL".
 */
public class MDL_Recent_URLDao extends AbstractDao<RecentUrl, Long> {

    public static final String TABLENAME = "MDL__RECENT__URL";

    private static final String TEXT_TYPE = "TEXT";

    /**
     * Properties of entity {@link RecentUrl}.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MRecentURLText = new Property(1, String.class, "mRecentURLText", false, "recent_url_name");
        /**
         * The Java property is named mTimeAdded, but its column is time_recent, unlike the JSON
         * table's time_added.
         */
        public final static Property MTimeAdded = new Property(2, Long.class, "mTimeAdded", false, "time_recent");
    }


    public MDL_Recent_URLDao(DaoConfig config, ConverterDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty constraint gives a plain CREATE TABLE, which fails if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MDL__RECENT__URL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"recent_url_name\" " + TEXT_TYPE + "," + // 1: mRecentURLText
                "\"time_recent\" INTEGER);");
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, RecentUrl entity) {
        // Bindings are cleared first so a reused statement carries no stale value into a field
        // that is null.
        stmt.clearBindings();

        Long id = entity.getId();
        // With no id bound, SQLite generates one through AUTOINCREMENT.
        if (null != id) {
            stmt.bindLong(1, id);
        }

        String mRecentURLText = entity.getUrl();
        if (null != mRecentURLText) {
            stmt.bindString(2, mRecentURLText);
        }

        Long mTimeAdded = entity.getDate();
        if (null != mTimeAdded) {
            stmt.bindLong(3, mTimeAdded);
        }
    }

    /**
     * The platform-statement variant must bind the same indexes as the DatabaseStatement variant
     * above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RecentUrl entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (null != id) {
            stmt.bindLong(1, id);
        }

        String mRecentURLText = entity.getUrl();
        if (null != mRecentURLText) {
            stmt.bindString(2, mRecentURLText);
        }

        Long mTimeAdded = entity.getDate();
        if (null != mTimeAdded) {
            stmt.bindLong(3, mTimeAdded);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from the first column of this entity's slice of the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public RecentUrl readEntity(Cursor cursor, int offset) {
        // Arguments are in column order: id, URL text, time.
        RecentUrl entity = new RecentUrl( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                // mRecentURLText
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2)
                // mTimeAdded
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, RecentUrl entity, int offset) {
        // Overwrites the fields of an existing instance from the current cursor row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(RecentUrl entity, long rowId) {
        // The new rowid becomes the entity's id, so later update or delete calls can address the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(RecentUrl entity) {
        // A null entity yields a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(RecentUrl entity) {
        // A null id marks an entity that has not yet been inserted.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows updateKeyAfterInsert to set the generated id on the entity.
        return true;
    }

}
