/*
 * SQLite helper that owns the local "pillow.db" file and sets up the sleep and heart-rate tables
 * from SQL strings held by PillowSleepSqlUtil and PillowRateSqlUtil.
 */
package daltaria.binghan.com.pillowsdk.entity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Describ:枕头数据数据库建立----------------------------------------------------------------------------------------
 */

public class DataBaseUtils extends SQLiteOpenHelper {
    private static final String TAG = DataBaseUtils.class.getName();
    // 数据库版本号
    private static final int DATABASE_VER = 1;
    // 数据库文件后缀
    private static final String DATABASE_SURFIX = ".db";


    /**
     * Raising DATABASE_VER above the version stored in an existing file makes Android call
     * onUpgrade the next time the database is opened.
     */
    public DataBaseUtils(Context ctx) {
        super(ctx, "pillow" + DATABASE_SURFIX, null, DATABASE_VER);
    }

    /**
     * Android calls this only when the database file does not exist yet; an empty create statement
     * skips that table instead of passing empty SQL to execSQL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: 创建数据库了");
        // create table SQL.
        if (!TextUtils.isEmpty(PillowSleepSqlUtil.DATABASE_NEW_TABLE_PILLOW_SLEEP_EXEC)) {
            db.execSQL(PillowSleepSqlUtil.DATABASE_NEW_TABLE_PILLOW_SLEEP_EXEC);
        }

        if (!TextUtils.isEmpty(PillowRateSqlUtil.DATABASE_NEW_TABLE_PILLOW_RATE_EXEC)) {
            db.execSQL(PillowRateSqlUtil.DATABASE_NEW_TABLE_PILLOW_RATE_EXEC);
        }

    }

    /**
     * The two update statements run first and onCreate runs last, so the create statements run
     * against whatever the update statements left behind.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d(TAG, String.format("onUpgrade:%s, %d, %d", db.toString(), oldVersion, newVersion));

        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + "");
        Log.w(TAG, "All old data will be destroyed!");


        // run the table update SQL, then recreate the tables.
        if (!TextUtils.isEmpty(PillowSleepSqlUtil.DATABASE_UPD_TABLE_PILLOW_SLEEP_EXEC)) {
            db.execSQL(PillowSleepSqlUtil.DATABASE_UPD_TABLE_PILLOW_SLEEP_EXEC);
        }
        if (!TextUtils.isEmpty(PillowRateSqlUtil.DATABASE_UPD_TABLE_PILLOW_RATE_EXEC)) {
            db.execSQL(PillowRateSqlUtil.DATABASE_UPD_TABLE_PILLOW_RATE_EXEC);
        }

        onCreate(db);
    }

}
