/*
 * The base of each reply type here; Gson fills code from the JSON.
 */
package daltaria.binghan.com.pillowsdk.entity;

/**
 * 服务器返回的公共部分，code 为 1 表示成功
 */
public class BaseResponse {
    private int code;

    public int getCode() {
        return code;
    }
}
