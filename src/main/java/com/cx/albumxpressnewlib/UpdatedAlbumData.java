package com.cx.albumxpressnewlib;

/** The server's current state of one album, as the update service returns it. */
public class UpdatedAlbumData {
    public String mAccessCode;
    public String mUpdateDate;
    public String mStatus;
    public String mAlbumUrl;
}
