/*
 * OrmLite SQLite helper that gives access to one entity class T. Every instance, whatever T is,
 * opens the same database file at the same version. The schema covers all five item tables: they
 * are created when the file is first made and dropped and recreated on an upgrade. Each instance
 * lazily builds a single DAO for its clazz and wraps it so that SQL errors surface as unchecked
 * exceptions. BambooApp.getDbHelper keeps one instance per class.
 */
package com.ixronex.racing.wec;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixronex.racing.wec.items.CarItem;
import com.ixronex.racing.wec.items.DriverItem;
import com.ixronex.racing.wec.items.NewsItem;
import com.ixronex.racing.wec.items.PartnerItem;
import com.ixronex.racing.wec.items.RaceItem;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class OrmLiteDatabaseHelper<T> extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "bamboo_app_races.db";
    /**
     * Raising this number makes SQLite call onUpgrade on existing installs, and onUpgrade discards
     * every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = OrmLiteDatabaseHelper.class.getName();

    private Dao<T, Integer> dao = null;
    private RuntimeExceptionDao<T, Integer> simpleRuntimeDao = null;
    /**
     * The entity class whose DAO this instance serves. The schema methods below ignore it.
     */
    private Class<T> clazz;

    public OrmLiteDatabaseHelper(Context context, Class<T> clazz) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.clazz = clazz;
    }

    public RuntimeExceptionDao<T, Integer> getDao() {

        // The DAO is built once and then reused. If createDao throws, the error is only logged and
        // null is returned. simpleRuntimeDao stays null in that case, so the next call tries
        // again.
        if (simpleRuntimeDao == null) {
            try {
                dao = DaoManager.createDao(getConnectionSource(), clazz);
                simpleRuntimeDao = new RuntimeExceptionDao<T, Integer>(dao);
            } catch (SQLException sqe) {
                Log.e(OrmLiteDatabaseHelper.class.getName(), "SQL Exception: " + sqe.getMessage());
            }
        }

        return simpleRuntimeDao;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

        // Creates all five tables regardless of T, because whichever helper opens the file first
        // triggers this callback for the whole database. The exception is rethrown so that opening
        // the database fails instead of carrying on with missing tables.
        try {
            Log.i(TAG, "onCreate");
            TableUtils.createTable(connectionSource, RaceItem.class);
            TableUtils.createTable(connectionSource, DriverItem.class);
            TableUtils.createTable(connectionSource, NewsItem.class);
            TableUtils.createTable(connectionSource, CarItem.class);
            TableUtils.createTable(connectionSource, PartnerItem.class);

        } catch (SQLException e) {
            Log.e(TAG, "Error creating database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {
            // Passing true ignores errors when dropping, so a table that does not exist does not
            // abort the upgrade. The tables are then created again in the same order as onCreate.
            TableUtils.dropTable(connectionSource, RaceItem.class, true);
            TableUtils.dropTable(connectionSource, DriverItem.class, true);
            TableUtils.dropTable(connectionSource, NewsItem.class, true);
            TableUtils.dropTable(connectionSource, CarItem.class, true);
            TableUtils.dropTable(connectionSource, PartnerItem.class, true);

            TableUtils.createTable(connectionSource, RaceItem.class);
            TableUtils.createTable(connectionSource, DriverItem.class);
            TableUtils.createTable(connectionSource, NewsItem.class);
            TableUtils.createTable(connectionSource, CarItem.class);
            TableUtils.createTable(connectionSource, PartnerItem.class);
        } catch (SQLException e) {
            Log.e(TAG, "Error upgrading database", e);
            throw new RuntimeException(e);
        }

    }
}
