/*
 * A heart-rate record, read from RateInformation replies and returned by queryHeartRateByDuration.
 * rr holds text, not numbers: in the server test its first entry starts with a bracketed list.
 * data has a setter but no getter.
 */
package daltaria.binghan.com.pillowsdk.entity;

import java.util.List;

/**
 * 心率记录数据模型，字段与心跳表一致
 */
public class RateData {
    private String data;
    private String periodId;
    private String start;
    private String end;
    private List<String> rr;

    public void setData(String data) {
        this.data = data;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public List<String> getRr() {
        return rr;
    }

    public void setRr(List<String> rr) {
        this.rr = rr;
    }
}
