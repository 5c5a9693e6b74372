package com.alvelix.plugin.listener;

/**
 * Told once a download has ended, whether its file was written whole.
 */
public interface DownLoadListener {
    void onFinished(boolean success);
}
