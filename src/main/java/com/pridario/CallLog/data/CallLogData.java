package com.pridario.CallLog.data;

/**
 * One call of the call log. Gson stores lists of it as JSON, so the field names are the JSON keys.
 * date is the call time in epoch millis, duration the length in seconds as read from the provider,
 * type a CallLog.Calls type and uri the caller's contact URI, or null when the number is no
 * contact.
 */
public class CallLogData {

    private String name;
    private String number;
    private long date;
    private String duration;
    private int type;
    private String uri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
