/*
 * Defines the string ids used as CallBus keys, pairing each plain pillow event id with a matching
 * response id for its server endpoint.
 */
package daltaria.binghan.com.pillowsdk.callbus;

/**
 * Describ:总线实例数据类
 */

public class CallEntity {
    /**
     * 传输文件---------------------------------------------------------------------------------------------------
     */

    //文件上传 id|文件上传的结果
    public static final String BUS_HTTP_UPLOAD_FILE = "callbus_http_upload_file";



    public static final String BUS_PILLOW_SLEEP_DETAIL = "bus_pillow_sleep_detail";
    public static final String BUS_PILLOW_HEART_RATE = "bus_pillow_heart_rate";
    public static final String BUS_PILLOW_LIST_DATA = "bus_pillow_list_data";
    public static final String BUS_PILLOW_GET_AUTH = "bus_pillow_get_auth";
    public static final String BUS_PILLOW_BIND_SUCCESSFULLY= "bus_pillow_bind_success";

    /**
     * Each response id is its base id followed by a colon and the endpoint address, so a listener
     * registered on the base id is not called for posts made on the response id; the two are
     * separate keys on the bus.
     */
    public static final String BUS_PILLOW_SLEEP_DETAIL_RESPONSE = BUS_PILLOW_SLEEP_DETAIL  + ":https://api.vendor.example/v2/pillowSdk/getSleepDetail";
    public static final String BUS_PILLOW_HEART_RATE_RESPONSE = BUS_PILLOW_HEART_RATE  + ":https://api.vendor.example/v2/pillowSdk/getHearRate";
    public static final String BUS_PILLOW_LIST_DATA_RESPONSE = BUS_PILLOW_LIST_DATA  + ":https://api.vendor.example/v2/pillowSdk/getPillowDataList";
    public static final String BUS_PILLOW_GET_AUTH_RESPONSE = BUS_PILLOW_GET_AUTH  + ":https://api.vendor.example/v2/pillowSdk/authorize";

    /**
     * Unlike the other response ids, this one ends with an empty user-id query parameter.
     */
    public static final String BUS_HTTP_UPLOAD_FILE_RESPONSE = BUS_HTTP_UPLOAD_FILE  + ":https://api.vendor.example/v2/pillowSdk/uploadPillowData" +"?userid=";




}
