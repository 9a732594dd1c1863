/*
 * Sends four kinds of POST requests to the pillow server (sleep detail, heart rate, data list and
 * authorization) and turns each reply into an entity re-posted on the CallBus. init builds the
 * singleton once, and its constructor registers one event key per endpoint, each made of the bus
 * constant, a colon and the endpoint URL. Each post method hands its bus constant, URL and body to
 * HttpClient.doPst. CallEvent then matches the incoming key, parses arg[0] and posts the result
 * under the bare bus constant.
 */
package daltaria.binghan.com.pillowsdk.model;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import daltaria.binghan.com.pillowsdk.callbus.CallBus;
import daltaria.binghan.com.pillowsdk.callbus.CallEntity;
import daltaria.binghan.com.pillowsdk.callbus.CallEvent;
import daltaria.binghan.com.pillowsdk.entity.BaseResponse;
import daltaria.binghan.com.pillowsdk.entity.PillowAuth;
import daltaria.binghan.com.pillowsdk.entity.PillowSleepInformation;
import daltaria.binghan.com.pillowsdk.entity.RateInformation;
import daltaria.binghan.com.pillowsdk.http.HttpApi;
import daltaria.binghan.com.pillowsdk.http.HttpClient;
import daltaria.binghan.com.pillowsdk.utils.JsonUtil;

/****
 * 枕头数据请求模型类
 */
public class PillowModel implements CallEvent {
    private Application application;
    public static PillowModel instance = null;

    public static PillowModel init(Application application) {
        if (instance == null) {
            instance = new PillowModel(application);
        }
        return instance;
    }

    public synchronized static PillowModel getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Didn't finish the  init");
        } else {
            return instance;
        }
    }

    /**
     * 注册 http 请求结果的回调事件
     */
    private PillowModel(Application application) {
        // A null application logs and returns before registering, yet init still keeps this object
        // as the instance.
        if (application == null) {
            Log.e("PillowModel", "invalid parameter ");
            return;
        }

        // Each key must equal the string CallEvent compares against; e.g. for heart rate it is
        // BUS_PILLOW_HEART_RATE, a colon, then the HttpApi base URL followed by
        // pillowSdk/getHearRate, so changing a URL in HttpApi changes both sides together.
        String arrPillowGet[] = {
                CallEntity.BUS_PILLOW_SLEEP_DETAIL + ":" + HttpApi.HEALTH_PILLOW_SERVER_GET_SLEEP_DETAIL,
                CallEntity.BUS_PILLOW_HEART_RATE + ":" + HttpApi.HEALTH_PILLOW_SERVER_GET_HEAR_RATE,
                CallEntity.BUS_PILLOW_LIST_DATA + ":" + HttpApi.HEALTH_PILLOW_SERVER_GET_DATA_LIST,
                CallEntity.BUS_PILLOW_GET_AUTH + ":" + HttpApi.HEALTH_PILLOW_SERVER_GET_AUTH
        };
        CallBus.getInstance().register(arrPillowGet, this);

        this.application = application;
    }


    synchronized public void postPillowSleepDetail(String sleepDetail) {
        // TextUtils.isEmpty treats both null and "" as invalid, so no request is sent for that
        // call and no reply event can follow.
        if (TextUtils.isEmpty(sleepDetail)) {
            Log.e("PillowModel", "invalid parameter");
            return;
        }

        // The body string is passed on unchanged; this method neither builds nor checks its JSON.
        HttpClient.doPst(CallEntity.BUS_PILLOW_SLEEP_DETAIL, HttpApi.HEALTH_PILLOW_SERVER_GET_SLEEP_DETAIL, sleepDetail);
    }

    synchronized public void postPillowHeartRate(String pillowHeartRate) {
        if (TextUtils.isEmpty(pillowHeartRate)) {
            Log.e("PillowModel", "invalid parameter");
            return;
        }

        HttpClient.doPst(CallEntity.BUS_PILLOW_HEART_RATE, HttpApi.HEALTH_PILLOW_SERVER_GET_HEAR_RATE, pillowHeartRate);
    }


    /**
     * The list request and the sleep-detail request use different bus constants and URLs, but both
     * replies become PillowSleepInformation, told apart only by the key they are posted under.
     */
    synchronized public void postPillowList(String pillowList) {
        if (TextUtils.isEmpty(pillowList)) {
            Log.e("PillowModel", "invalid parameter");
            return;
        }

        HttpClient.doPst(CallEntity.BUS_PILLOW_LIST_DATA, HttpApi.HEALTH_PILLOW_SERVER_GET_DATA_LIST, pillowList);
    }


    synchronized public void postPillowAuth(String pillowAuth) {
        if (TextUtils.isEmpty(pillowAuth)) {
            Log.e("PillowModel", "invalid parameter");
            return;
        }

        HttpClient.doPst(CallEntity.BUS_PILLOW_GET_AUTH, HttpApi.HEALTH_PILLOW_SERVER_GET_AUTH, pillowAuth);
    }


    @Override
    public void CallEvent(String evt, BaseResponse resp, Object... arg) {

        // The four checks are separate ifs rather than else-if, so each incoming key is compared
        // against all four strings and handled by the one it equals.
        if (evt.equals(CallEntity.BUS_PILLOW_SLEEP_DETAIL + ":" + HttpApi.HEALTH_PILLOW_SERVER_GET_SLEEP_DETAIL)) {
            if (arg[0] != null) {
                try {
                    // The JSONObject round trip needs arg[0] to be a String holding a JSON object;
                    // other text throws JSONException, which is only printed, so no event is
                    // posted for that reply.
                    JSONObject jsonObject = new JSONObject((String) arg[0]);
                    PillowSleepInformation pillowSleepInformation = JsonUtil.fromJson(jsonObject.toString(), PillowSleepInformation.class);
                    CallBus.getInstance().post(CallEntity.BUS_PILLOW_SLEEP_DETAIL, pillowSleepInformation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (evt.equals(CallEntity.BUS_PILLOW_HEART_RATE + ":" + HttpApi.HEALTH_PILLOW_SERVER_GET_HEAR_RATE)) {
            if (arg[0] != null) {
                try {
                    JSONObject jsonObject = new JSONObject((String) arg[0]);
                    // Heart-rate replies become RateInformation and are re-posted under
                    // BUS_PILLOW_HEART_RATE, without the URL part of the key.
                    RateInformation rateInformation = JsonUtil.fromJson(jsonObject.toString(), RateInformation.class);
                    CallBus.getInstance().post(CallEntity.BUS_PILLOW_HEART_RATE, rateInformation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (evt.equals(CallEntity.BUS_PILLOW_LIST_DATA + ":" + HttpApi.HEALTH_PILLOW_SERVER_GET_DATA_LIST)) {
            if (arg[0] != null) {
                try {
                    JSONObject jsonObject = new JSONObject((String) arg[0]);
                    PillowSleepInformation pillowSleepInformation = JsonUtil.fromJson(jsonObject.toString(), PillowSleepInformation.class);
                    CallBus.getInstance().post(CallEntity.BUS_PILLOW_LIST_DATA, pillowSleepInformation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (evt.equals(CallEntity.BUS_PILLOW_GET_AUTH + ":" + HttpApi.HEALTH_PILLOW_SERVER_GET_AUTH)) {
            if (arg[0] != null) {
                try {
                    JSONObject jsonObject = new JSONObject((String) arg[0]);
                    // Authorization replies are parsed into PillowAuth, which listeners on
                    // BUS_PILLOW_GET_AUTH receive as the single posted object.
                    PillowAuth auth = JsonUtil.fromJson(jsonObject.toString(), PillowAuth.class);
                    CallBus.getInstance().post(CallEntity.BUS_PILLOW_GET_AUTH, auth);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
