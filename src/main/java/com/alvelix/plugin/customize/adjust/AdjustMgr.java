/*
 * Provides one instance, created on first use, whose trackEvent accepts an event name and takes no
 * action.
 */
package com.alvelix.plugin.customize.adjust;

public class AdjustMgr {
    private static AdjustMgr instance = null;

    public static AdjustMgr getInstance() {
        if (null == instance) {
            instance = new AdjustMgr();
        }
        return instance;
    }

    public void trackEvent(String eventName) {
    }
}
