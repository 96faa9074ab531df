/*
 * Plain holder for the settings that the push service starts with. Values are set and read through
 * its setters and getters, with no checks or defaults, so every field stays null until it is set.
 * PushBootstrap fills each field from WKCommon, and Push sends the result as JSON.
 */
package com.elbebex.push;

/**
 * The app's settings that the push service runs with: appId, the three keys and the channel.
 */
public class PushOption {
    private String appId;
    private String aeskey;
    private String aesiv;
    private String md5key;
    private String channel;
    /**
     * PushBootstrap sets this to the same value as channel.
     */
    private String origChanId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAeskey() {
        return aeskey;
    }

    public void setAeskey(String aeskey) {
        this.aeskey = aeskey;
    }

    public String getAesiv() {
        return aesiv;
    }

    public void setAesiv(String aesiv) {
        this.aesiv = aesiv;
    }

    public String getMd5key() {
        return md5key;
    }

    public void setMd5key(String md5key) {
        this.md5key = md5key;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getOrigChanId() {
        return origChanId;
    }

    public void setOrigChanId(String origChanId) {
        this.origChanId = origChanId;
    }
}
