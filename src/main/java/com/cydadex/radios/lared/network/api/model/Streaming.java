/*
 * A stream description: its type, URL, a URL for pre-roll on live play, a phone number and a
 * message text, each read and written through a plain getter and setter and null until set.
 * Implementing Serializable lets the whole object be put in Intent extras or a Bundle with Java
 * serialization. Any field added later must also be serializable, or writing the object fails.
 */
package com.cydadex.radios.lared.network.api.model;

import java.io.Serializable;

public class Streaming implements Serializable {

    private String type;
    private String url;
    private String preRollLiveUrl;
    private String phoneNumber;
    private String messageText;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPreRollLiveUrl() {
        return preRollLiveUrl;
    }

    public void setPreRollLiveUrl(String preRollLiveUrl) {
        this.preRollLiveUrl = preRollLiveUrl;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }
}
