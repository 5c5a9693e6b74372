package com.alvelix.plugin.item;

import com.alvelix.plugin.listener.DownLoadListener;

/**
 * One download for DexApplication.addDownLoad: url is saved as filename in the app's files.
 */
public class DownLoadItem {
    public String filename;
    public String url;
    public DownLoadListener listener;

    public DownLoadItem(String filename, String url, DownLoadListener listener) {
        this.filename = filename;
        this.url = url;
        this.listener = listener;
    }
}
