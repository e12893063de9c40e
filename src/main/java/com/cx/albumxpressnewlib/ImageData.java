package com.cx.albumxpressnewlib;

/** An album image and whether it is chosen for the PDF. */
public class ImageData {
    public String mImagePath;
    public boolean mIsSelected;

    public ImageData(String theImagePath, boolean theIsSelected) {
        mImagePath = theImagePath;
        mIsSelected = theIsSelected;
    }
}
