/*
 * Stores heart-rate records in one SQLite table through static methods that share a single open
 * database handle. init must run first; before it, and after exit, inserts and updates return
 * without touching the database and queries return an empty list. Callers pass records as
 * string-keyed maps: inserts and updates first copy them through updateMap so each column has a
 * value, then bind those values into SQL built from format templates. Queries build a WHERE clause
 * from parallel arrays and turn each row back into a map of strings, and rateDateAreaQuery is a
 * fixed inclusive range over the data column.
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

/**
 * 心跳表
 */
public class PillowRateSqlUtil {
    private static final String TAG = "PillowRateSqlUtil";

    //心跳表字段
    public static final String PILLOW_PARAM_DATA = "data";          //误差范围内的任意一点 心跳所在时间
    public static final String PILLOW_PARAM_PERIODID = "periodId";
    public static final String PILLOW_PARAM_RATE_START = "start";   //睡眠开始时间，UTC
    public static final String PILLOW_PARAM_RATE_END = "end";       //睡眠结束时间，UTC
    public static final String PILLOW_PARAM_RATE_RR = "rr";      //Rri数组(与心跳数组的值对应)

    //数据库中相关字符
    private static final String DATABASE_TBL_PKEY = "pkey";
    private static final String DATABASE_TBL_NAME = "ratePillow";
    /**
     * The six placeholders are positional, in the column order of the create template: pkey, data,
     * periodId, start, end, rr. Reordering the columns there would shift every insert. Because
     * data is UNIQUE, OR REPLACE makes an insert with an existing data value delete the old row
     * and insert the new one, which then gets a fresh pkey.
     */
    private static final String DATABASE_INS_RAW_FORM_PILLOW = "INSERT OR REPLACE INTO %s VALUES(?, ?, ?, ?, ?, ?)";
    /**
     * pkey is generated by SQLite. data is the only NOT NULL UNIQUE column, so it is the key that
     * insert-or-replace collides on.
     */
    private static final String DATABASE_NEW_TABLE_PILLOW_RATE = "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", %s VARCHAR NOT NULL UNIQUE, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR )";
    private static final String DATABASE_QUE_RAW_FORM_PILLOW_RATE = "SELECT * FROM %s WHERE %s=?";
    /**
     * Updates locate the row by pkey and overwrite all five other columns at once.
     */
    private static final String DATABASE_UPD_RAW_FORM_PILLOW_RATE = "UPDATE %s SET %s=?,%s=?,%s=?,%s=?,%s=? WHERE %s=?";
    private static final String DATABASE_UPD_TABLE_FORM_PILLOW_RATE = "DROP TABLE IF EXISTS %s";
    /**
     * Formatted once at class load. The column names are filled in the same order that the insert
     * binds its values.
     */
    public static final String DATABASE_NEW_TABLE_PILLOW_RATE_EXEC = String.format(DATABASE_NEW_TABLE_PILLOW_RATE,
            DATABASE_TBL_NAME, DATABASE_TBL_PKEY, PILLOW_PARAM_DATA, PILLOW_PARAM_PERIODID, PILLOW_PARAM_RATE_START, PILLOW_PARAM_RATE_END, PILLOW_PARAM_RATE_RR);
    public static final String DATABASE_UPD_TABLE_PILLOW_RATE_EXEC = String.format(DATABASE_UPD_TABLE_FORM_PILLOW_RATE,
            DATABASE_TBL_NAME);

    //数据库操作对象
    private static SQLiteDatabase mDbase = null;

    /**
     * 初始化数据库
     *
     * @param context 数据库上下文
     */
    public static void init(Context context) {
        // The null check makes init idempotent: later calls keep the first handle and ignore their
        // context.
        if (mDbase == null) {
            DataBaseUtils mst = new DataBaseUtils(context);
            mDbase = mst.getWritableDatabase();
        }
    }

    /**
     * 数据库退出
     */
    public static void exit() {
        // Resetting to null lets init open the database again and turns every other method into a
        // no-op until then.
        if (mDbase != null) {
            mDbase.close();
            mDbase = null;
        }
    }

    /**
     * 批量插入心跳数据
     * <p>
     * rateArray：心跳对象数组
     */
    public static void rateInsert(ArrayList<Map<String, Object>> rateArray) {
        if ((mDbase == null) || (rateArray == null)) {
            return;
        }
        // Records are normalized before the transaction starts, so a missing key becomes an empty
        // string rather than an unbound value.
        ArrayList<Map<String, Object>> mlist = updateMap(rateArray);
        // All rows share one transaction. If any execSQL throws, endTransaction runs without
        // setTransactionSuccessful and the whole batch rolls back.
        mDbase.beginTransaction();
        try {
            for (Map<String, Object> map : mlist) {
                String sql = String.format(DATABASE_INS_RAW_FORM_PILLOW, DATABASE_TBL_NAME);
                // The null in the pkey slot lets AUTOINCREMENT assign the key, so any pkey present
                // in the caller's map is ignored on insert.
                mDbase.execSQL(sql, new Object[]{null, map.get(PILLOW_PARAM_DATA),
                        map.get(PILLOW_PARAM_PERIODID), map.get(PILLOW_PARAM_RATE_START),
                        map.get(PILLOW_PARAM_RATE_END), map.get(PILLOW_PARAM_RATE_RR)});
            }

            mDbase.setTransactionSuccessful();
        } finally {
            mDbase.endTransaction();
        }
    }

    /**
     * 插入单条心跳数据
     * <p>
     * rate：心跳对象
     */
    public static void rateInsert(Map<String, Object> rate) {
        if ((mDbase == null) || (rate == null)) {
            return;
        }
        Map<String, Object> map = updateMap(rate);
        // Even a single row is wrapped in a transaction, so a failing execSQL is rolled back by
        // the finally block.
        mDbase.beginTransaction();
        try {
            String sql = String.format(DATABASE_INS_RAW_FORM_PILLOW, DATABASE_TBL_NAME);
            mDbase.execSQL(sql, new Object[]{null, map.get(PILLOW_PARAM_DATA),
                    map.get(PILLOW_PARAM_PERIODID), map.get(PILLOW_PARAM_RATE_START),
                    map.get(PILLOW_PARAM_RATE_END), map.get(PILLOW_PARAM_RATE_RR)});
            mDbase.setTransactionSuccessful();
        } finally {
            mDbase.endTransaction();
        }
    }

    /**
     * 查找满足条件的心跳
     * <p>
     * 多个查询条件，条件之间的关系在数组【ands】中指定
     *
     * @param fields 字段对应的是心跳模型中的各个字段(需要查哪些字段，以数组的形式传递) 不可为空
     * @param vals   数组中的值对应查询的条件值，不可为空
     * @param opt    数组中的值 对应查询条件的运算符， 不可为空
     * @param ands   条件之间的运算关系，数组中的值【true】为‘与，false’为‘或’ 不可为空
     * @return 查询到的所有结果
     */
    public static List<Map<String, Object>> rateQuery(String[] fields,
                                                      String[] vals, String[] opt, boolean[] ands) {
        List<Map<String, Object>> resList = new ArrayList<>();
        // Every array must be non-null, otherwise the empty list is returned. An empty fields
        // array throws ArrayIndexOutOfBoundsException at the fields.length - 1 index below.
        if ((mDbase == null) || (fields == null) || (vals == null) || (opt == null) || (ands == null)) {
            return resList;
        }

        //运算符与运算字段混合，literals
        String literalsVal = "";
        // Each field except the last pairs with opt[i] and ands[i]. For example, fields {data,
        // data}, opt {">=", "<="} and ands {true} give "data >= ? AND data <= ?". ands therefore
        // needs fields.length - 1 entries.
        for (int i = 0; i < fields.length - 1; i++) {
            literalsVal += String.format("%s %s ? %s ", fields[i], opt[i], ands[i] ? "AND" : "OR");
        }
        literalsVal += String.format("%s %s ?", fields[fields.length - 1], opt[opt.length - 1]);

        String query = String.format("SELECT * FROM %s WHERE %s", DATABASE_TBL_NAME, literalsVal);
        // vals are bound positionally to the ? markers, one per field, in field order.
        Cursor cursor = mDbase.rawQuery(query, vals);
        while (cursor.moveToNext()) {
            Map<String, Object> mapOne = new HashMap<>();

            // Every column, pkey included, is read as a string, so a key of 12 comes back as "12".
            // This is the value rateUpdate binds in its WHERE clause.
            mapOne.put(DATABASE_TBL_PKEY, cursor.getString(cursor
                    .getColumnIndex(DATABASE_TBL_PKEY)));

            mapOne.put(PILLOW_PARAM_DATA, cursor.getString(cursor
                    .getColumnIndex(PILLOW_PARAM_DATA)));

            mapOne.put(PILLOW_PARAM_PERIODID, cursor.getString(cursor
                    .getColumnIndex(PILLOW_PARAM_PERIODID)));

            mapOne.put(PILLOW_PARAM_RATE_START, cursor.getString(cursor
                    .getColumnIndex(PILLOW_PARAM_RATE_START)));

            mapOne.put(PILLOW_PARAM_RATE_END, cursor.getString(cursor
                    .getColumnIndex(PILLOW_PARAM_RATE_END)));

            mapOne.put(PILLOW_PARAM_RATE_RR, cursor.getString(cursor
                    .getColumnIndex(PILLOW_PARAM_RATE_RR)));
            resList.add(mapOne);
        }
        // The cursor is closed only after every row has been copied into resList.
        cursor.close();
        return resList;
    }

    /**
     * 更新单条心跳数据
     * <p>
     * rate：对应的心跳对象
     */
    public static void rateUpdate(Map<String, Object> rate) {
        if ((mDbase == null) || (rate == null)) {
            return;
        }
        // If the map has no pkey, updateMap sets it to "", and that empty string is bound in the
        // WHERE clause.
        Map<String, Object> map = updateMap(rate);
        mDbase.beginTransaction();
        try {
            // Expands to "UPDATE ratePillow SET data=?,periodId=?,start=?,end=?,rr=? WHERE
            // pkey=?".
            String sql = String.format(DATABASE_UPD_RAW_FORM_PILLOW_RATE, DATABASE_TBL_NAME, PILLOW_PARAM_DATA,
                    PILLOW_PARAM_PERIODID, PILLOW_PARAM_RATE_START, PILLOW_PARAM_RATE_END, PILLOW_PARAM_RATE_RR,
                    DATABASE_TBL_PKEY);
            // Binding order matches the SET list and then the WHERE. Keys missing from the
            // caller's map overwrite their columns with "".
            mDbase.execSQL(sql, new Object[]{map.get(PILLOW_PARAM_DATA),
                    map.get(PILLOW_PARAM_PERIODID), map.get(PILLOW_PARAM_RATE_START),
                    map.get(PILLOW_PARAM_RATE_END), map.get(PILLOW_PARAM_RATE_RR),
                    map.get(DATABASE_TBL_PKEY)});

            mDbase.setTransactionSuccessful();
        } finally {
            mDbase.endTransaction();
        }
    }

    /**
     * 遍历【ArrayList】对象，组装成一个新的【ArrayList】对象
     *
     * @param ppArrayList 源数据
     * @return 新的结果对象
     */
    private static ArrayList<Map<String, Object>> updateMap(ArrayList<Map<String, Object>> ppArrayList) {
        ArrayList<Map<String, Object>> mlist = new ArrayList<>();
        if (null != ppArrayList) {
            for (Map<String, Object> tt : ppArrayList) {
                // A new map is built for each entry, so the caller's maps are left unmodified and
                // any keys beyond the six columns are dropped.
                Map<String, Object> map = new HashMap<>();
                //判断传入的map是否包含相应的key，如果包含key，将其对应的值赋值给新的map，否则将其置为空字符串
                map.put(PILLOW_PARAM_DATA, tt.containsKey(PILLOW_PARAM_DATA) ? tt.get(PILLOW_PARAM_DATA) : "");
                map.put(PILLOW_PARAM_PERIODID, tt.containsKey(PILLOW_PARAM_PERIODID) ? tt.get(PILLOW_PARAM_PERIODID) : "");
                map.put(PILLOW_PARAM_RATE_START, tt.containsKey(PILLOW_PARAM_RATE_START) ? tt.get(PILLOW_PARAM_RATE_START) : "");
                map.put(PILLOW_PARAM_RATE_END, tt.containsKey(PILLOW_PARAM_RATE_END) ? tt.get(PILLOW_PARAM_RATE_END) : "");
                map.put(PILLOW_PARAM_RATE_RR, tt.containsKey(PILLOW_PARAM_RATE_RR) ? tt.get(PILLOW_PARAM_RATE_RR) : "");
                // pkey is copied too, although inserts ignore it and only rateUpdate uses it.
                map.put(DATABASE_TBL_PKEY, tt.containsKey(DATABASE_TBL_PKEY) ? tt.get(DATABASE_TBL_PKEY) : "");
                mlist.add(map);
            }
        }
        return mlist;
    }

    /**
     * 遍历【map】对象，组装成一个新的【map】对象
     * <p>
     * ppArrayList：源数据
     *
     * @return 新的结果对象
     */
    private static Map<String, Object> updateMap(Map<String, Object> ppArrayList) {
        Map<String, Object> map = new HashMap<>();
        // A null source yields an empty map. The public callers have already returned on null, so
        // they never reach this case.
        if (null != ppArrayList) {
            //判断传入的map是否包含相应的key，如果包含key，将其对应的值赋值给新的map，否则将其置为空字符串
            map.put(PILLOW_PARAM_DATA, ppArrayList.containsKey(PILLOW_PARAM_DATA) ? ppArrayList.get(PILLOW_PARAM_DATA) : "");
            map.put(PILLOW_PARAM_PERIODID, ppArrayList.containsKey(PILLOW_PARAM_PERIODID) ? ppArrayList.get(PILLOW_PARAM_PERIODID) : "");
            map.put(PILLOW_PARAM_RATE_START, ppArrayList.containsKey(PILLOW_PARAM_RATE_START) ? ppArrayList.get(PILLOW_PARAM_RATE_START) : "");
            map.put(PILLOW_PARAM_RATE_END, ppArrayList.containsKey(PILLOW_PARAM_RATE_END) ? ppArrayList.get(PILLOW_PARAM_RATE_END) : "");
            map.put(PILLOW_PARAM_RATE_RR, ppArrayList.containsKey(PILLOW_PARAM_RATE_RR) ? ppArrayList.get(PILLOW_PARAM_RATE_RR) : "");
            map.put(DATABASE_TBL_PKEY, ppArrayList.containsKey(DATABASE_TBL_PKEY) ? ppArrayList.get(DATABASE_TBL_PKEY) : "");
        }
        return map;
    }

    /**
     * 按指定时间段，查找心跳
     *
     * startTime 开始时间与结束时间 使用UTC时间，如："2016-08-15 00:00:00" 不能为空
     * endTime 开始时间与结束时间 使用UTC时间，如："2016-08-30 00:00:00" 不能为空
     * 查询 2016-08-15 到 2016-08-30 （包含这两天）的心跳
     *
     * @return 返回查询到的结果
     */

    public static List<Map<String, Object>> rateDateAreaQuery(String startTime, String endTime) {
        // Both bounds are turned into numbers by AppUtils.getDateTimestampLong and then into
        // strings, because rateQuery binds only string values against the data column.
        String stampL = String.valueOf(AppUtils.getDateTimestampLong(startTime));
        String stampR = String.valueOf(AppUtils.getDateTimestampLong(endTime));
        // The two conditions on data join as "data >= ? AND data <= ?". One ands entry is enough
        // because the loop runs once for two fields, and both ends are inclusive.
        return rateQuery(new String[]{PILLOW_PARAM_DATA, PILLOW_PARAM_DATA},
                new String[]{stampL, stampR},
                new String[]{">=", "<="},
                new boolean[]{true});
    }

}
