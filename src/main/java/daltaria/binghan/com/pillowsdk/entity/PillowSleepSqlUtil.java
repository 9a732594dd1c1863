/*
 * Stores per-night sleep records in one SQLite table, sleepPillow, through static methods that
 * share a single writable database handle. init opens the handle once and exit closes and clears
 * it. While the handle is null, every insert and update does nothing and a query returns an empty
 * list, so init must come first. Records go in and come out as maps keyed by the column-name
 * constants. Writes first pass through updateMap, which keeps only the known columns and fills
 * absent ones with empty strings, then bind the values by position into prebuilt SQL. Reads return
 * every column as a string, including the generated pkey that sleepUpdate needs to address a row.
 */
package daltaria.binghan.com.pillowsdk.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import daltaria.binghan.com.pillowsdk.utils.AppUtils;

public class PillowSleepSqlUtil {
    private static final String TAG = "PillowSleepSqlUtil";

    /**
     * Column names of the table, which double as the map keys callers put in and get back. Their
     * order here is the column order of the CREATE statement and of the positional binds in both
     * inserts and the update.
     */
    public static final String   PILLOW_PARAM_SLEEP_USER         = "userId";
    public static final String   PILLOW_PARAM_SLEEP_PERIODID             = "periodId";
    public static final String   PILLOW_PARAM_SLEEP_DATE           = "date";
    public static final String   PILLOW_PARAM_SLEEP_UTC      = "utc";
    public static final String   PILLOW_PARAM_SLEEP_DEEP_TIME              = "deepTime";
    public static final String   PILLOW_PARAM_SLEEP_LIGHT_TIME            = "lightTime";
    public static final String   PILLOW_PARAM_SLEEP_REM_TIME            = "remTime";
    public static final String   PILLOW_PARAM_SLEEP_WAKE_TIME       = "wakeTime";
    public static final String   PILLOW_PARAM_SLEEP_SLEEP_TIME              = "sleepTime";
    public static final String   PILLOW_PARAM_SLEEP_BED_TIME            = "bedTime";
    public static final String   PILLOW_PARAM_SLEEP_START            = "start";
    public static final String   PILLOW_PARAM_SLEEP_END            = "end";
    public static final String   PILLOW_PARAM_SLEEP_ENTER_SLEEP            = "enterSleep";
    public static final String   PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY           = "sleepEfficiency";
    public static final String   PILLOW_PARAM_SLEEP_SCORE                   = "score";
    public static final String   PILLOW_PARAM_SLEEP_REST_HR             = "restHr";
    public static final String   PILLOW_PARAM_SLEEP_MAX_HR          = "maxHr";
    public static final String   PILLOW_PARAM_SLEEP_AVG_HR            = "avgHr";
    public static final String   PILLOW_PARAM_SLEEP_AWAKE_COUNT         = "awakeCount";
    public static final String   PILLOW_PARAM_SLEEP_TOSS_COUNT             = "tossCount";
    public static final String   PILLOW_PARAM_SLEEP_IS_GOAL_REACHING          = "isGoalReaching";
    public static final String   PILLOW_PARAM_SLEEP_GENERATE            = "generate";
    public static final String   PILLOW_PARAM_SLEEP_CREATE_TIME   = "createTime";
    public static final String   PILLOW_PARAM_SLEEP_MODIFY_TIME            = "modifyTime";
    public static final String   PILLOW_PARAM_SLEEP_SLEEP_GRAPH            = "sleepGraph";

    /**
     * Auto-increment integer primary key; the inserts always bind null here, so SQLite assigns a
     * fresh value.
     */
    private static final String DATABASE_TBL_PKEY = "pkey";
    private static final String DATABASE_TBL_NAME = "sleepPillow";
    /**
     * Twenty-six placeholders: the pkey plus the twenty-five data columns in table order. Because
     * date is UNIQUE, a new row whose date already exists replaces the old row, which is deleted
     * and re-inserted with a new pkey instead of raising a constraint error.
     */
    private static final String DATABASE_INS_RAW_FORM_PILLOW = "INSERT OR REPLACE INTO %s VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Filled with the table name and then twenty-six column names. The fifth slot, date, is the
     * only NOT NULL UNIQUE column, so it decides which stored row a record matches. All data
     * columns are VARCHAR and so have text affinity: numbers written into them are stored and
     * compared as text.
     */
    private static final String DATABASE_NEW_TABLE_PILLOW_SLEEP = "" +
            "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s VARCHAR, %s VARCHAR, %s VARCHAR NOT NULL UNIQUE, " +
            "%s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, " +
            "%s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, " +
            "%s VARCHAR, %s VARCHAR " +
            ")";
    private static final String DATABASE_QUE_RAW_FORM_PILLOW_RATE = "SELECT * FROM %s WHERE %s=?";
    /**
     * Rewrites all twenty-five data columns in constant order and picks the row by the final slot,
     * filled with pkey; since every column is set, a value the caller leaves out replaces the
     * stored one.
     */
    private static final String DATABASE_UPD_RAW_FORM_PILLOW_SLEEP = "" +
            "UPDATE %s " +
            "SET %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=? " +
            ",%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=? " +
            "WHERE %s=?";
    /**
     * Drop statement for the table; its formatted form is DATABASE_UPD_TABLE_PILLOW_SLEEP_EXEC.
     */
    private static final String DATABASE_UPD_TABLE_FORM_PILLOW_SLEEP = "DROP TABLE IF EXISTS %s";
    /**
     * Formatted once at class load. The argument order must match the bind order used by the
     * inserts, because they bind by position, not by name; IF NOT EXISTS makes running it again
     * harmless.
     */
    public static final String DATABASE_NEW_TABLE_PILLOW_SLEEP_EXEC = String.format(DATABASE_NEW_TABLE_PILLOW_SLEEP,
            DATABASE_TBL_NAME,
            DATABASE_TBL_PKEY,
            PILLOW_PARAM_SLEEP_USER,
            PILLOW_PARAM_SLEEP_PERIODID,
            PILLOW_PARAM_SLEEP_DATE,
            PILLOW_PARAM_SLEEP_UTC,
            PILLOW_PARAM_SLEEP_DEEP_TIME,
            PILLOW_PARAM_SLEEP_LIGHT_TIME,
            PILLOW_PARAM_SLEEP_REM_TIME,
            PILLOW_PARAM_SLEEP_WAKE_TIME,
            PILLOW_PARAM_SLEEP_SLEEP_TIME,
            PILLOW_PARAM_SLEEP_BED_TIME,
            PILLOW_PARAM_SLEEP_START,
            PILLOW_PARAM_SLEEP_END,
            PILLOW_PARAM_SLEEP_ENTER_SLEEP,
            PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY,
            PILLOW_PARAM_SLEEP_SCORE,
            PILLOW_PARAM_SLEEP_REST_HR,
            PILLOW_PARAM_SLEEP_MAX_HR,
            PILLOW_PARAM_SLEEP_AVG_HR,
            PILLOW_PARAM_SLEEP_AWAKE_COUNT,
            PILLOW_PARAM_SLEEP_TOSS_COUNT,
            PILLOW_PARAM_SLEEP_IS_GOAL_REACHING,
            PILLOW_PARAM_SLEEP_GENERATE,
            PILLOW_PARAM_SLEEP_CREATE_TIME,
            PILLOW_PARAM_SLEEP_MODIFY_TIME,
            PILLOW_PARAM_SLEEP_SLEEP_GRAPH
    );
    /**
     * Formatted DROP TABLE; IF EXISTS lets it run whether or not the table was ever created.
     */
    public static final String DATABASE_UPD_TABLE_PILLOW_SLEEP_EXEC = String.format(DATABASE_UPD_TABLE_FORM_PILLOW_SLEEP,
            DATABASE_TBL_NAME);

    /**
     * Shared by every method; it is null both before init and after exit, and each operation
     * checks it to become a no-op.
     */
    private static SQLiteDatabase mDbase = null;

    /**
     * Opens the database through DataBaseUtils only on the first call, or on the first call after
     * exit; later calls keep the existing handle and ignore their context.
     */
    public static void init(Context context) {
        if (mDbase == null) {
            mDbase = new DataBaseUtils(context).getWritableDatabase();
        }
    }

    /**
     * Closes the shared handle and clears it so that a later init reopens it; calling it twice, or
     * before init, does nothing.
     */
    public static void exit() {
        if (mDbase != null) {
            mDbase.close();
            mDbase = null;
        }
    }

    /**
     * Inserts or replaces a batch of sleep records in one transaction.
     *
     * @param param
     *         one map per record, keyed by the table column names;
     *         missing columns are stored as empty strings
     */
    public static void sleepInsert(List<Map<String, Object>> param) {
        if (mDbase != null && param != null) {
            // Normalizes each record to exactly the twenty-six known keys before any SQL runs.
            ArrayList<Map<String, Object>> paramInfo = updateMap(param);
            for (Map<String, Object> map : paramInfo) {
            }
            // All rows share one transaction. If any execSQL throws, for example on a date key
            // that is present with a null value and so breaks NOT NULL, endTransaction runs
            // without the success mark. Every row of the batch is then rolled back and the
            // exception reaches the caller.
            mDbase.beginTransaction();
            try {
                for (Map<String, Object> map : paramInfo) {
                    // The leading null lets AUTOINCREMENT assign the pkey, and the other
                    // twenty-five values must follow the table column order exactly. When two maps
                    // in the batch share a date, the later one replaces the earlier one.
                    mDbase.execSQL(String.format(DATABASE_INS_RAW_FORM_PILLOW, DATABASE_TBL_NAME),
                            new Object[]{null,
                                    map.get(PILLOW_PARAM_SLEEP_USER),
                                    map.get(PILLOW_PARAM_SLEEP_PERIODID),
                                    map.get(PILLOW_PARAM_SLEEP_DATE),
                                    map.get(PILLOW_PARAM_SLEEP_UTC),
                                    map.get(PILLOW_PARAM_SLEEP_DEEP_TIME),
                                    map.get(PILLOW_PARAM_SLEEP_LIGHT_TIME),
                                    map.get(PILLOW_PARAM_SLEEP_REM_TIME),
                                    map.get(PILLOW_PARAM_SLEEP_WAKE_TIME),
                                    map.get(PILLOW_PARAM_SLEEP_SLEEP_TIME),
                                    map.get(PILLOW_PARAM_SLEEP_BED_TIME),
                                    map.get(PILLOW_PARAM_SLEEP_START),
                                    map.get(PILLOW_PARAM_SLEEP_END),
                                    map.get(PILLOW_PARAM_SLEEP_ENTER_SLEEP),
                                    map.get(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY),
                                    map.get(PILLOW_PARAM_SLEEP_SCORE),
                                    map.get(PILLOW_PARAM_SLEEP_REST_HR),
                                    map.get(PILLOW_PARAM_SLEEP_MAX_HR),
                                    map.get(PILLOW_PARAM_SLEEP_AVG_HR),
                                    map.get(PILLOW_PARAM_SLEEP_AWAKE_COUNT),
                                    map.get(PILLOW_PARAM_SLEEP_TOSS_COUNT),
                                    map.get(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING),
                                    map.get(PILLOW_PARAM_SLEEP_GENERATE),
                                    map.get(PILLOW_PARAM_SLEEP_CREATE_TIME),
                                    map.get(PILLOW_PARAM_SLEEP_MODIFY_TIME),
                                    map.get(PILLOW_PARAM_SLEEP_SLEEP_GRAPH)});
                }
                // Reached only when every row succeeded, so the commit in endTransaction covers
                // all rows or none.
                mDbase.setTransactionSuccessful();
            } finally {
                // Runs even when execSQL throws, so the database never stays inside an open
                // transaction; without the success mark it rolls back.
                mDbase.endTransaction();
            }
        }
    }

    /**
     * Inserts or replaces a single sleep record.
     *
     * @param param
     *         record keyed by the table column names;
     *         missing columns are stored as empty strings
     */
    public static void sleepInsert(Map<String, Object> param) {
        // Same rules as the batch overload: nothing happens without an open database or a map, and
        // missing keys become empty strings.
        if (mDbase != null && param != null) {
            Map<String, Object> paramInfo = updateMap(param);
            // Even this single statement runs in a transaction, so a failure rolls back and is
            // rethrown after endTransaction runs in finally.
            mDbase.beginTransaction();
            try {
                // Binds the same twenty-six positional values as the batch overload; any pkey in
                // the map is ignored because the first value is always null.
                mDbase.execSQL(String.format(DATABASE_INS_RAW_FORM_PILLOW, DATABASE_TBL_NAME),
                        new Object[]{null,
                                paramInfo.get(PILLOW_PARAM_SLEEP_USER),
                                paramInfo.get(PILLOW_PARAM_SLEEP_PERIODID),
                                paramInfo.get(PILLOW_PARAM_SLEEP_DATE),
                                paramInfo.get(PILLOW_PARAM_SLEEP_UTC),
                                paramInfo.get(PILLOW_PARAM_SLEEP_DEEP_TIME),
                                paramInfo.get(PILLOW_PARAM_SLEEP_LIGHT_TIME),
                                paramInfo.get(PILLOW_PARAM_SLEEP_REM_TIME),
                                paramInfo.get(PILLOW_PARAM_SLEEP_WAKE_TIME),
                                paramInfo.get(PILLOW_PARAM_SLEEP_SLEEP_TIME),
                                paramInfo.get(PILLOW_PARAM_SLEEP_BED_TIME),
                                paramInfo.get(PILLOW_PARAM_SLEEP_START),
                                paramInfo.get(PILLOW_PARAM_SLEEP_END),
                                paramInfo.get(PILLOW_PARAM_SLEEP_ENTER_SLEEP),
                                paramInfo.get(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY),
                                paramInfo.get(PILLOW_PARAM_SLEEP_SCORE),
                                paramInfo.get(PILLOW_PARAM_SLEEP_REST_HR),
                                paramInfo.get(PILLOW_PARAM_SLEEP_MAX_HR),
                                paramInfo.get(PILLOW_PARAM_SLEEP_AVG_HR),
                                paramInfo.get(PILLOW_PARAM_SLEEP_AWAKE_COUNT),
                                paramInfo.get(PILLOW_PARAM_SLEEP_TOSS_COUNT),
                                paramInfo.get(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING),
                                paramInfo.get(PILLOW_PARAM_SLEEP_GENERATE),
                                paramInfo.get(PILLOW_PARAM_SLEEP_CREATE_TIME),
                                paramInfo.get(PILLOW_PARAM_SLEEP_MODIFY_TIME),
                                paramInfo.get(PILLOW_PARAM_SLEEP_SLEEP_GRAPH)});
                mDbase.setTransactionSuccessful();
            } finally {
                mDbase.endTransaction();
            }
        }
    }

    /**
     * Queries sleep records.
     *
     * @param key
     *         column names to compare
     * @param val
     *         values bound to the columns, in the same order as key
     * @param opt
     *         comparison operators, e.g. "=", "LIKE", ">="
     * @param and
     *         how each condition joins the next one: true - AND, false - OR
     *
     * @return one map per row, keyed by column name
     */
    public static List<Map<String, Object>> sleepQuery(String[] key, String[] val, String[] opt, boolean[] and) {
        // Always returned, so callers get an empty list rather than null when the database is
        // closed, an argument is null or no row matches.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The arrays are read by position: key and opt need the same length n, and needs at least
        // n - 1 entries, and val supplies one bound value per condition. An empty key array throws
        // ArrayIndexOutOfBoundsException at key[key.length - 1].
        if (mDbase != null && key != null && val != null && opt != null && and != null) {
            String clause = "";
            // Builds every condition but the last, each followed by its joiner. For example, key
            // {date, date}, opt {">=", "<="} and and {true} give "date >= ? AND " after the single
            // pass.
            for (int iter = 0; iter < key.length - 1; ++iter) {
                clause += String.format("%s %s ? %s ", key[iter], opt[iter],
                        and[iter] ? "AND" : "OR");
            }
            // The last condition takes no joiner, which completes the example as "date >= ? AND
            // date <= ?". Conditions are joined left to right without parentheses, so SQL
            // precedence applies and AND binds tighter than OR.
            clause += String.format("%s %s ?", key[key.length - 1], opt[opt.length - 1]);
            // Column names and operators go into the SQL text as given; only the entries of val
            // are bound, and they are bound as strings.
            Cursor c = mDbase.rawQuery(String.format("SELECT * FROM %s WHERE %s", DATABASE_TBL_NAME, clause), val);
            // Every column is read as a string, including the integer pkey; a SQL NULL comes back
            // as null in the map.
            while (c.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(DATABASE_TBL_PKEY, c.getString(c.getColumnIndex(DATABASE_TBL_PKEY)));
                map.put(PILLOW_PARAM_SLEEP_USER, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_USER)));
                map.put(PILLOW_PARAM_SLEEP_PERIODID, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_PERIODID)));
                map.put(PILLOW_PARAM_SLEEP_DATE, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_DATE)));
                map.put(PILLOW_PARAM_SLEEP_UTC, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_UTC)));
                map.put(PILLOW_PARAM_SLEEP_DEEP_TIME, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_DEEP_TIME)));
                map.put(PILLOW_PARAM_SLEEP_LIGHT_TIME, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_LIGHT_TIME)));
                map.put(PILLOW_PARAM_SLEEP_REM_TIME, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_REM_TIME)));
                map.put(PILLOW_PARAM_SLEEP_WAKE_TIME, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_WAKE_TIME)));
                map.put(PILLOW_PARAM_SLEEP_SLEEP_TIME, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_SLEEP_TIME)));
                map.put(PILLOW_PARAM_SLEEP_BED_TIME, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_BED_TIME)));
                map.put(PILLOW_PARAM_SLEEP_START, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_START)));
                map.put(PILLOW_PARAM_SLEEP_END, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_END)));
                map.put(PILLOW_PARAM_SLEEP_ENTER_SLEEP, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_ENTER_SLEEP)));
                map.put(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY)));
                map.put(PILLOW_PARAM_SLEEP_SCORE, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_SCORE)));
                map.put(PILLOW_PARAM_SLEEP_REST_HR, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_REST_HR)));
                map.put(PILLOW_PARAM_SLEEP_MAX_HR, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_MAX_HR)));
                map.put(PILLOW_PARAM_SLEEP_AVG_HR, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_AVG_HR)));
                map.put(PILLOW_PARAM_SLEEP_AWAKE_COUNT, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_AWAKE_COUNT)));
                map.put(PILLOW_PARAM_SLEEP_TOSS_COUNT, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_TOSS_COUNT)));
                map.put(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING)));
                map.put(PILLOW_PARAM_SLEEP_GENERATE, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_GENERATE)));
                map.put(PILLOW_PARAM_SLEEP_CREATE_TIME, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_CREATE_TIME)));
                map.put(PILLOW_PARAM_SLEEP_MODIFY_TIME, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_MODIFY_TIME)));
                map.put(PILLOW_PARAM_SLEEP_SLEEP_GRAPH, c.getString(c.getColumnIndex(PILLOW_PARAM_SLEEP_SLEEP_GRAPH)));
                list.add(map);
            }
            c.close();
        }
        return list;
    }

    /**
     * Converts both date strings with AppUtils.getDateTimestampLong and compares their decimal
     * text with the stored date column. Because that column has text affinity, the comparison
     * follows string order. String order agrees with numeric order only when the stored dates and
     * both bounds have the same number of digits. One and flag is enough to join two conditions.
     */
    public static List<Map<String, Object>> sleepDateAreaQuery(String from, String to) {
        // records whose date lies between from and to, both inclusive
        return sleepQuery(new String[]{PILLOW_PARAM_SLEEP_DATE, PILLOW_PARAM_SLEEP_DATE},
                new String[]{String.valueOf(AppUtils.getDateTimestampLong(from)), String.valueOf(AppUtils.getDateTimestampLong(to))},
                new String[]{">=", "<="}, new boolean[]{true});
    }

    /**
     * Updates the sleep record identified by its pkey.
     *
     * @param param
     *          record keyed by the table column names
     */
    public static void sleepUpdate(Map<String, Object> param) {
        // The map must carry pkey, as a map returned by sleepQuery does; updateMap turns a missing
        // pkey into an empty string, which is then bound in the WHERE clause. Every data column
        // absent from the map is written as an empty string, so to change only some fields, pass
        // the full record.
        if (mDbase != null && param != null) {
            Map<String, Object> paramInfo = updateMap(param);
            // Changing date to one that another row already holds breaks the UNIQUE constraint.
            // execSQL then throws, the transaction ends uncommitted and the exception propagates.
            mDbase.beginTransaction();
            try {
                // The format arguments give the table, the twenty-five SET columns, then pkey for
                // the WHERE clause; the bind array below must list its values in exactly that
                // order, with pkey last.
                mDbase.execSQL(String.format(DATABASE_UPD_RAW_FORM_PILLOW_SLEEP, DATABASE_TBL_NAME,
                        PILLOW_PARAM_SLEEP_USER,
                        PILLOW_PARAM_SLEEP_PERIODID,
                        PILLOW_PARAM_SLEEP_DATE,
                        PILLOW_PARAM_SLEEP_UTC,
                        PILLOW_PARAM_SLEEP_DEEP_TIME,
                        PILLOW_PARAM_SLEEP_LIGHT_TIME,
                        PILLOW_PARAM_SLEEP_REM_TIME,
                        PILLOW_PARAM_SLEEP_WAKE_TIME,
                        PILLOW_PARAM_SLEEP_SLEEP_TIME,
                        PILLOW_PARAM_SLEEP_BED_TIME,
                        PILLOW_PARAM_SLEEP_START,
                        PILLOW_PARAM_SLEEP_END,
                        PILLOW_PARAM_SLEEP_ENTER_SLEEP,
                        PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY,
                        PILLOW_PARAM_SLEEP_SCORE,
                        PILLOW_PARAM_SLEEP_REST_HR,
                        PILLOW_PARAM_SLEEP_MAX_HR,
                        PILLOW_PARAM_SLEEP_AVG_HR,
                        PILLOW_PARAM_SLEEP_AWAKE_COUNT,
                        PILLOW_PARAM_SLEEP_TOSS_COUNT,
                        PILLOW_PARAM_SLEEP_IS_GOAL_REACHING,
                        PILLOW_PARAM_SLEEP_GENERATE,
                        PILLOW_PARAM_SLEEP_CREATE_TIME,
                        PILLOW_PARAM_SLEEP_MODIFY_TIME,
                        PILLOW_PARAM_SLEEP_SLEEP_GRAPH,
                        DATABASE_TBL_PKEY), new Object[]{
                        paramInfo.get(PILLOW_PARAM_SLEEP_USER),
                        paramInfo.get(PILLOW_PARAM_SLEEP_PERIODID),
                        paramInfo.get(PILLOW_PARAM_SLEEP_DATE),
                        paramInfo.get(PILLOW_PARAM_SLEEP_UTC),
                        paramInfo.get(PILLOW_PARAM_SLEEP_DEEP_TIME),
                        paramInfo.get(PILLOW_PARAM_SLEEP_LIGHT_TIME),
                        paramInfo.get(PILLOW_PARAM_SLEEP_REM_TIME),
                        paramInfo.get(PILLOW_PARAM_SLEEP_WAKE_TIME),
                        paramInfo.get(PILLOW_PARAM_SLEEP_SLEEP_TIME),
                        paramInfo.get(PILLOW_PARAM_SLEEP_BED_TIME),
                        paramInfo.get(PILLOW_PARAM_SLEEP_START),
                        paramInfo.get(PILLOW_PARAM_SLEEP_END),
                        paramInfo.get(PILLOW_PARAM_SLEEP_ENTER_SLEEP),
                        paramInfo.get(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY),
                        paramInfo.get(PILLOW_PARAM_SLEEP_SCORE),
                        paramInfo.get(PILLOW_PARAM_SLEEP_REST_HR),
                        paramInfo.get(PILLOW_PARAM_SLEEP_MAX_HR),
                        paramInfo.get(PILLOW_PARAM_SLEEP_AVG_HR),
                        paramInfo.get(PILLOW_PARAM_SLEEP_AWAKE_COUNT),
                        paramInfo.get(PILLOW_PARAM_SLEEP_TOSS_COUNT),
                        paramInfo.get(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING),
                        paramInfo.get(PILLOW_PARAM_SLEEP_GENERATE),
                        paramInfo.get(PILLOW_PARAM_SLEEP_CREATE_TIME),
                        paramInfo.get(PILLOW_PARAM_SLEEP_MODIFY_TIME),
                        paramInfo.get(PILLOW_PARAM_SLEEP_SLEEP_GRAPH),
                        paramInfo.get(DATABASE_TBL_PKEY)});
                mDbase.setTransactionSuccessful();
            } finally {
                mDbase.endTransaction();
            }
        }
    }

    /**
     * 提取插入数据
     */
    private static ArrayList<Map<String, Object>> updateMap(List<Map<String, Object>> param) {
        // Builds new maps rather than editing the caller's, so the input maps stay unchanged and
        // any extra keys they carry are dropped. A null list yields an empty list.
        ArrayList<Map<String, Object>> newParam = new ArrayList<Map<String, Object>>();
        if (null != param) {
            for (Map<String, Object> p : param) {
                // Each output map has exactly twenty-six keys. containsKey, not a null check,
                // picks the default: an absent key becomes an empty string, while a key present
                // with a null value stays null and is written as SQL NULL.
                Map<String, Object> dev = new HashMap<String, Object>();
                dev.put(PILLOW_PARAM_SLEEP_USER, p.containsKey(PILLOW_PARAM_SLEEP_USER) ? p.get(PILLOW_PARAM_SLEEP_USER) : "");
                dev.put(PILLOW_PARAM_SLEEP_PERIODID, p.containsKey(PILLOW_PARAM_SLEEP_PERIODID) ? p.get(PILLOW_PARAM_SLEEP_PERIODID) : "");

                dev.put(PILLOW_PARAM_SLEEP_DATE, p.containsKey(PILLOW_PARAM_SLEEP_DATE) ? p.get(PILLOW_PARAM_SLEEP_DATE) : "");
                dev.put(PILLOW_PARAM_SLEEP_UTC, p.containsKey(PILLOW_PARAM_SLEEP_UTC) ? p.get(PILLOW_PARAM_SLEEP_UTC) : "");

                dev.put(PILLOW_PARAM_SLEEP_DEEP_TIME, p.containsKey(PILLOW_PARAM_SLEEP_DEEP_TIME) ? p.get(PILLOW_PARAM_SLEEP_DEEP_TIME) : "");
                dev.put(PILLOW_PARAM_SLEEP_LIGHT_TIME, p.containsKey(PILLOW_PARAM_SLEEP_LIGHT_TIME) ? p.get(PILLOW_PARAM_SLEEP_LIGHT_TIME) : "");
                dev.put(PILLOW_PARAM_SLEEP_REM_TIME, p.containsKey(PILLOW_PARAM_SLEEP_REM_TIME) ? p.get(PILLOW_PARAM_SLEEP_REM_TIME) : "");
                dev.put(PILLOW_PARAM_SLEEP_WAKE_TIME, p.containsKey(PILLOW_PARAM_SLEEP_WAKE_TIME) ? p.get(PILLOW_PARAM_SLEEP_WAKE_TIME) : "");
                dev.put(PILLOW_PARAM_SLEEP_SLEEP_TIME, p.containsKey(PILLOW_PARAM_SLEEP_SLEEP_TIME) ? p.get(PILLOW_PARAM_SLEEP_SLEEP_TIME) : "");
                dev.put(PILLOW_PARAM_SLEEP_BED_TIME, p.containsKey(PILLOW_PARAM_SLEEP_BED_TIME) ? p.get(PILLOW_PARAM_SLEEP_BED_TIME) : "");
                dev.put(PILLOW_PARAM_SLEEP_START, p.containsKey(PILLOW_PARAM_SLEEP_START) ? p.get(PILLOW_PARAM_SLEEP_START) : "");
                dev.put(PILLOW_PARAM_SLEEP_END, p.containsKey(PILLOW_PARAM_SLEEP_END) ? p.get(PILLOW_PARAM_SLEEP_END) : "");
                dev.put(PILLOW_PARAM_SLEEP_ENTER_SLEEP, p.containsKey(PILLOW_PARAM_SLEEP_ENTER_SLEEP) ? p.get(PILLOW_PARAM_SLEEP_ENTER_SLEEP) : "");
                dev.put(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY, p.containsKey(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY) ? p.get(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY) : "");

                dev.put(PILLOW_PARAM_SLEEP_SCORE, p.containsKey(PILLOW_PARAM_SLEEP_SCORE) ? p.get(PILLOW_PARAM_SLEEP_SCORE) : "");
                dev.put(PILLOW_PARAM_SLEEP_REST_HR, p.containsKey(PILLOW_PARAM_SLEEP_REST_HR) ? p.get(PILLOW_PARAM_SLEEP_REST_HR) : "");
                dev.put(PILLOW_PARAM_SLEEP_MAX_HR, p.containsKey(PILLOW_PARAM_SLEEP_MAX_HR) ? p.get(PILLOW_PARAM_SLEEP_MAX_HR) : "");
                dev.put(PILLOW_PARAM_SLEEP_AVG_HR, p.containsKey(PILLOW_PARAM_SLEEP_AVG_HR) ? p.get(PILLOW_PARAM_SLEEP_AVG_HR) : "");
                dev.put(PILLOW_PARAM_SLEEP_AWAKE_COUNT, p.containsKey(PILLOW_PARAM_SLEEP_AWAKE_COUNT) ? p.get(PILLOW_PARAM_SLEEP_AWAKE_COUNT) : "");
                dev.put(PILLOW_PARAM_SLEEP_TOSS_COUNT, p.containsKey(PILLOW_PARAM_SLEEP_TOSS_COUNT) ? p.get(PILLOW_PARAM_SLEEP_TOSS_COUNT) : "");
                dev.put(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING, p.containsKey(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING) ? p.get(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING) : "");
                dev.put(PILLOW_PARAM_SLEEP_GENERATE, p.containsKey(PILLOW_PARAM_SLEEP_GENERATE) ? p.get(PILLOW_PARAM_SLEEP_GENERATE) : "");
                dev.put(PILLOW_PARAM_SLEEP_CREATE_TIME, p.containsKey(PILLOW_PARAM_SLEEP_CREATE_TIME) ? p.get(PILLOW_PARAM_SLEEP_CREATE_TIME) : "");
                dev.put(PILLOW_PARAM_SLEEP_MODIFY_TIME, p.containsKey(PILLOW_PARAM_SLEEP_MODIFY_TIME) ? p.get(PILLOW_PARAM_SLEEP_MODIFY_TIME) : "");
                dev.put(PILLOW_PARAM_SLEEP_SLEEP_GRAPH, p.containsKey(PILLOW_PARAM_SLEEP_SLEEP_GRAPH) ? p.get(PILLOW_PARAM_SLEEP_SLEEP_GRAPH) : "");

                // pkey is carried through so that sleepUpdate can bind it; the inserts never read
                // it.
                dev.put(DATABASE_TBL_PKEY, p.containsKey(DATABASE_TBL_PKEY) ? p.get(DATABASE_TBL_PKEY) : "");
                newParam.add(dev);
            }
        }
        return newParam;
    }

    /**
     * Single-record form of the list overload with the same defaults: it returns a new map of
     * exactly twenty-six keys, or an empty map for null input.
     */
    private static Map<String, Object> updateMap(Map<String, Object> param) {
        Map<String, Object> newParam = new HashMap<String, Object>();
        if (null != param) {
            Map<String, Object> dev = new HashMap<String, Object>();
            dev.put(PILLOW_PARAM_SLEEP_USER, param.containsKey(PILLOW_PARAM_SLEEP_USER) ? param.get(PILLOW_PARAM_SLEEP_USER) : "");
            dev.put(PILLOW_PARAM_SLEEP_PERIODID, param.containsKey(PILLOW_PARAM_SLEEP_PERIODID) ? param.get(PILLOW_PARAM_SLEEP_PERIODID) : "");

            dev.put(PILLOW_PARAM_SLEEP_DATE, param.containsKey(PILLOW_PARAM_SLEEP_DATE) ? param.get(PILLOW_PARAM_SLEEP_DATE) : "");
            dev.put(PILLOW_PARAM_SLEEP_UTC, param.containsKey(PILLOW_PARAM_SLEEP_UTC) ? param.get(PILLOW_PARAM_SLEEP_UTC) : "");

            dev.put(PILLOW_PARAM_SLEEP_DEEP_TIME, param.containsKey(PILLOW_PARAM_SLEEP_DEEP_TIME) ? param.get(PILLOW_PARAM_SLEEP_DEEP_TIME) : "");
            dev.put(PILLOW_PARAM_SLEEP_LIGHT_TIME, param.containsKey(PILLOW_PARAM_SLEEP_LIGHT_TIME) ? param.get(PILLOW_PARAM_SLEEP_LIGHT_TIME) : "");
            dev.put(PILLOW_PARAM_SLEEP_REM_TIME, param.containsKey(PILLOW_PARAM_SLEEP_REM_TIME) ? param.get(PILLOW_PARAM_SLEEP_REM_TIME) : "");
            dev.put(PILLOW_PARAM_SLEEP_WAKE_TIME, param.containsKey(PILLOW_PARAM_SLEEP_WAKE_TIME) ? param.get(PILLOW_PARAM_SLEEP_WAKE_TIME) : "");
            dev.put(PILLOW_PARAM_SLEEP_SLEEP_TIME, param.containsKey(PILLOW_PARAM_SLEEP_SLEEP_TIME) ? param.get(PILLOW_PARAM_SLEEP_SLEEP_TIME) : "");
            dev.put(PILLOW_PARAM_SLEEP_BED_TIME, param.containsKey(PILLOW_PARAM_SLEEP_BED_TIME) ? param.get(PILLOW_PARAM_SLEEP_BED_TIME) : "");
            dev.put(PILLOW_PARAM_SLEEP_START, param.containsKey(PILLOW_PARAM_SLEEP_START) ? param.get(PILLOW_PARAM_SLEEP_START) : "");
            dev.put(PILLOW_PARAM_SLEEP_END, param.containsKey(PILLOW_PARAM_SLEEP_END) ? param.get(PILLOW_PARAM_SLEEP_END) : "");
            dev.put(PILLOW_PARAM_SLEEP_ENTER_SLEEP, param.containsKey(PILLOW_PARAM_SLEEP_ENTER_SLEEP) ? param.get(PILLOW_PARAM_SLEEP_ENTER_SLEEP) : "");
            dev.put(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY, param.containsKey(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY) ? param.get(PILLOW_PARAM_SLEEP_SLEEP_EFFICIENCY) : "");

            dev.put(PILLOW_PARAM_SLEEP_SCORE, param.containsKey(PILLOW_PARAM_SLEEP_SCORE) ? param.get(PILLOW_PARAM_SLEEP_SCORE) : "");
            dev.put(PILLOW_PARAM_SLEEP_REST_HR, param.containsKey(PILLOW_PARAM_SLEEP_REST_HR) ? param.get(PILLOW_PARAM_SLEEP_REST_HR) : "");
            dev.put(PILLOW_PARAM_SLEEP_MAX_HR, param.containsKey(PILLOW_PARAM_SLEEP_MAX_HR) ? param.get(PILLOW_PARAM_SLEEP_MAX_HR) : "");
            dev.put(PILLOW_PARAM_SLEEP_AVG_HR, param.containsKey(PILLOW_PARAM_SLEEP_AVG_HR) ? param.get(PILLOW_PARAM_SLEEP_AVG_HR) : "");
            dev.put(PILLOW_PARAM_SLEEP_AWAKE_COUNT, param.containsKey(PILLOW_PARAM_SLEEP_AWAKE_COUNT) ? param.get(PILLOW_PARAM_SLEEP_AWAKE_COUNT) : "");
            dev.put(PILLOW_PARAM_SLEEP_TOSS_COUNT, param.containsKey(PILLOW_PARAM_SLEEP_TOSS_COUNT) ? param.get(PILLOW_PARAM_SLEEP_TOSS_COUNT) : "");
            dev.put(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING, param.containsKey(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING) ? param.get(PILLOW_PARAM_SLEEP_IS_GOAL_REACHING) : "");
            dev.put(PILLOW_PARAM_SLEEP_GENERATE, param.containsKey(PILLOW_PARAM_SLEEP_GENERATE) ? param.get(PILLOW_PARAM_SLEEP_GENERATE) : "");
            dev.put(PILLOW_PARAM_SLEEP_CREATE_TIME, param.containsKey(PILLOW_PARAM_SLEEP_CREATE_TIME) ? param.get(PILLOW_PARAM_SLEEP_CREATE_TIME) : "");
            dev.put(PILLOW_PARAM_SLEEP_MODIFY_TIME, param.containsKey(PILLOW_PARAM_SLEEP_MODIFY_TIME) ? param.get(PILLOW_PARAM_SLEEP_MODIFY_TIME) : "");
            dev.put(PILLOW_PARAM_SLEEP_SLEEP_GRAPH, param.containsKey(PILLOW_PARAM_SLEEP_SLEEP_GRAPH) ? param.get(PILLOW_PARAM_SLEEP_SLEEP_GRAPH) : "");

            dev.put(DATABASE_TBL_PKEY, param.containsKey(DATABASE_TBL_PKEY) ? param.get(DATABASE_TBL_PKEY) : "");
            // Copies the filled map into the result; for a null argument the result stays empty
            // and every get on it returns null.
            newParam.putAll(dev);
        }
        return newParam;
    }
}
