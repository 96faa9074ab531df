package com.elbebex.push;

/**
 * PushOption plus the device id (DHID) and user id (UHID).
 */
public class WkPushOption extends PushOption {
    private String DHID;
    private String UHID;

    public WkPushOption() {
    }

    public String getDHID() {
        return DHID;
    }

    public void setDHID(String DHID) {
        this.DHID = DHID;
    }

    public String getUHID() {
        return UHID;
    }

    public void setUHID(String UHID) {
        this.UHID = UHID;
    }
}
