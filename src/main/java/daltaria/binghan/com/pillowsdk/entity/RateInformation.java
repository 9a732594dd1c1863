/*
 * The heart-rate reply; it holds one RateData, not a list.
 */
package daltaria.binghan.com.pillowsdk.entity;

/**
 * 心率请求的返回
 */
public class RateInformation extends BaseResponse {
    private RateData data;

    public RateData getData() {
        return data;
    }
}
