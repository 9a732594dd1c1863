/*
 * The authorization reply; data stays null when the JSON has no data field.
 */
package daltaria.binghan.com.pillowsdk.entity;

/**
 * 授权的返回，data 为 token
 */
public class PillowAuth extends BaseResponse {
    private String data;

    public String getData() {
        return data;
    }
}
