// Stand-in for the Zeus SDK's remote config: an online parameter is the Java system property
// "zeus.config.<key>", or "" when it is unset.
package com.zeus.config.api;

public class ZeusRemoteConfig {
    private static final ZeusRemoteConfig instance = new ZeusRemoteConfig();

    public static ZeusRemoteConfig getInstance() {
        return instance;
    }

    public String getString(String key) {
        return System.getProperty("zeus.config." + key, "");
    }
}
