/*
 * Tests the sleep and heart-rate tables through PillowSleepSqlUtil and PillowRateSqlUtil on
 * Robolectric's database. It covers single and batch inserts, date-range queries, updates,
 * replacement of a row with the same date, batches that fail as a whole, and the helper's upgrade.
 * Rows are built as maps, with dates given as millisecond timestamps in text.
 */
package daltaria.binghan.com.pillowsdk.entity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import daltaria.binghan.com.pillowsdk.utils.AppUtils;

/**
 * Job 16: the sleep and heart-rate tables of pillow.db.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlUtilTest {
    private static final String NIGHT = "2026-12-15 23:00:00";

    @Before
    public void open() {
        PillowSleepSqlUtil.init(RuntimeEnvironment.getApplication());
        PillowRateSqlUtil.init(RuntimeEnvironment.getApplication());
    }

    /**
     * upgradeDropsAndRecreatesTables calls close() and open() itself to reopen both utilities
     * mid-test.
     */
    @After
    public void close() {
        PillowSleepSqlUtil.exit();
        PillowRateSqlUtil.exit();
    }

    private static String stamp(String date) {
        return String.valueOf(AppUtils.getDateTimestampLong(date));
    }

    private static Map<String, Object> sleep(String date, String score) {
        Map<String, Object> map = new HashMap<>();
        // A null date stays null so the batch tests can break the NOT NULL rule; the periodId then
        // reads "p-null".
        map.put("date", date == null ? null : stamp(date));
        map.put("periodId", "p-" + date);
        map.put("score", score);
        return map;
    }

    @Test
    public void sleepInsertQueryUpdateAndReplace() {
        PillowSleepSqlUtil.sleepInsert(sleep(NIGHT, "80"));
        List<Map<String, Object>> batch = new ArrayList<>();
        batch.add(sleep("2026-12-14 23:00:00", "70"));
        batch.add(sleep("2026-12-01 23:00:00", "60"));
        PillowSleepSqlUtil.sleepInsert(batch);

        // The range 12-14 to 12-16 catches the rows of the 14th and 15th but not the 1st, so two
        // rows come back. userId was never put, and the query returns it as an empty string.
        List<Map<String, Object>> rows = PillowSleepSqlUtil.sleepDateAreaQuery("2026-12-14 00:00:00", "2026-12-16 00:00:00");
        assertEquals(2, rows.size());
        assertEquals("", rows.get(0).get("userId"));

        // A range whose start and end both equal the stored time still finds the row, so both
        // bounds are inclusive.
        Map<String, Object> row = PillowSleepSqlUtil.sleepDateAreaQuery(NIGHT, NIGHT).get(0);
        row.put("score", "90");
        PillowSleepSqlUtil.sleepUpdate(row);
        Map<String, Object> updated = PillowSleepSqlUtil.sleepDateAreaQuery(NIGHT, NIGHT).get(0);
        assertEquals("90", updated.get("score"));
        assertEquals(row.get("pkey"), updated.get("pkey"));

        // A second insert with the same date replaces the row rather than adding one. The count
        // stays 1, the score becomes 50 and the pkey changes, so the old row was removed and a new
        // one inserted.
        PillowSleepSqlUtil.sleepInsert(sleep(NIGHT, "50"));
        List<Map<String, Object>> replaced = PillowSleepSqlUtil.sleepDateAreaQuery(NIGHT, NIGHT);
        assertEquals(1, replaced.size());
        assertEquals("50", replaced.get(0).get("score"));
        assertNotEquals(row.get("pkey"), replaced.get(0).get("pkey"));
    }

    @Test
    public void sleepBatchWithNullDateRollsBackWhole() {
        List<Map<String, Object>> batch = new ArrayList<>();
        batch.add(sleep("2026-11-02 23:00:00", "70"));
        batch.add(sleep(null, "60"));
        try {
            PillowSleepSqlUtil.sleepInsert(batch);
            fail("a null date must break NOT NULL");
        } catch (RuntimeException expected) {
        }
        // The valid first row of the failed batch is absent too, so the whole batch was rolled
        // back.
        assertTrue(PillowSleepSqlUtil.sleepDateAreaQuery("2026-11-01 00:00:00", "2026-11-03 00:00:00").isEmpty());
    }

    private static Map<String, Object> rate(String date, String rr) {
        Map<String, Object> map = new HashMap<>();
        // The heart-rate map puts its timestamp under the key "data", not "date".
        map.put("data", date == null ? null : stamp(date));
        map.put("periodId", "p-" + date);
        map.put("rr", rr);
        return map;
    }

    @Test
    public void rateInsertQueryUpdateAndRollback() {
        PillowRateSqlUtil.rateInsert(rate(NIGHT, "[800]"));
        ArrayList<Map<String, Object>> batch = new ArrayList<>();
        batch.add(rate("2026-12-15 23:30:00", "[900]"));
        batch.add(rate("2026-12-10 23:30:00", "[700]"));
        PillowRateSqlUtil.rateInsert(batch);

        // The 23:00 and 23:30 rows of the 15th fall inside the day; the row of the 10th does not.
        assertEquals(2, PillowRateSqlUtil.rateDateAreaQuery("2026-12-15 00:00:00", "2026-12-16 00:00:00").size());

        Map<String, Object> row = PillowRateSqlUtil.rateDateAreaQuery(NIGHT, NIGHT).get(0);
        row.put("rr", "[850]");
        PillowRateSqlUtil.rateUpdate(row);
        assertEquals("[850]", PillowRateSqlUtil.rateDateAreaQuery(NIGHT, NIGHT).get(0).get("rr"));

        ArrayList<Map<String, Object>> broken = new ArrayList<>();
        broken.add(rate("2026-12-20 23:30:00", "[600]"));
        broken.add(rate(null, "[500]"));
        try {
            PillowRateSqlUtil.rateInsert(broken);
            fail("a null data must break NOT NULL");
        } catch (RuntimeException expected) {
        }
        assertTrue(PillowRateSqlUtil.rateDateAreaQuery("2026-12-20 00:00:00", "2026-12-21 00:00:00").isEmpty());
    }

    @Test
    public void upgradeDropsAndRecreatesTables() {
        PillowSleepSqlUtil.sleepInsert(sleep("2026-10-01 23:00:00", "70"));
        DataBaseUtils helper = new DataBaseUtils(RuntimeEnvironment.getApplication());
        // onUpgrade is called directly on a separate helper. Closing and reopening the utilities
        // afterwards makes them work on the recreated tables, where the earlier row is gone and a
        // new insert succeeds.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        helper.close();
        close();
        open();
        assertTrue(PillowSleepSqlUtil.sleepDateAreaQuery("2026-10-01 00:00:00", "2026-10-02 00:00:00").isEmpty());
        PillowSleepSqlUtil.sleepInsert(sleep("2026-10-01 23:00:00", "70"));
        assertEquals(1, PillowSleepSqlUtil.sleepDateAreaQuery("2026-10-01 00:00:00", "2026-10-02 00:00:00").size());
    }
}
