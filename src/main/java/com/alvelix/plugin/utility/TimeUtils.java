/*
 * Keeps a server-based clock in SharedPreferences through UserData, and derives calendar values
 * from it. getNetworkTime returns the stored network seconds advanced by the device uptime elapsed
 * since they were fetched. When nothing is stored, it asks FineAdsMgr for the time asynchronously
 * and returns "" for now. The callback stores the fetched seconds and the uptime, works out the
 * offline duration and reports it through event 261. The date, day-distance and offline helpers
 * read this clock and fall back to the device clock while network time is pending; getHour,
 * getWeek and getTimeSp work from second timestamps passed in by the caller.
 */
package com.alvelix.plugin.utility;

import android.os.SystemClock;

import com.alvelix.plugin.PluginMgr;
import com.alvelix.plugin.customize.fineAds.FineAdsMgr;
import com.alvelix.plugin.system.EventSystem;
import com.alvelix.plugin.userData.UserData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeUtils {

    /**
     * SharedPreferences keys: uptime in milliseconds at the last fetch, local and network seconds
     * from that fetch, and the network second saved as the offline point.
     */
    private final String T_SYSTEM_UP_TIME = "T_SYSTEM_UP_TIME";
    private final String T_LOCAL_TIME = "T_LOCAL_TIME";
    private final String T_NETWORK_TIME = "T_NETWORK_TIME";
    private final String T_OFFLINE_TIME = "T_OFFLINE_TIME";

    /**
     * Created lazily by getInstance; all state lives in preferences, so any instance reads the
     * same values.
     */
    private static TimeUtils instance = null;
    public TimeUtils(){

    }

    public static TimeUtils getInstance() {
        if (instance == null) instance = new TimeUtils();
        return instance;
    }

    /**
     * Zeroing both stored times makes the next getNetworkTime call start a fresh fetch; the stored
     * uptime and offline point are kept.
     */
    public void OnCreate(){
        LogUtils.getInstance().Log_Time("网络时间初始化");
        UserData.getInstance().updateUserData().putLong(T_NETWORK_TIME, 0).apply();
        UserData.getInstance().updateUserData().putLong(T_LOCAL_TIME, 0).apply();
    }

    /**
     * Formats the network clock, or the device clock while network time is unavailable, as a
     * yyyyMMdd integer in the default time zone.
     */
    public int getCurrentDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String networkTime = getNetworkTime();
        Date date = new Date();
        if(!ParseUtils.isBlankString(networkTime)){
            long time = Long.parseLong(networkTime) * 1000L;
            date = new Date(time);
        }
        return  Integer.parseInt(sdf.format(date));
    }

    /**
     * Counts whole days from local midnight of the yyyyMMdd date to now, truncating seconds
     * divided by 86400: a date two days and ten hours back gives 2. A later date or any parse
     * failure gives 0.
     */
    public int getDistanceDay(int date){
        double distanceDay = 0;
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            GregorianCalendar calender1 = new GregorianCalendar();
            Date d1 = sdf.parse(date+"");
            calender1.setTime(d1);

            GregorianCalendar calender2 = new GregorianCalendar();
            String networkTime = getNetworkTime();
            Date d2 = new Date();
            if(!ParseUtils.isBlankString(networkTime)){
                long time = Long.parseLong(networkTime) * 1000L;
                d2 = new Date(time);
            }
            calender2.setTime(d2);

            long milliseconds = calender2.getTimeInMillis() - calender1.getTimeInMillis();
            long second = milliseconds / 1000;
            LogUtils.getInstance().Log_Promotion(" distance == " + second);
            distanceDay = ((int) second) / 86400 ;

        }catch (Exception e){

        }

        return distanceDay < 0 ? 0 : (int)distanceDay ;

    }

    /**
     * timestamp is in seconds; the hour is read in the default time zone.
     */
    public int getHour(long timestamp)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp * 1000L));
        // HOUR_OF_DAY is 0-23, so 15:00 gives 15.
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        return hours;
    }

    //考虑时区后的时间戳
    public String getLocalTimestamp(String utcTime)
    {
        // Parses yyyyMMddHHmmss as wall-clock time in the default zone and returns epoch
        // milliseconds as text; a parse failure keeps #DEFAULT#, the same string the fetch
        // callback checks for.
        String ret = "#DEFAULT#";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            ret = String.valueOf(sdf.parse(utcTime).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the current network time in seconds as text, or "" while none is stored; in that
     * case it starts an asynchronous fetch, and the value arrives only on a later call or through
     * event 261.
     */
    public String getNetworkTime(){
        Utility.isDebug(PluginMgr.getInstance());
        //取到保存的网络时间
        long saveNetworkTime = UserData.getInstance().getSharedPreferences().getLong(T_NETWORK_TIME, 0);

        //保存的网络时间为空，需要向服务器取
        if(saveNetworkTime == 0){

            FineAdsMgr.getInstance().getUTCTime(new FineAdsMgr.OnTimeListener() {
                @Override
                public void OnTime(String utcTimestamp, String localTimestamp) {
                    // On a failed fetch both times go back to 0, so the next call asks again.
                    if (utcTimestamp.equals("#DEFAULT#"))
                    {
                        UserData.getInstance().updateUserData().putLong(T_NETWORK_TIME, 0).apply();
                        UserData.getInstance().updateUserData().putLong(T_LOCAL_TIME, 0).apply();
                        return;
                    }

                    long networkTime = Long.parseLong(utcTimestamp);
                    long localTime = Long.parseLong(localTimestamp);
                    // Both stamps arrive in milliseconds and are stored as seconds.
                    long networkSeconds = networkTime / 1000;
                    long localSeconds = localTime / 1000;
                    UserData.getInstance().updateUserData().putLong(T_NETWORK_TIME, networkSeconds).apply();
                    UserData.getInstance().updateUserData().putLong(T_LOCAL_TIME, localSeconds).apply();

                    //当前系统运行毫秒数
                    long systemUpTime = SystemClock.elapsedRealtime();
                    // Uptime is saved alongside so later calls can advance the stored network time
                    // without another fetch.
                    UserData.getInstance().updateUserData().putLong(T_SYSTEM_UP_TIME, systemUpTime).apply();


                    //计算离线时间
                    long lastOfflineTime = UserData.getInstance().getSharedPreferences().getLong(T_OFFLINE_TIME, 0);
                    // -1 tells the listener no offline point was recorded; otherwise it is seconds
                    // since that point, e.g. saved 1000 and fetched 1600 gives 600.
                    long offlineTime = -1;
                    if (lastOfflineTime > 0) {
                        offlineTime = networkSeconds - lastOfflineTime;
                    }

                    //返回当前时间信息
                    JSONObject params = new JSONObject();
                    try {
                        params.put("utcTime", networkSeconds);
                        params.put("localTime", localSeconds);
                        params.put("offlineTime", offlineTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Event 261 carries utcTime, localTime and offlineTime as a JSON string.
                    EventSystem.getInstance().onReceiveEvent(261, params.toString());
                    LogUtils.getInstance().Log_Time("回调 UTC时间 = " + networkSeconds + ", 本地时间 = " + localSeconds + ", 离线时间 = " + offlineTime);
                }
            });
            LogUtils.getInstance().Log_Time("网络时间为null");
            return "";
        }

        //用保存后系统运行的时间推算当前网络时间
        long saveTime = UserData.getInstance().getSharedPreferences().getLong(T_SYSTEM_UP_TIME,0);
        long curTime = SystemClock.elapsedRealtime();

        // Elapsed realtime is unaffected by changes to the wall clock: stored 1000 s, uptime 5000
        // ms at fetch and 65000 ms now give 1060.
        long diff = saveNetworkTime + (curTime - saveTime) /1000L;

        return "" + diff;
    }



    //保存离线时间点
    public void setOfflineTime(){
        // Stores 0 when network time is not yet available, which later offline checks read as no
        // offline point; the call may also start a fetch.
        long offlineTime = 0;
        String nowNetworkTime = getNetworkTime();
        if(!nowNetworkTime.isEmpty()){
            offlineTime = Long.parseLong(nowNetworkTime);
        }
        UserData.getInstance().updateUserData().putLong(T_OFFLINE_TIME, offlineTime).apply();
    }

    //返回离线时间
    public void getOfflineTime(){
        long offlineTime = UserData.getInstance().getSharedPreferences().getLong(T_OFFLINE_TIME, 0);
        String nowNetworkTime = getNetworkTime();
        // Nothing is sent when no offline point is stored or network time is still pending.
        if(offlineTime > 0 && ParseUtils.isBlankString(nowNetworkTime) == false){
            long offlineStamp = Long.parseLong(nowNetworkTime) - offlineTime;
            LogUtils.getInstance().Log_Time("回调离线时间 = " + offlineStamp);
            EventSystem.getInstance().onReceiveEvent(260, "" + offlineStamp);
        }
    }

    //返回时间戳对应的星期
    public int getWeek(long timestamp)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp * 1000L));
        // DAY_OF_WEEK is Sunday = 1 through Saturday = 7 in every locale; the result is 1 = Monday
        // through 7 = Sunday.
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        // Subtracting one makes Monday 1; Sunday drops to 0 and wraps to 7.
        weekDay = weekDay - 1;
        if (weekDay == 0) {
            weekDay = 7;
        }
        return weekDay;
    }

    /**
     * 将当地时间转换为UTC时间戳
     */
    public String getUTCTimestamp(String localTime) {
        // Parses the text in the default zone, formats that instant as UTC wall-clock text and
        // re-parses it in the default zone, so the result is shifted by the zone offset: in a
        // UTC+8 zone, 12:00 local returns the epoch value of 04:00 local. A parse failure returns
        // #DEFAULT#.
        String ret = "#DEFAULT#";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date fromDate = sdf.parse(localTime);


            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTime = sdf2.format(fromDate);
            ret = String.valueOf(sdf.parse(utcTime).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    //获取离当前时间多少天的时间戳
    public long getTimeSp(long nowTime, int daySpace, int hour){

        // Takes now in seconds, moves daySpace days (negative moves back), snaps to hour:00:00.000
        // in the default zone and returns seconds.
        Date nowDate = new Date(nowTime * 1000L);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nowDate);

        // Hour 24 is taken as the midnight that starts the next day, e.g. daySpace 0 and hour 24
        // give tomorrow's 00:00.
        if(hour == 24){
            daySpace = daySpace + 1;
            hour = 0;
        }

        calendar.add(Calendar.DATE, daySpace);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime().getTime() / 1000;
    }

}
