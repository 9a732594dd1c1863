package daltaria.binghan.com.pillowsdk.http;

/**
 * API HOST http IP
 * if you want get the http API,Please add into it
 */
public class HttpApi {

    private static final String TAG = "HttpApi";

    //YOUR HEALTH SERVER URL API , &&&& GENERAL API DOMAN NAME
    public static final String API_HOST_NAME = "api.vendor.example";
    /**
     * Ends with "/", so each endpoint below appends its path without a leading slash. All the
     * endpoint constants are built from it when the class loads, so changing the host or base path
     * moves every endpoint. The system property pillowsdk.server.url, read at that moment, replaces it.
     */
    private static final String HEALTH_PILLOW_SERVER_BASE_URL = System.getProperty("pillowsdk.server.url", "https://" + API_HOST_NAME + "/glass-v2/");

    //上传枕头数据
    public static final String HEALTH_PILLOW_SERVER_UPLOAD_PILLOW_DATA = HEALTH_PILLOW_SERVER_BASE_URL + "pillowSdk/uploadPillowData";
    //获取心率
    public static final String HEALTH_PILLOW_SERVER_GET_HEAR_RATE = HEALTH_PILLOW_SERVER_BASE_URL + "pillowSdk/getHearRate";

    //获取数据
    public static final String HEALTH_PILLOW_SERVER_GET_DATA_LIST = HEALTH_PILLOW_SERVER_BASE_URL + "pillowSdk/getPillowDataList";

    //获取数据
    public static final String HEALTH_PILLOW_SERVER_GET_SLEEP_DETAIL = HEALTH_PILLOW_SERVER_BASE_URL + "pillowSdk/getSleepDetail";
    //获取授权
    public static final String HEALTH_PILLOW_SERVER_GET_AUTH = HEALTH_PILLOW_SERVER_BASE_URL + "pillowSdk/authorize";


}
