/*
 * Holds one sleep-statistics record as a mutable bean of twenty-one String fields, each read and
 * written only through its own getter and setter, with toString joining them all into one line of
 * text. Nothing here checks, converts or derives a value, so every field is null until its setter
 * runs and keeps whatever text it was last given.
 */
package daltaria.binghan.com.pillowsdk.entity;

public class StatisticSleepData {
    /**
     * Every field is a String, including those whose names suggest times, counts, rates or flags,
     * so callers that need numbers or booleans must parse them and handle null, empty or
     * non-numeric text themselves.
     */
    private String userId;
    private String periodId;
    private String utc;
    /**
     * The stage durations are stored independently of each other and of sleepTime and bedTime;
     * nothing here keeps them consistent.
     */
    private String deepTime;
    private String lightTime;
    private String remTime;
    private String wakeTime;
    private String sleepTime;
    private String bedTime;
    private String enterSleep;
    private String sleepEfficiency;
    private String score;
    /**
     * The three heart-rate values are kept as separate texts, and no ordering between them is
     * checked here.
     */
    private String restHr;
    private String maxHr;
    private String avgHr;
    private String awakeCount;
    private String tossCount;
    /**
     * This is a String rather than a boolean, so its accessors are getIsGoalReaching and
     * setIsGoalReaching, and its value is whatever text the setter received.
     */
    private String isGoalReaching;
    private String generate;
    /**
     * Both timestamps are plain text set from outside; neither is filled in or updated when other
     * fields change.
     */
    private String createTime;
    private String modifyTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getUtc() {
        return utc;
    }

    public void setUtc(String utc) {
        this.utc = utc;
    }

    public String getDeepTime() {
        return deepTime;
    }

    public void setDeepTime(String deepTime) {
        this.deepTime = deepTime;
    }

    public String getLightTime() {
        return lightTime;
    }

    public void setLightTime(String lightTime) {
        this.lightTime = lightTime;
    }

    public String getRemTime() {
        return remTime;
    }

    public void setRemTime(String remTime) {
        this.remTime = remTime;
    }

    public String getWakeTime() {
        return wakeTime;
    }

    public void setWakeTime(String wakeTime) {
        this.wakeTime = wakeTime;
    }

    public String getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(String sleepTime) {
        this.sleepTime = sleepTime;
    }

    public String getBedTime() {
        return bedTime;
    }

    public void setBedTime(String bedTime) {
        this.bedTime = bedTime;
    }

    public String getEnterSleep() {
        return enterSleep;
    }

    public void setEnterSleep(String enterSleep) {
        this.enterSleep = enterSleep;
    }

    public String getSleepEfficiency() {
        return sleepEfficiency;
    }

    public void setSleepEfficiency(String sleepEfficiency) {
        this.sleepEfficiency = sleepEfficiency;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getRestHr() {
        return restHr;
    }

    public void setRestHr(String restHr) {
        this.restHr = restHr;
    }

    public String getMaxHr() {
        return maxHr;
    }

    public void setMaxHr(String maxHr) {
        this.maxHr = maxHr;
    }

    public String getAvgHr() {
        return avgHr;
    }

    public void setAvgHr(String avgHr) {
        this.avgHr = avgHr;
    }

    public String getAwakeCount() {
        return awakeCount;
    }

    public void setAwakeCount(String awakeCount) {
        this.awakeCount = awakeCount;
    }

    public String getTossCount() {
        return tossCount;
    }

    public void setTossCount(String tossCount) {
        this.tossCount = tossCount;
    }

    public String getIsGoalReaching() {
        return isGoalReaching;
    }

    public void setIsGoalReaching(String isGoalReaching) {
        this.isGoalReaching = isGoalReaching;
    }

    public String getGenerate() {
        return generate;
    }

    public void setGenerate(String generate) {
        this.generate = generate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        // Like every setter here, this stores the argument as given, so null or empty text is
        // accepted and later shows up in toString.
        this.modifyTime = modifyTime;
    }

    @Override
    public String toString() {
        // Quotes each value in declaration order; a null field prints as 'null', which reads the
        // same as a field holding the text null, e.g. an unset score gives score='null'.
        return "StatisticSleepData{" +
                "userId='" + userId + '\'' +
                ", periodId='" + periodId + '\'' +
                ", utc='" + utc + '\'' +
                ", deepTime='" + deepTime + '\'' +
                ", lightTime='" + lightTime + '\'' +
                ", remTime='" + remTime + '\'' +
                ", wakeTime='" + wakeTime + '\'' +
                ", sleepTime='" + sleepTime + '\'' +
                ", bedTime='" + bedTime + '\'' +
                ", enterSleep='" + enterSleep + '\'' +
                ", sleepEfficiency='" + sleepEfficiency + '\'' +
                ", score='" + score + '\'' +
                ", restHr='" + restHr + '\'' +
                ", maxHr='" + maxHr + '\'' +
                ", avgHr='" + avgHr + '\'' +
                ", awakeCount='" + awakeCount + '\'' +
                ", tossCount='" + tossCount + '\'' +
                ", isGoalReaching='" + isGoalReaching + '\'' +
                ", generate='" + generate + '\'' +
                ", createTime='" + createTime + '\'' +
                ", modifyTime='" + modifyTime + '\'' +
                '}';
    }
}
