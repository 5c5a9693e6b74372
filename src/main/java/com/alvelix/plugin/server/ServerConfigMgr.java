/*
 * Keeps server-provided configuration texts keyed by name. init registers for the
 * "__SERVER_CONFIG_LIST" online parameter, and each fetch maps the listed keys to URLs. Each URL's
 * file is reused from the app files directory or downloaded first, then read in a task passed to
 * DexApplication.submit and stored. Until that finishes a key maps to "", which getData and
 * getParam return, as they do for unknown keys.
 */
package com.alvelix.plugin.server;

import android.text.TextUtils;

import com.alvelix.plugin.context.DexApplication;
import com.alvelix.plugin.item.DownLoadItem;
import com.alvelix.plugin.listener.DownLoadListener;
import com.alvelix.plugin.system.EventSystem;
import com.alvelix.plugin.utility.DebugUtils;
import com.alvelix.plugin.utility.ParseUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerConfigMgr {
    private static ServerConfigMgr instance = null;

    public static ServerConfigMgr getInstance() {
        if (instance == null) {
            instance = new ServerConfigMgr();
        }
        return instance;
    }

    private Map<String, String> _mapDic;

    public ServerConfigMgr() {
        // Synchronized because stored texts are written from the submitted tasks while other calls
        // read them.
        _mapDic = Collections.synchronizedMap(new HashMap<String, String>());
    }

    private void parseConfig(String strInfo, String[] keys) {
        if (TextUtils.isEmpty(strInfo)) {
            return;
        }
        Map<String, String> map = ParseUtils.parseParams(strInfo);
        for (String key : keys) {
            if (map.containsKey(key)) {
                // The placeholder keeps the key known, so it reads as "" instead of an older text
                // until the new file is parsed. Keys absent from the fetched params keep what they
                // had.
                _mapDic.put(key, "");
                checkFileExist(key, map.get(key));
            }
        }
    }

    private void checkFileExist(final String key, String url) {
        // 检查文件是否存在，存在直接解析
        final String fileName = url.hashCode() + "";
        if (!(new File(DexApplication.instance.getFilesDir(), fileName).exists())) {
            // ----------------- 没有下载
            DexApplication.instance.addDownLoad(new DownLoadItem(fileName, url, new DownLoadListener() {
                @Override
                public void onFinished(boolean success) {
                    // A failed download leaves the "" placeholder.
                    if (success) {
                        parseFile(fileName, key);
                    }
                }
            }));
        } else {
            // ----------------- 已经下载了
            parseFile(fileName, key);
        }
    }

    private void parseFile(final String fileName, final String key) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        if (!(new File(DexApplication.instance.getFilesDir(), fileName).exists())) {
            return;
        }
        DexApplication.instance.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String strInfo = ParseUtils.getJsonString(fileName);
                    _mapDic.put(key, strInfo);
                    DebugUtils.getInstance().Log("TW_DEVELOP", "ParseFile: " + key);
                } catch (Exception ex) {
                    // A read failure is ignored and the placeholder remains.
                    ;
                }
            }
        });
    }

    public String getData(String key) {
        if (_mapDic.containsKey(key)) {
            return _mapDic.get(key);
        }
        return "";
    }

    public String getParam(String key, String param) {
        if (_mapDic.containsKey(key)) {
            return ParseUtils.getParam(_mapDic.get(key), param);
        }
        return "";
    }

    public void init(final String serverConfigList) {
        if (TextUtils.isEmpty(serverConfigList)) {
            return;
        }
        EventSystem.getInstance().registerOnlineParamsListener("__SERVER_CONFIG_LIST", new EventSystem.EventOnlineParamsListener() {
            @Override
            public void onFetchConfig(String params) {
                // The key list is split on commas on each fetch, so "a,b" asks for keys a and b;
                // an empty list registers no listener at all.
                parseConfig(params, serverConfigList.split(","));
            }
        });
    }
}
