/*
 * Tests the server side against HealthServer: authorization, uploading a packed night, the queries
 * over stored records, refused requests, and the bus events that carry server replies. upload
 * skips Bluetooth by writing hex into Coding/data.txt, packing it with FileUtil and handing the
 * zip to FileModel, so the reply path runs just as it does after a real download. Several tests
 * post replies straight onto CallBus under the SDK's event names, which drives the reply handlers
 * with no server involved. onOperateResult is overridden to record how many records are stored
 * each time 22 arrives.
 */
package daltaria.binghan.com.pillowsdk.entity;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import daltaria.binghan.com.pillowsdk.callbus.CallBus;
import daltaria.binghan.com.pillowsdk.callbus.CallEvent;
import daltaria.binghan.com.pillowsdk.model.FileModel;
import daltaria.binghan.com.pillowsdk.model.PillowModel;
import daltaria.binghan.com.pillowsdk.utils.AppUtils;
import daltaria.binghan.com.pillowsdk.utils.FileUtil;
import daltaria.binghan.com.pillowsdk.utils.JsonUtil;
import daltaria.binghan.com.pillowsdk.utils.PrfUtils;

/**
 * Jobs 7, 8 (the server's half), 10, 11 and 12, against the health-server stand-in, and a sync
 * after a refused one.
 */
public class PillowServerTest extends PillowTestBase {
    /**
     * A noon-to-noon window around the uploaded night. DAY_TO also serves as the start of the
     * following window, which is empty.
     */
    private static final String DAY_FROM = "2026-12-15 12:00:00";
    private static final String DAY_TO = "2026-12-16 12:00:00";

    private void authorize() {
        manager.pillowAuth("app", "secret");
        // 29 marks a granted token. The refused case below reports 30 instead and leaves the
        // stored token empty.
        await(() -> codes.contains(29));
    }

    /** Leaves the data in Coding/downloadData.zip, as a download does, and uploads it. */
    private void upload(byte[] data) {
        // The saved address is set first, and the periodIds later come back as this address plus
        // the night's start, as the uploaded-night test checks.
        PrfUtils.set(PrfUtils.KEY_PILLOW_MY_ADDR, MAC);
        File dir = new File(Environment.getExternalStorageDirectory(), "Coding");
        // The file is emptied first because writeFileToSDCard appends here. Without this step, a
        // second upload in the same test would carry two nights.
        FileUtil.writeFileEmpty(new File(dir, "data.txt").getPath(), "");
        FileUtil.writeFileToSDCard(List.of(AppUtils.bytesToHex(data)), "Coding", "data.txt", true, false);
        FileModel.getInstance().uploadPillowData(new File(dir, "downloadData.zip"));
    }

    @Test
    public void authorizeStoresTheTokenOrIsRefused() {
        manager.pillowAuth("app", "");
        await(() -> codes.contains(30));
        assertEquals("", PrfUtils.get(PrfUtils.KEY_PILLOW_AUTH));

        authorize();
        assertFalse(PrfUtils.get(PrfUtils.KEY_PILLOW_AUTH).isEmpty());
    }

    @Test
    public void uploadedNightIsStoredAndQueried() {
        authorize();
        upload(night());
        await(() -> codes.contains(22));
        assertEquals("progress 100", values.get(values.size() - 1));
        // periodId is the address, an underscore and the night's start in seconds:
        // getDateTimestampLong gives milliseconds, which are divided by 1000.
        String periodId = MAC + "_" + AppUtils.getDateTimestampLong(NIGHT_START) / 1000;

        List<SleepData> sleep = manager.queryPillowDataByDuration(DAY_FROM, DAY_TO);
        assertEquals(1, sleep.size());
        // getDate holds the start in milliseconds as text, and the sleep graph has one character
        // per minute, 480 for the night.
        assertEquals(String.valueOf(AppUtils.getDateTimestampLong(NIGHT_START)), sleep.get(0).getDate());
        assertEquals(480, sleep.get(0).getSleepGraph().length());
        List<StatisticSleepData> statistics = manager.queryPillowStatisticSleepDateByTimeArea(DAY_FROM, DAY_TO);
        assertEquals(periodId, statistics.get(0).getPeriodId());
        assertEquals("1", statistics.get(0).getGenerate());
        List<RateData> rates = manager.queryHeartRateByDuration(DAY_FROM, DAY_TO);
        assertEquals(1, rates.size());
        assertEquals(periodId, rates.get(0).getPeriodId());
        assertTrue(rates.get(0).getRr().get(0).startsWith("[1153, "));

        // A window that starts at DAY_TO, or one second after the night ends, finds nothing, so
        // each query filters by time.
        assertTrue(manager.queryPillowDataByDuration(DAY_TO, "2026-12-17 12:00:00").isEmpty());
        assertTrue(manager.queryPillowStatisticSleepDateByTimeArea(DAY_TO, "2026-12-17 12:00:00").isEmpty());
        assertTrue(manager.queryHeartRateByDuration("2026-12-16 07:00:01", "2026-12-17 12:00:00").isEmpty());
    }

    @Test
    public void refusedRequestsReportTheirCodes() {
        // An empty upload is refused with 27. A bad token then gets 24 and 25 with no 22, and
        // nothing is stored.
        upload(new byte[0]);
        await(() -> codes.contains(27));

        PrfUtils.set(PrfUtils.KEY_PILLOW_AUTH, "not-a-token");
        upload(night());
        await(() -> codes.contains(24) && codes.contains(25));
        assertFalse(codes.contains(22));
        assertTrue(manager.queryPillowDataByDuration(DAY_FROM, DAY_TO).isEmpty());
    }

    /** The heart-rate and sleep records stored over the night each time 22 arrives. */
    private final List<String> storedAt22 = new ArrayList<>();

    @Override
    public void onOperateResult(boolean isSuccess, int opCode) {
        // super runs first, so codes already holds 22 when the record counts are taken.
        super.onOperateResult(isSuccess, opCode);
        if (opCode == 22) {
            storedAt22.add(manager.queryHeartRateByDuration(DAY_FROM, DAY_TO).size() + " rate, "
                    + manager.queryPillowDataByDuration(DAY_FROM, DAY_TO).size() + " sleep");
        }
    }

    @Test
    public void syncAfterARefusedOneCompletesWithItsRecordsStored() {
        connect(pillow(MAC, night(), 55), MAC);
        // Without a token, the first sync is refused with 24 and 25. The second sync, after
        // authorize, must report 22 exactly once, with one heart-rate record and one sleep record
        // already stored at that moment.
        manager.syncPillowAllData();
        idleFor(1000);
        await(() -> codes.contains(24) && codes.contains(25));
        assertFalse(codes.contains(22));

        authorize();
        manager.syncPillowAllData();
        idleFor(1000);
        await(() -> codes.contains(22));
        idleFor(1000);
        assertEquals(List.of("1 rate, 1 sleep"), storedAt22);
    }

    @Test
    public void recordStillBeingGeneratedIsNotStored() {
        String reply = "{\"code\":1,\"data\":[{\"periodId\":\"p1\",\"date\":\""
                + AppUtils.getDateTimestampLong(NIGHT_START) + "\",\"generate\":\"2\"}]}";
        // Posting on the bus runs the SDK's handler at once on this thread. A record with generate
        // "2" is not stored, and the same record with "1" is.
        CallBus.getInstance().post("bus_pillow_list_data", JsonUtil.fromJson(reply, PillowSleepInformation.class));
        assertTrue(manager.queryPillowDataByDuration(DAY_FROM, DAY_TO).isEmpty());

        CallBus.getInstance().post("bus_pillow_list_data", JsonUtil.fromJson(reply.replace("\"2\"", "\"1\""), PillowSleepInformation.class));
        assertEquals(1, manager.queryPillowDataByDuration(DAY_FROM, DAY_TO).size());
    }

    @Test
    public void syncEndsWhenItsLastHeartRateRequestFails() {
        // A successful upload reply, a list reply for p1 and a failed heart-rate reply are posted
        // in turn. The failure still gives 24 then 22 and progress 100, so the last heart-rate
        // request ends the sync either way.
        CallBus.getInstance().post("callbus_http_upload_file", JsonUtil.fromJson("{\"code\":1,\"data\":[{\"periodId\":\"p1\"}]}", UploadPillowData.class));
        CallBus.getInstance().post("bus_pillow_list_data", JsonUtil.fromJson("{\"code\":1,\"data\":[{\"periodId\":\"p1\",\"date\":\""
                + AppUtils.getDateTimestampLong(NIGHT_START) + "\",\"generate\":\"1\"}]}", PillowSleepInformation.class));
        CallBus.getInstance().post("bus_pillow_heart_rate", JsonUtil.fromJson("{\"code\":0}", RateInformation.class));
        assertEquals(List.of(24, 22), codes);
        assertEquals("progress 100", values.get(values.size() - 1));
        // The server refuses the requests that the upload reply sent, as p1 is unknown to it.
        await(() -> codes.size() == 4);
    }

    @Test
    public void sleepDetailIsPostedOnTheBus() throws JSONException {
        authorize();
        upload(night());
        await(() -> codes.contains(22));
        List<PillowSleepData> details = new ArrayList<>();
        // The listener casts resp to PillowSleepInformation. It is removed again before the
        // assertions.
        CallEvent listener = (evt, resp, arg) -> details.addAll(((PillowSleepInformation) resp).getData());
        CallBus.getInstance().register("bus_pillow_sleep_detail", listener);
        String periodId = manager.queryPillowStatisticSleepDateByTimeArea(DAY_FROM, DAY_TO).get(0).getPeriodId();
        // This request carries the token under the key token, unlike ListDataJson, which uses
        // auth.
        JSONObject request = new JSONObject().put("token", PrfUtils.get(PrfUtils.KEY_PILLOW_AUTH))
                .put("userId", MAC).put("periodId", periodId);
        PillowModel.getInstance().postPillowSleepDetail(request.toString());
        await(() -> !details.isEmpty());
        CallBus.getInstance().unregister(listener);
        assertEquals(periodId, details.get(0).getPeriodId());
        // bedTime comes back as text, and its 480 matches the sleep-graph length checked in the
        // uploaded-night test.
        assertEquals("480", details.get(0).getBedTime());
    }
}
