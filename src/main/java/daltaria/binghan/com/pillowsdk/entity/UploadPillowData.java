/*
 * The upload reply; data lists PeriodIdData entries, and getData reads them.
 */
package daltaria.binghan.com.pillowsdk.entity;

import java.util.List;

/**
 * 上传枕头数据的返回
 */
public class UploadPillowData extends BaseResponse {
    private List<PeriodIdData> data;

    public List<PeriodIdData> getData() {
        return data;
    }
}
