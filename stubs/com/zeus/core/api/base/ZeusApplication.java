// Stand-in for the Zeus SDK's Application: a plain Application.
package com.zeus.core.api.base;

import android.app.Application;

public class ZeusApplication extends Application {
}
