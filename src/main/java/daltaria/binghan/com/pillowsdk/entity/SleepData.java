/*
 * Holds the date, start, end and sleepGraph values of one sleep record as plain strings, with
 * getters, setters and a readable toString; it does no parsing or checking of those values.
 */
package daltaria.binghan.com.pillowsdk.entity;

public class SleepData {
    private String date ;
    private String start ;
    private String end ;
    private String sleepGraph ;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    public String getSleepGraph() {
        return sleepGraph;
    }

    public void setSleepGraph(String sleepGraph) {
        this.sleepGraph = sleepGraph;
    }

    @Override
    public String toString() {
        // Wraps each field in single quotes; a field never set prints as null.
        return "SleepData{" +
                "date='" + date + '\'' +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                ", sleepGraph='" + sleepGraph + '\'' +
                '}';
    }
}
