/*
 * Maps UrlEntity to the MDL__RECENT__JSON table, whose columns are _id, recent_json_name and
 * time_added. Column order is shared in four places and must stay in step: createTable, the
 * Properties ordinals, the bind indexes 1 to 3, and the cursor reads at offset+0 to offset+2. A
 * null field is left unbound after clearBindings, so it is stored as NULL, and a SQL NULL reads
 * back as null. After an insert, the generated rowid is written into the entity, and the session
 * uses it as the key for later updates and deletes.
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
 * DAO for table "MDL__RECENT__JSON".
 */
public class MDL_Recent_JSONDao extends AbstractDao<UrlEntity, Long> {

    public static final String TABLENAME = "MDL__RECENT__JSON";

    private static final String TEXT_TYPE = "TEXT";

    /**
     * Properties of entity {@link UrlEntity}.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position relative to the cursor offset; true marks the
         * primary key; the last argument is the SQL column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MRecentJSONFilePath = new Property(1, String.class, "mRecentJSONFilePath", false, "recent_json_name");
        public final static Property MTimeAdded = new Property(2, Long.class, "mTimeAdded", false, "time_added");
    }


    public MDL_Recent_JSONDao(DaoConfig config, ConverterDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example, ifNotExists true yields CREATE TABLE IF NOT EXISTS "MDL__RECENT__JSON"
        // (...).
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MDL__RECENT__JSON\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"recent_json_name\" " + TEXT_TYPE + "," + // 1: mRecentJSONFilePath
                "\"time_added\" INTEGER);");
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, UrlEntity entity) {
        // Bindings are cleared so that, when the statement is reused, a null field does not keep
        // the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so SQLite assigns the next autoincrement rowid.
        if (null != id) {
            stmt.bindLong(1, id);
        }

        String mRecentJSONFilePath = entity.getUrl();
        if (null != mRecentJSONFilePath) {
            stmt.bindString(2, mRecentJSONFilePath);
        }

        Long mTimeAdded = entity.getDate();
        if (null != mTimeAdded) {
            stmt.bindLong(3, mTimeAdded);
        }
    }

    /**
     * This overload for the platform statement binds the same indexes and must match the one
     * above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UrlEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (null != id) {
            stmt.bindLong(1, id);
        }

        String mRecentJSONFilePath = entity.getUrl();
        if (null != mRecentJSONFilePath) {
            stmt.bindString(2, mRecentJSONFilePath);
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
        // offset is where this entity's columns start in the cursor row, and the id sits at
        // offset+0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public UrlEntity readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order: id, file path, then time.
        UrlEntity entity = new UrlEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                // mRecentJSONFilePath
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2)
                // mTimeAdded
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, UrlEntity entity, int offset) {
        // Refills an existing instance in place rather than building a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(UrlEntity entity, long rowId) {
        // Writing the rowid back lets a later delete(entity), as used by the recent-list cleanup,
        // find the row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(UrlEntity entity) {
        // A null entity gives a null key instead of throwing.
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
    public boolean hasKey(UrlEntity entity) {
        // An entity with a null id counts as not yet inserted.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets updateKeyAfterInsert set the id on the entity object.
        return true;
    }

}
