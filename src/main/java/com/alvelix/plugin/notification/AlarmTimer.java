/*
 * Schedules and cancels broadcast alarms through the system AlarmManager, each one identified by
 * an intent action string. The repeating and cancel methods build the same intent, carrying only
 * the action, with request code 0, so cancelling with an action matches the PendingIntent that an
 * earlier schedule with that action registered. It also holds a fixed list of notification texts
 * and two action constants.
 */
package com.alvelix.plugin.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class AlarmTimer {

    public static final String[] nofitArr  = {
            "New challenges are waiting for you!",
            "\ud83d\ude2a\ud83d\ude16\ud83d\ude2a? \ud83d\ude0e\ud83e\udd29\ud83e\udd23in game!",
            "Awesome puzzles for FREE, challenge it NOW！",
            "Limited offer comes\ud83e\udd11\ud83e\udd11\ud83e\udd11",
            "Dare to take new challenges from your friends\ud83d\ude24\ud83d\ude24\ud83d\ude24",
            "\ud83d\ude31\ud83d\ude31\ud83d\ude31 Your friend is stuck \ud83c\udd98\ud83c\udd98\ud83c\udd98 Try to help her NOW!"
    };

    public static final String TIMER_ACTION = "com.alvelix.stacks.TIMER_ACTION";
    public static final String TIMER_ACTION_REPEATING = "com.alvelix.stacks.TIMER_ACTION_REPEATING";
    public static void setAlarmTimer(Context context, long inTime, String action,int NotificationID, Date DateOver) {
    }

    public static void setRepeatingAlarmTimer(Context context, long inTime,
                                              long repeatTime, String action, int NotificationID)
    {
        Intent i =new Intent();
        i.setAction(action);
        // Request code 0 plus an action-only intent is what makes this PendingIntent equal to the
        // one cancelAlarmTimer builds for the same action.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(NotificationID, inTime, repeatTime,
                sender);
    }

    public static void cancelAlarmTimer(Context context, String action)
    {
        Intent i = new Intent();
        i.setAction(action);
        // The intent must match the scheduling one exactly, by action and request code 0;
        // AlarmManager.cancel then drops every alarm registered with an equal PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
}
