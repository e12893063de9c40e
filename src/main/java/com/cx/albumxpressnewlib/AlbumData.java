package com.cx.albumxpressnewlib;

import java.io.Serializable;

/** One album on disk as the album grid lists it. */
public class AlbumData implements Serializable {
    public String basePath = "";
    public String bookShelfUrl = "";
    public String albumPreview = "";
    public String completeFilePath = "";
    public String modifiedDate = "";
    public String accessCode = "";
    public String albumName = "";
    public String updateDate = "";
    public String catalogUrl = "";
    public String keyWords = "";
    public String status = "";
    private boolean mShowUpdateCatalog;

    /** Sets whether the server has a newer version of this album. */
    public void isSetShowUpdateCatalog(boolean theShowUpdateCatalog) {
        mShowUpdateCatalog = theShowUpdateCatalog;
    }

    /** Whether the server has a newer version of this album. */
    public boolean isGetShowUpdateCatalog() {
        return mShowUpdateCatalog;
    }
}
