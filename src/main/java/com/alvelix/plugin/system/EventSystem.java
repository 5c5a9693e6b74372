/*
 * A process-wide singleton that sends integer-tagged messages to every added EventListener and
 * delivers online config values to callbacks keyed by param name. If a requested param is not
 * blank by ParseUtils, its callback runs at once on the caller's thread. Otherwise the listener is
 * stored and one background thread polls for pollingKey. When that key yields a non-empty value,
 * onFetchSuccess gives each stored listener the value for its own key on the polling thread, then
 * clears the map and thread slot.
 */
package com.alvelix.plugin.system;

import android.text.TextUtils;

import com.alvelix.plugin.customize.fineAds.FineAdsMgr;
import com.alvelix.plugin.utility.DebugUtils;
import com.alvelix.plugin.utility.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventSystem {
    private static EventSystem instance = null;

    /**
     * Creates the single instance lazily on first call.
     */
    public static EventSystem getInstance() {
        if (instance == null) {
            instance = new EventSystem();
        }
        return instance;
    }

    private String pollingKey = "";
    private Thread _onlineThread = null;
    private List<EventListener> _arr_listener = new ArrayList<EventListener>();
    /**
     * Holds one listener per key, so registering a key again while polling replaces the earlier
     * listener.
     */
    private Map<String, EventOnlineParamsListener> _dic_onlineListener = new HashMap<String, EventOnlineParamsListener>();

    /**
     * interface
     */
    public interface EventListener {
        public void onReceiveEvent(int msgId, String message);
    }

    public interface EventOnlineParamsListener {
        public void onFetchConfig(String str);
    }

    /**
     * public
     */
    public void addEventListener(EventListener listener) {
        _arr_listener.add(listener);
    }

    /**
     * Calls listeners in the order they were added, on the caller's thread.
     */
    public void onReceiveEvent(int msgId, String command) {
        for (EventListener listener : _arr_listener) {
            listener.onReceiveEvent(msgId, command);
        }
    }

    public synchronized void registerOnlineParamsListener(String key, EventOnlineParamsListener listener) {
        String value = FineAdsMgr.getInstance().getOnlineParam(key);
        if(ParseUtils.isBlankString(value)){
            pollingKey = key;
            _dic_onlineListener.put(key,listener);
            // Only one poller runs at a time. Later blank registrations just join the map and
            // retarget pollingKey.
            if(_onlineThread == null){
                // Poll once a second until the online param for the last registered key is available
                _onlineThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String str = "";
                        while (TextUtils.isEmpty(str)){
                            try{
                                Thread.sleep(1000);
                                // Reads pollingKey on every pass, so a registration made mid-wait
                                // changes which key ends the loop.
                                str = FineAdsMgr.getInstance().getOnlineParam(pollingKey);
                                DebugUtils.getInstance().Log("TW_DEVELOP","EventSystem: OnlineParams threadCheck");
                            }catch (Exception e){}
                        }
                        onFetchSuccess();
                    }
                });
                _onlineThread.start();
            }
        }
        else{
            listener.onFetchConfig(value);
        }

    }
    private synchronized void onFetchSuccess(){
        for(String key : _dic_onlineListener.keySet()){
            EventOnlineParamsListener listener =  _dic_onlineListener.get(key);
            listener.onFetchConfig(FineAdsMgr.getInstance().getOnlineParam(key));
        }
        // Clearing these under the same lock as registration lets the next blank registration
        // start a fresh poller.
        _dic_onlineListener.clear();
        _onlineThread = null;
    }
}
