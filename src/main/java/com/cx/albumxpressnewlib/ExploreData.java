/*
 * Holds one Explore album entry as five public strings, set once by the constructor; being
 * Serializable lets ExploreDetailActivity receive it whole as the "explore_data" intent extra.
 */
package com.cx.albumxpressnewlib;

import java.io.Serializable;

/** One entry of the Explore list (assets Data/Explore.json). */
public class ExploreData implements Serializable {
    public String mAlbumId;
    public String mAlbumType;
    public String mAlbumName;
    public String mBasePath;
    public String mFileName;

    public ExploreData(String theAlbumId, String theAlbumType, String theAlbumName, String theBasePath, String theFileName) {
        mAlbumId = theAlbumId;
        mAlbumType = theAlbumType;
        mAlbumName = theAlbumName;
        mBasePath = theBasePath;
        mFileName = theFileName;
    }
}
