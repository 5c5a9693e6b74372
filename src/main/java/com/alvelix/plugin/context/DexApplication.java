/*
 * Application subclass that downloads files on a shared pool of five worker threads and publishes
 * itself through the static instance once onCreate runs. addDownLoad records each item in a
 * pending list. A pool task then streams the URL into a private app file, reports the outcome to
 * the item's listener and removes the item. A URL can therefore be queued again only after its
 * earlier download has finished. onCreate also notifies AccountMgr, and onTerminate shuts the pool
 * down.
 */
package com.alvelix.plugin.context;

import com.alvelix.plugin.customize.account.AccountMgr;
import com.alvelix.plugin.item.DownLoadItem;
import com.alvelix.plugin.utility.DebugUtils;
import com.zeus.core.api.base.ZeusApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DexApplication extends ZeusApplication {
    public static DexApplication instance = null;
    /**
     * Downloads and any other submit caller share these threads, so at most five tasks run at once
     * and the rest wait in the queue.
     */
    private ExecutorService executors = Executors.newFixedThreadPool(5);
    private List<DownLoadItem> downLoadItems = new ArrayList<>();

    /**
     * Downloads item.url into the app's private files as item.filename in the background. A URL
     * already pending, compared ignoring case, is dropped and its listener is never called. The
     * pending list is guarded by this object, as workers remove finished items from it.
     */
    public synchronized void addDownLoad(final DownLoadItem item) {
        for (DownLoadItem downLoadItem : downLoadItems) {
            if (item.url.equalsIgnoreCase(downLoadItem.url)) {
                return;
            }
        }
        DebugUtils.getInstance().Log("TW_DEVELOP", "DownLoad Item:" + item.url);
        downLoadItems.add(item);
        submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpConn = null;
                boolean downloadSuccess = false;
                InputStream httpInputStream = null;
                FileOutputStream localOutputStream = null;
                try {
                    // Any exception from here on, such as a malformed URL or a 10-second timeout
                    // on connect or read, lands in the empty catch and leaves downloadSuccess
                    // false.
                    URL url = new URL(item.url);
                    httpConn = (HttpURLConnection)url.openConnection();
                    httpConn.setConnectTimeout(10 * 1000);
                    httpConn.setReadTimeout(10 * 1000);
                    httpConn.setUseCaches(false);
                    // Any other status, such as 404, skips the body and counts as failure.
                    if (httpConn.getResponseCode() == 200) {
                        int contentLen = httpConn.getContentLength();
                        httpInputStream = httpConn.getInputStream();
                        byte b[] = new byte[4 * 1024];
                        int totalReadLen = 0;
                        int len = 0;
                        // MODE_PRIVATE replaces any earlier file of the same name.
                        localOutputStream = openFileOutput(item.filename, MODE_PRIVATE);
                        while ((len = httpInputStream.read(b)) != -1) {
                            localOutputStream.write(b, 0, len);
                            totalReadLen += len;
                        }
                        // A 10,000-byte body read as 4,096 + 4,096 + 1,808 bytes totals 10,000 and
                        // passes. When the length header is absent, getContentLength gives -1,
                        // which no count matches, so the file is deleted.
                        if (contentLen == totalReadLen) {
                            downloadSuccess = true;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Remove an incomplete download from the app's files directory
                    if (!downloadSuccess) {
                        File ff = getFileStreamPath(item.filename);
                        if (ff.exists()) {
                            ff.delete();
                        }
                    }
                    if(localOutputStream != null){
                        try {
                            localOutputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (httpInputStream!=null) {
                        try {
                            httpInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (null != httpConn) {
                        httpConn.disconnect();
                    }
                }
                // item.listener must be non-null. The callback runs on the pool thread after the
                // streams close but before the item leaves the pending list, so re-adding the same
                // URL from inside onFinished is dropped.
                item.listener.onFinished(downloadSuccess);
                // Uses the same monitor as the synchronized addDownLoad, so removal cannot
                // interleave with a duplicate scan.
                synchronized (DexApplication.this) {
                    downLoadItems.remove(item);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AccountMgr.getInstance().onApploctionCreated();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            // shutdown lets queued downloads finish, but later submit calls throw
            // RejectedExecutionException.
            executors.shutdown();
        } catch (Exception ex) {
        }
    }

    public void submit(Runnable run) {
        executors.execute(run);
    }
}
