/*
 * Broadcast receiver whose onReceive ignores each intent it is given, so deliveries have no
 * effect.
 */
package com.alvelix.plugin.customize.deepLink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeepLinkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
