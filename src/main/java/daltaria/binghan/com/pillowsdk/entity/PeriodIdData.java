/*
 * One element of UploadPillowData's data list; Gson fills periodId from it.
 */
package daltaria.binghan.com.pillowsdk.entity;

/**
 * 上传数据后服务器生成的睡眠记录Id
 */
public class PeriodIdData {
    private String periodId;

    public String getPeriodId() {
        return periodId;
    }
}
