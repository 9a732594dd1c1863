/*
 * Holds one sleep record as plain string properties. It has no behaviour beyond getters, setters
 * and a debug string. Every value, including durations, counts, heart rates and flags, is kept as
 * text exactly as given. Nothing is parsed, validated or derived, so sleepEfficiency is not
 * recomputed when sleepTime or bedTime change. Objects are built either through the full
 * constructor or through the empty constructor followed by setters.
 */
package daltaria.binghan.com.pillowsdk.entity;

/**
 * 睡眠记录数据模型
 * <p>
 * 请注意：没有该模型中的属性（字段），请确保不要乱添加
 */
public class PillowSleepData {

    // 用户Id
    private String userId;
    // 睡眠记录的唯一Id
    private String periodId;
    // 睡眠记录所属日期，格式如20161007 公历
    private String date;
    // 睡眠记录生成时区
    private String utc;
    // 深睡时长(mins)
    private String deepTime;
    // 浅睡时长(mins)
    private String lightTime;
    // 快速眼动时长(mins)
    private String remTime;
    // 醒来时长(mins)
    private String wakeTime;
    // 睡眠时长(mins),不包括醒来的时长
    private String sleepTime;
    // 在床时长
    private String bedTime;
    // 睡眠开始时间(GMT)
    private String start;
    // 睡眠结束时间(GMT)
    private String end;
    // 入睡时间
    private String enterSleep;
    // 睡眠效率（睡眠时长/在床时长）
    private String sleepEfficiency;
    // 睡眠得分
    private String score;
    // 静息心率
    private String restHr;
    // 最大心率
    private String maxHr;
    // 平均心率
    private String avgHr;
    // 醒来次数
    private String awakeCount;
    // 翻身次数（使用tossCount）
    private String tossCount;
    // 是否达到睡眠目标（0否，1是）
    private String isGoalReaching;
    // 报表生成状态。0：未生成，1：已生成
    private String generate;
    // 创建时间 yyyyMMddHHmmss
    private String createTime;
    // 修改时间 yyyyMMddHHmmss
    private String modifyTime;
    // 计算得出的睡眠图
    private String sleepGraph;

    /**
     * Takes all twenty-five values in field declaration order, starting userId, periodId, date.
     * Because every parameter is a String, the compiler cannot catch two swapped arguments, so
     * keep the call sites in this exact order.
     */
    public PillowSleepData(String userId, String periodId, String date, String utc, String deepTime, String lightTime, String remTime, String wakeTime,
                             String sleepTime, String bedTime, String start, String end, String enterSleep,
                           String sleepEfficiency, String score, String restHr, String maxHr, String avgHr,
                           String awakeCount, String tossCount, String isGoalReaching, String generate,
                           String createTime, String modifyTime, String sleepGraph) {
        this.userId = userId;
        this.periodId = periodId;
        this.date = date;
        this.utc = utc;
        this.deepTime = deepTime;
        this.lightTime = lightTime;
        this.remTime = remTime;
        this.wakeTime = wakeTime;
        this.sleepTime = sleepTime;
        this.bedTime = bedTime;
        this.start = start;
        this.end = end;
        this.enterSleep = enterSleep;
        this.sleepEfficiency = sleepEfficiency;
        this.score = score;
        this.restHr = restHr;
        this.maxHr = maxHr;
        this.avgHr = avgHr;
        this.awakeCount = awakeCount;
        this.tossCount = tossCount;
        this.isGoalReaching = isGoalReaching;
        this.generate = generate;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.sleepGraph = sleepGraph;
    }

    /**
     * Leaves every field null, so each getter returns null until its setter has been called.
     */
    public PillowSleepData() {
        // 默认构造
    }

    /**
     * Returns the stored string as is. The format described on the field is not checked anywhere
     * in this class.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * utc is kept separately from start and end, and no conversion between zones happens here.
     */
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

    /**
     * sleepTime, bedTime and the per-stage durations are stored independently, and no sum or
     * consistency between them is enforced.
     */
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

    public String getEnterSleep() {
        return enterSleep;
    }

    public void setEnterSleep(String enterSleep) {
        this.enterSleep = enterSleep;
    }

    /**
     * Returns whatever efficiency string was set. It is not computed from sleepTime and bedTime,
     * so it can disagree with them.
     */
    public String getSleepEfficiency() {
        return sleepEfficiency;
    }

    public void setSleepEfficiency(String sleepEfficiency) {
        this.sleepEfficiency = sleepEfficiency;
    }

    /**
     * score, like the heart-rate fields below, is text, so callers must parse it before any
     * numeric comparison.
     */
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

    /**
     * Returns a string flag rather than a boolean, so compare it with equals, for example
     * "1".equals(getIsGoalReaching()), not with ==.
     */
    public String getIsGoalReaching() {
        return isGoalReaching;
    }

    public void setIsGoalReaching(String isGoalReaching) {
        this.isGoalReaching = isGoalReaching;
    }

    /**
     * Also a string flag, with the same need to compare by equals.
     */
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
        this.modifyTime = modifyTime;
    }

    /**
     * sleepGraph is stored as a single opaque string, and this class applies no structure to it.
     */
    public String getSleepGraph() {
        return sleepGraph;
    }

    public void setSleepGraph(String sleepGraph) {
        this.sleepGraph = sleepGraph;
    }

    @Override
    public String toString() {
        // Lists periodId before userId, the reverse of the constructor order, and then the rest in
        // field order. Unset fields print as 'null' through string concatenation, so a default
        // instance shows periodId='null'.
        return "PillowSleepData{" +
                "periodId='" + periodId + '\'' +
                ", userId='" + userId + '\'' +
                ", date='" + date + '\'' +
                ", utc='" + utc + '\'' +
                ", deepTime='" + deepTime + '\'' +
                ", lightTime='" + lightTime + '\'' +
                ", remTime='" + remTime + '\'' +
                ", wakeTime='" + wakeTime + '\'' +
                ", sleepTime='" + sleepTime + '\'' +
                ", bedTime='" + bedTime + '\'' +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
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
                ", sleepGraph='" + sleepGraph + '\'' +
                '}';
    }
}
