/*
 * Uploads a pillow data file to the server and turns the reply into an UploadPillowData posted on
 * the CallBus. init must run once to build the singleton, whose constructor registers the upload
 * event key. uploadPillowData then sends the file, and CallEvent receives the raw reply for that
 * key, parses it and re-posts it under the bare BUS_HTTP_UPLOAD_FILE key.
 */
package daltaria.binghan.com.pillowsdk.model;

import android.app.Application;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import daltaria.binghan.com.pillowsdk.callbus.CallBus;
import daltaria.binghan.com.pillowsdk.callbus.CallEntity;
import daltaria.binghan.com.pillowsdk.callbus.CallEvent;
import daltaria.binghan.com.pillowsdk.entity.BaseResponse;
import daltaria.binghan.com.pillowsdk.entity.UploadPillowData;
import daltaria.binghan.com.pillowsdk.http.HttpApi;
import daltaria.binghan.com.pillowsdk.http.HttpClient;
import daltaria.binghan.com.pillowsdk.utils.JsonUtil;
import daltaria.binghan.com.pillowsdk.utils.PrfUtils;

/**
 * 文件上传模型
 */

public class FileModel implements CallEvent {
    private Application application;
    public static FileModel instance = null;

    public static FileModel init(Application application) {
        if (instance == null) {
            instance = new FileModel(application);
        }
        return instance;
    }

    public synchronized static FileModel getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Didn't finish the  init");
        } else {
            return instance;
        }
    }

    /**
     * A null application logs and returns before registration, yet init still stores and returns
     * this object.
     */
    private FileModel(Application application) {
        if (application == null) {
            Log.e("FileModel", "invalid parameter");
            return;
        }

        // The registered key is the bus constant, a colon and the upload URL ending in ?userid=
        // with no id; CallEvent compares against this exact string.
        String arrUpload[] = {
                CallEntity.BUS_HTTP_UPLOAD_FILE + ":" + HttpApi.HEALTH_PILLOW_SERVER_UPLOAD_PILLOW_DATA + "?userid=",
        };
        CallBus.getInstance().register(arrUpload, this);

        this.application = application;
    }

    /**
     * 发送文件进行上传
     */
    synchronized public void uploadPillowData(File file) {
        if (file == null) {
            Log.e("FileModel", "invalid parameter ");
            return;
        }

        // The userid query value is read from the stored preference KEY_PILLOW_MY_ADDR, while the
        // request is tagged only with the bus constant.
        String url = HttpApi.HEALTH_PILLOW_SERVER_UPLOAD_PILLOW_DATA + "?userid=" + PrfUtils.get(PrfUtils.KEY_PILLOW_MY_ADDR);
        HttpClient.postFile(CallEntity.BUS_HTTP_UPLOAD_FILE, url, file);
    }

    @Override
    public void CallEvent(String evt, BaseResponse resp, Object... arg) {

        if (evt.equals(CallEntity.BUS_HTTP_UPLOAD_FILE + ":" + HttpApi.HEALTH_PILLOW_SERVER_UPLOAD_PILLOW_DATA + "?userid=")) {
            if (arg[0] != null) {
                try {
                    // arg[0] must be a String holding a JSON object; other text throws
                    // JSONException, which is only printed, and nothing is posted.
                    JSONObject jsonObject = new JSONObject((String) arg[0]);
                    UploadPillowData uploadPillowData = JsonUtil.fromJson(jsonObject.toString(), UploadPillowData.class);
                    CallBus.getInstance().post(CallEntity.BUS_HTTP_UPLOAD_FILE, uploadPillowData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
