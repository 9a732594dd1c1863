/*
 * The request body naming a user and the periodIds to fetch. Its fields are set once in the
 * constructor and have no getters.
 */
package daltaria.binghan.com.pillowsdk.entity;

import java.util.List;

/**
 * 获取睡眠数据列表的请求体，token 在这里以 auth 发送
 */
public class ListDataJson {
    private String userId;
    private String auth;
    private List<String> periodIds;

    public ListDataJson(String userId, String token, List<String> periodIds) {
        this.userId = userId;
        this.auth = token;
        this.periodIds = periodIds;
    }
}
