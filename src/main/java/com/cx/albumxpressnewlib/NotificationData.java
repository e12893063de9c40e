package com.cx.albumxpressnewlib;

import java.io.Serializable;

/** One stored notification; mBasePath is the album's cover path, or "" when the album is not on disk. */
public class NotificationData implements Serializable {
    public String mAlbumKey;
    public String mTitle;
    public String mMessage;
    public String mDate;
    public String mAlertTime;
    public String mBasePath;

    public NotificationData(String theAlbumKey, String theTitle, String theMessage, String theDate, String theAlertTime, String theBasePath) {
        mAlbumKey = theAlbumKey;
        mTitle = theTitle;
        mMessage = theMessage;
        mDate = theDate;
        mAlertTime = theAlertTime;
        mBasePath = theBasePath;
    }
}
