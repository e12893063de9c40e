package com.cx.albumxpressnewlib;

import android.content.Context;

/** One album file waiting in the download queue. */
public class DownloadQueue {
    public String albumName;
    public String downloaded;
    public String uploaded;
    public String fileName;
    public String fileSizeBytes;
    public String basePath;
    public String completeFileSdCardPath;
    public String localFileBasePath;
    public Context ctx;
}
