/*
 * Listens to notifications posted by other apps and plays a configured sound when one comes from a
 * selected, enabled app during the current weekday's active window and its title or text contains
 * one of that app's keywords. Settings live in static fields: alarm type, snooze index, per-day
 * hours, selected apps and per-app on/off flags. onCreate loads them from default
 * SharedPreferences as Gson JSON, other components read and change them through the static
 * accessors, and the static update methods write them back. onNotificationPosted applies the
 * interruption-filter and time checks, handleNotification matches and ranks keywords,
 * prepareMediaPlayer starts playback, and handleMpReadySnooze blocks new alarms for the snooze
 * period. Playback ends on completion, on a maximum-duration timer, on dismissal of the triggering
 * notification, or in onDestroy.
 */
package com.zalbevan.alertify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NotificationListener extends NotificationListenerService {

    public static final String anything = "";
    /**
     * Sentinel marking snoozeDelay as not yet loaded; getMinutes also returns it for a negative
     * step count.
     */
    private static final int undefined = -1;
    /**
     * Multiplier from seconds to the milliseconds that Handler.postDelayed expects.
     */
    public static final int sec_to_milisec = 1000;

    /**
     * Seconds a non-looping sound may play before mpLoopStopTask stops it; maxLoopTime is the
     * limit for looping sounds.
     */
    private static final int maxNonLoopTime = 20;
    private static final int maxLoopTime = 120;

    /**
     * Sentinel for the two playback trackers meaning nothing is playing; it never equals a package
     * name or keyword, so the ranking and removal checks pass or skip as if idle.
     */
    private final String NONE = "#NONE#";
    /**
     * Used as both the preference key and its stored value; its presence means the stored day
     * hours are already in 20-minute steps.
     */
    private final String daysActive72Format = "daysActive_72_format";

    /**
     * Static because the static update methods can run before onCreate; each of them fetches the
     * default preferences from the given Context when this is still null.
     */
    private static SharedPreferences appSharedPrefs;

    /**
     * Keys are Calendar.DAY_OF_WEEK values; onCreate rebuilds the map whenever it lacks exactly
     * seven entries.
     */
    private static Map<Integer, DayEntity> daysActive;     // 1-Sunday ... 7-Saturday
    /**
     * Index into selectable_delays, not a number of seconds.
     */
    private static int snoozeDelay = undefined;
    /**
     * Snooze lengths in seconds, one per selectable option, read from resources on every onCreate.
     */
    private static int[] selectable_delays;
    private static AlarmType alarmType;
    /**
     * Keyed by package name; LinkedHashMap keeps the apps in insertion order, including after a
     * reload from JSON.
     */
    private static Map<String, AppEntity> selected_apps = new LinkedHashMap<>();
    /**
     * Per-package enabled flags kept apart from AppEntity; isAppActive fills a missing entry from
     * the entity's own flag.
     */
    private static Map<String, Boolean> appActive;
    private static boolean premium = false;

    /**
     * Set once a NoClassDefFoundError reaches onNotificationPosted; from then on the time window
     * is no longer checked on that path.
     */
    private static boolean schedulingNotSupported = false;

    private MediaPlayer mp;
    /**
     * False during the snooze period after an alarm starts; notifications arriving then are
     * dropped, not queued.
     */
    private Boolean mp_ready = true;
    /**
     * Package and keyword of the sound now playing; used for ranking new matches and for deciding
     * which removals stop playback.
     */
    private String mpCurrentlyPlayingFor = NONE;
    private String mpCurrentlyPlayingKeyword = NONE;
    /**
     * Post time of the notification that started the current sound, compared with later posts in
     * the pre-26 removal handler.
     */
    private Long mpStartTime;
    private AudioAttributes audioAttributes_alarm;
    private AudioAttributes audioAttributes_notif;
    private Handler mpLoopStopHandler;
    private Handler mpStopHandler;
    private Handler mpReadyHandler;
    /**
     * Newest notification seen from the package whose sound is playing.
     */
    private StatusBarNotification latest_sbn;

    /**
     * Static so isConnected can report the binding state without a service instance.
     */
    private static boolean listenerConnected = false;

    /**
     * Foreground notification id, also used as the suffix of the channel id.
     */
    private int NOTIFICATION = 11;
    private NotificationManager mNM;

    public boolean nListenerInitComplete = false;

    private String dt = "##################";

    /**
     * ALARM plays with alarm usage and may sound under any interruption filter except NONE;
     * NOTIFICATION uses notification usage and sounds only under filter ALL.
     */
    public enum AlarmType { ALARM, NOTIFICATION }

    public NotificationListener() {
        super();
        String dt = "~~~~~~~~~~~~~~~~~~~~~~";
        Log.d(dt, "NOTIFICATION LISTENER CONSTRUCTOR\n");
    }

    /**
     * Loads each setting only while its static field still holds its unloaded value, so a
     * recreated service keeps values other components changed in memory. It finishes by creating
     * the handlers, marking init complete and entering the foreground.
     */
    @Override
    public void onCreate() {

        Gson gson = new Gson();
        Type type_settings;

        appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());

        String json = appSharedPrefs.getString("alarmType", null);

        audioAttributes_alarm = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();

        audioAttributes_notif = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // The ALARM default is set first so a missing or unparsable stored value still leaves a
        // usable type.
        if (alarmType == null) {
            setAlarmType(AlarmType.ALARM);
            type_settings = new TypeToken<AlarmType>() { }.getType();
            json = appSharedPrefs.getString("alarmType", null);
            if (json != null) {
                AlarmType a_t = gson.fromJson(json, type_settings);
                if (a_t != null)
                    alarmType = a_t;
            }
        }

        selectable_delays = getResources().getIntArray(R.array.gs_integer_array_snooze);

        // The default is index 1, the second entry of the snooze array; a stored value replaces
        // it.
        if (snoozeDelay == undefined) {
            setSnoozeDelay(1);
            type_settings = new TypeToken<Integer>() { }.getType();
            json = appSharedPrefs.getString("snoozeDelay", null);
            if (json != null) {
                Integer snooze_d = gson.fromJson(json, type_settings);
                if (snooze_d != null)
                    snoozeDelay = snooze_d;
            }
        }

        // Icons are looked up through PackageManager for the loaded apps, and entries with a null
        // package name are removed from the map at the same time.
        if (selected_apps.size() == 0) {
            String json_apps = appSharedPrefs.getString("selected_apps", null);
            if (json_apps != null) {
                Type type_apps = new TypeToken<LinkedHashMap<String, AppEntity>>() {
                }.getType();
                LinkedHashMap<String, AppEntity> apps = gson.fromJson(json_apps, type_apps);
                loadDrawables(apps.values());
                if (apps != null) {
                    selected_apps = apps;
                }
            }
        }

        if (selected_apps == null) {
            selected_apps = new LinkedHashMap<>();
        }

        // Reloads whenever the map is missing or lacks seven days, falling back to defaults if the
        // stored JSON does not give seven.
        if (daysActive == null || daysActive.size() != 7) {

            // Read before any conversion: null means the stored hours are still whole hours and
            // must be converted once below.
            String daysActive_current_format = appSharedPrefs.getString(daysActive72Format, null);

            type_settings = new TypeToken<Map<Integer, DayEntity>>() { }.getType();
            json = appSharedPrefs.getString("daysActive_new", null);

            if (json != null) {
                Map<Integer, DayEntity> days = gson.fromJson(json, type_settings);
                if (days != null)
                    daysActive = days;
            }
            // Default days: one entry per string in days_in_week, keyed from 1 upward in array
            // order, hours 0 to 24, marked active.
            if (daysActive == null || daysActive.size() != 7) {
                daysActive = new HashMap<>(7);

                String[] days_string = getResources().getStringArray(R.array.days_in_week);
                int i = 1;
                for (String day_of_week : days_string) {
                    DayEntity d = new DayEntity(day_of_week, 0, 24, true);
                    daysActive.put(i, d);
                    i++;
                }
            }
            // Runs once per install: it multiplies hours by 3 and stores the marker, so fresh
            // defaults of 0 to 24 become 0 to 72 steps.
            if(daysActive_current_format == null){
                updateDaysActive72format();
            }
        }
        // If no appActive key is stored, the map stays empty and isAppActive fills it lazily. If
        // the stored JSON parses to null, it is rebuilt from each AppEntity's own flag.
        if(appActive == null){
            appActive = new HashMap<>();
            String json_appActive = appSharedPrefs.getString("appActive", null);
            if(json_appActive != null){
                type_settings = new TypeToken<Map<String, Boolean>>() { }.getType();
                Map<String, Boolean> appA = gson.fromJson(json_appActive, type_settings);
                if (appA != null)
                    appActive = appA;
                else {
                    if(selected_apps.size() > 0) {
                        for (AppEntity item : selected_apps.values()) {
                            appActive.put(item.getPackage_name(), item.isActive());
                        }
                    }
                }
            }
        }

        // Handlers bind to the looper of the thread running onCreate, so stop tasks and the snooze
        // reset run there.
        mpLoopStopHandler = new Handler();
        mpStopHandler = new Handler();
        mpReadyHandler = new Handler();

        nListenerInitComplete = true;

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Keeps the service in the foreground with a minimum-importance notification.
        showNotification();
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        try {

            // Hour and minute are taken as two-digit strings and parsed back to integers in
            // isCurrentTimeActive.
            String hour = (String) DateFormat.format("kk", new Date());
            String minute = (String) DateFormat.format("mm", new Date());
            Calendar now = Calendar.getInstance();
            Integer dayOfWeek = now.get(Calendar.DAY_OF_WEEK);

            int filterResult = getCurrentInterruptionFilter();
            Log.d("INTERRUPTION_FILTER", "" + filterResult);

            // Example: under a priority-only filter with type NOTIFICATION nothing plays; with
            // type ALARM it plays; under filter NONE nothing plays for either type.
            if ((filterResult == INTERRUPTION_FILTER_ALL) || ((filterResult != INTERRUPTION_FILTER_NONE) && (getAlarmType() == AlarmType.ALARM))) {
                // The empty-map and mp_ready checks avoid keyword matching when nothing could
                // sound.
                if (sbn != null
                        && selected_apps != null
                        && !selected_apps.isEmpty()
                        && mp_ready
                        && isCurrentTimeActive(dayOfWeek, hour, minute)) {
                    handleNotification(sbn);
                    // Runs after handleNotification, which may have just set mpCurrentlyPlayingFor
                    // to this package, so even the triggering notification is recorded.
                    if (mpCurrentlyPlayingFor.equals(sbn.getPackageName())) {
                        latest_sbn = sbn;
                    }
                }
            }
        } catch (NoClassDefFoundError e) {
            // The same checks repeat without the active-hours window; the flag is exposed through
            // isSchedulingNotSupported.
            schedulingNotSupported = true;
            int filterResult = getCurrentInterruptionFilter();

            if ((filterResult == INTERRUPTION_FILTER_ALL) || ((filterResult != INTERRUPTION_FILTER_NONE) && (getAlarmType() == AlarmType.ALARM))) {
                if (sbn != null
                        && selected_apps != null
                        && !selected_apps.isEmpty()
                        && mp_ready) {
                    handleNotification(sbn);
                    if (mpCurrentlyPlayingFor.equals(sbn.getPackageName())) {
                        latest_sbn = sbn;
                    }
                }
            }
        } catch (java.lang.NullPointerException e) {
            // A NullPointerException here is logged and the notification ignored.
            Log.e(dt, e.toString());
        }
    }

    /**
     * This overload acts only below API 26; from 26 the overload with a reason handles removals.
     */
    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        if (mp != null) {
            if (mp.isPlaying() && Build.VERSION.SDK_INT < 26) {
                if (sbn.getPackageName().equals(mpCurrentlyPlayingFor)) {
                    // If another notification from the same app came within 3 s of playback start,
                    // stopping waits until 3 s after start. Example: start 1000, latest post 2200,
                    // gap 1200, so the stop runs 1800 ms later. Otherwise it stops at once.
                    if ((latest_sbn.getId() != sbn.getId()) &&
                            (latest_sbn.getPackageName().equals(sbn.getPackageName())) &&
                            (latest_sbn.getPostTime() - mpStartTime) < 3000L) {
                        Log.d(dt, "mpStopHandler");
                        mpStopHandler.postDelayed(mpLoopStopTask, 3000L - (latest_sbn.getPostTime() - mpStartTime));
                    } else {
                        Log.d(dt, "onNotificationRemoved");
                        mpStopReleaseNull();
                    }
                }
            }
        } else {
            Log.d(dt, "mp NULL (nRemoved)");
        }
    }

    /**
     * Stops only when the removed notification belongs to the playing package and was not
     * cancelled by its app or by group optimization. User or system dismissals stop the sound; an
     * app replacing its own notification does not.
     */
    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn, NotificationListenerService.RankingMap ranking, int reason) {
        if (sbn == null) {
            return;
        }
        Log.d(dt, sbn.getPackageName() + " notification removed, r: " + reason);
        if (mp != null) {
            if (mp.isPlaying()) {
                if (reason != REASON_APP_CANCEL && reason != REASON_APP_CANCEL_ALL
                        && reason != REASON_GROUP_OPTIMIZATION
                        && sbn.getPackageName().equals(mpCurrentlyPlayingFor)) {
                    mpStopReleaseNull();
                }
            }
        } else {
            Log.d(dt, "mp NULL (nRemoved)");
        }
    }

    /**
     * One shared Runnable posted to both stop handlers, so removeCallbacks on each cancels every
     * pending stop.
     */
    public Runnable mpLoopStopTask = new Runnable() {
        public void run() {
            Log.d(dt, "mpLoopStopTask");
            if (mp != null && mp.isPlaying()) {
                mpStopReleaseNull();
            }
        }
    };

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        listenerConnected = true;
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        listenerConnected = false;
    }

    public static boolean isConnected(){
        return listenerConnected;
    }

    /**
     * Title and text extras default to empty strings. Keywords are tried in list order with
     * ksIndex as their 1-based position, and the first keyword that triggers playback ends the
     * loop.
     */
    private void handleNotification(StatusBarNotification sbn) {
        try {
            String packageName = sbn.getPackageName();
            String title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
            String text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
            int ksIndex = 0;

            if ((!TextUtils.isEmpty(packageName) || packageName.equals(""))
                    && selected_apps.containsKey(packageName)
                    && isAppActive(packageName)) {

                Log.d(dt, "notification received MATCH");
                for (String keyword : selected_apps.get(packageName).getKeywords()) {
                    ksIndex++;
                    if (!keyword.equals("")) {
                        // keywords starting with '!' block the alarm for this notification
                        if (keyword.charAt(0) == '!') {
                            String keyword_x = keyword.substring(1);
                            if (text.toLowerCase().contains(keyword_x) || title.toLowerCase().contains(keyword_x)) {
                                // Leaving the loop here means no later keyword in the list can
                                // trigger for this notification.
                                break;
                            }
                        }
                    }
                    // An empty keyword matches every notification, since any string contains the
                    // empty string.
                    if (text.toLowerCase().contains(keyword) || title.toLowerCase().contains(keyword)) {
                        if (currentlyNotPlayingHigherRankKeyword(packageName, ksIndex)) {
                            if (mp_ready) {
                                Log.d(dt, " removeCallBacks");
                                // Cancels stop timers left from the previous sound so they cannot
                                // cut off the new one.
                                mpStopHandler.removeCallbacks(mpLoopStopTask);
                                mpLoopStopHandler.removeCallbacks(mpLoopStopTask);
                                Log.d(dt, " prepareMediaPlayer");
                                prepareMediaPlayer(packageName, keyword);
                                mpCurrentlyPlayingFor = packageName;
                                mpCurrentlyPlayingKeyword = keyword;
                                mpStartTime = sbn.getPostTime();
                                // Starts the snooze period only after the new sound and its
                                // trackers are set.
                                handleMpReadySnooze();
                                int maxLoopMillisecs;
                                // Example: a looping sound is stopped after 120 × 1000 = 120000
                                // ms, a non-looping one after 20000 ms unless it completes first.
                                if (getAppEntity(packageName).getLooping()) {
                                    maxLoopMillisecs = maxLoopTime * sec_to_milisec;
                                } else {
                                    maxLoopMillisecs = maxNonLoopTime * sec_to_milisec;
                                }
                                mpLoopStopHandler.postDelayed(mpLoopStopTask, maxLoopMillisecs);
                                break;
                            } else {
                                Log.d(dt, "mp not ready (but notification match)");
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            // Any failure in matching or playback is logged and the notification skipped.
            Log.d(dt, e.toString());
        }
    }

    /**
     * Example: keywords [a, b, c] with b playing (list index 1). Matching a gives ksIndex 1 ≤ 1,
     * true, so it restarts. b again gives 2 > 1 and c gives 3 > 1, both false. With nothing
     * playing for this package it is true.
     */
    private boolean currentlyNotPlayingHigherRankKeyword (String packageName, int ksIndex) {
        return (!mpCurrentlyPlayingFor.equals(packageName) || ksIndex <= selected_apps.get(packageName).getKeywords().indexOf(mpCurrentlyPlayingKeyword));
    }

    /**
     * Requires a non-null player. Resetting both trackers to NONE keeps ranking and removal
     * handling from referring to the finished sound.
     */
    private void mpStopReleaseNull() {
        Log.d("~~~~~~~~~~~~~~~~~~~~~~", " mpStopReleaseNull()");

        mp.stop();
        mp.reset();
        mp.release();

        Log.d(dt, "mpReleased");

        mp = null;

        mpCurrentlyPlayingFor = NONE;
        mpCurrentlyPlayingKeyword = NONE;

        Log.d(dt, "mpNull");
    }

    /**
     * Example: if the selected option holds 5, mp_ready stays false for 5000 ms; an option of 0
     * leaves it true at once.
     */
    private void handleMpReadySnooze() {
        if(selectable_delays[snoozeDelay] > 0) {
            mp_ready = false;
            mpReadyHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mp_ready = true;
                }
            }, (selectable_delays[snoozeDelay] * sec_to_milisec));
        } else {
            mp_ready = true;
        }
    }

    /**
     * MediaPlayer.create returns an already prepared player, so start is called directly; each
     * playback gets a fresh audio session id.
     */
    private void prepareMediaPlayer(String packageName, String keyword) {

        Uri uri;

        // An app without a sound gets the system default alarm URI stored on its entity, so later
        // calls reuse it.
        if (selected_apps.get(packageName).getAlarm() == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            selected_apps.get(packageName).setAlarm(uri.toString());
        }

        // Releases any earlier player before replacing the reference.
        if (mp != null) {
            mpStopReleaseNull();
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int audioSession = audioManager.generateAudioSessionId();

        // A sound set for this keyword overrides the app's general sound.
        if (getAppEntity(packageName).getKeywordSound().containsKey(keyword)) {
            uri = Uri.parse(getAppEntity(packageName).getKeywordSound().get(keyword));
        } else {
            uri = Uri.parse(getAppEntity(packageName).getAlarm());
        }

        if (getAlarmType().equals(AlarmType.ALARM)) {
            mp = MediaPlayer.create(this, uri, null, audioAttributes_alarm, audioSession);
            Log.d(dt, " mp.create");
        } else {
            mp = MediaPlayer.create(this, uri, null, audioAttributes_notif, audioSession);
            Log.d(dt, " mp.create");
        }

        mp.setLooping(getAppEntity(packageName).getLooping());
        mp.setVolume(getAppEntity(packageName).getVolume(), getAppEntity(packageName).getVolume());

        // Only non-looping sounds complete; looping ones are ended by mpLoopStopTask or a removal.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                try {
                    mpStopReleaseNull();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mp.start();

        Log.d(dt, " mp.setOnPreparedListener");
    }

    /**
     * Static so other components can persist the global settings without a service instance. The
     * snooze index is removed and rewritten with synchronous commits; days and alarm type are
     * written with asynchronous apply.
     */
    public static void updateGlobalSettingPreferences(Context ctx){
        try {

            if(appSharedPrefs == null) {
                appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            }

            SharedPreferences.Editor prefEditor = appSharedPrefs.edit();

            // Serializes only fields marked @Expose in the entity classes.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String json = gson.toJson(getSnoozeDelay());
            prefEditor.remove("snoozeDelay").commit();
            prefEditor.putString("snoozeDelay", json).commit();

            if(daysActive != null){
                json = gson.toJson(daysActive);
                prefEditor.putString("daysActive_new", json).apply();
            }
            if(alarmType != null){
                json = gson.toJson(alarmType);
                prefEditor.putString("alarmType", json).apply();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void updateSelectedAppPreferences(Context ctx){
        try {
            if (selected_apps != null) {
                if (appSharedPrefs == null) {
                    appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                }
                SharedPreferences.Editor prefEditor = appSharedPrefs.edit();

                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String json_apps = gson.toJson(selected_apps);
                prefEditor.putString("selected_apps", json_apps).apply();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Persists the per-app enabled flags under the key onCreate reads.
     */
    public static void updateAppActivePreferences(Context ctx){
        try {
            if (appActive != null) {
                if (appSharedPrefs == null) {
                    appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                }
                SharedPreferences.Editor prefEditor = appSharedPrefs.edit();

                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String json_appActive = gson.toJson(appActive);
                prefEditor.putString("appActive", json_appActive).apply();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removing through the iterator of a map's values view also removes the map entry. An app
     * whose package is not installed keeps a null icon and the lookup error is logged.
     */
    public void loadDrawables(Collection<AppEntity> apps){
        Iterator<AppEntity> i = apps.iterator();
        while(i.hasNext()) {
            AppEntity app = i.next();
            Drawable icon = null;
            if(app.getPackage_name() == null){
                i.remove();
                continue;
            }
            try {
                icon = getPackageManager().getApplicationIcon(app.getPackage_name());
                app.setIcon(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The static accessors change only the in-memory maps; nothing is stored until an update
     * method runs.
     */
    public static AppEntity getAppEntity(String package_name) {
        return selected_apps.get(package_name);
    }

    /**
     * Clears the package from both maps so isAppActive cannot revive a stale flag.
     */
    public static void removeAppEntity(String package_name) {
        selected_apps.remove(package_name);
        appActive.remove(package_name);
    }

    public static boolean containsAppEntity(String package_name) {
        return selected_apps.containsKey(package_name);
    }

    public static void putAppEntity(String package_name, AppEntity appEntity) {
        selected_apps.put(package_name, appEntity);
    }

    public static void setAlarmType(AlarmType new_alarmType) { NotificationListener.alarmType = new_alarmType; }

    public static Collection<AppEntity> getAllAppEntities() {
        return selected_apps.values();
    }

    public static AlarmType getAlarmType(){ return alarmType; }

    public static int getSnoozeDelay() {
        return snoozeDelay;
    }

    public static void setSnoozeDelay(int new_snoozeDelay) {
        NotificationListener.snoozeDelay = new_snoozeDelay;
    }

    /**
     * Day keys run 1 to 7 as in Calendar.DAY_OF_WEEK.
     */
    public static DayEntity getDayEntity(Integer day) { return daysActive.get(day); }

    public static boolean isPremium() { return premium; }

    public static void setPremium(boolean premium) { NotificationListener.premium = premium; }

    /**
     * Example: a package with no flag but a selected entity copies the entity's flag into
     * appActive and returns it; an unknown package returns false.
     */
    public static Boolean isAppActive(String package_name) {
        if(appActive.get(package_name) == null){
            if(containsAppEntity(package_name)){
                setAppActive(package_name, getAppEntity(package_name).isActive());
            }
            else {
                return false;
            }
        }
        return appActive.get(package_name);
    }

    public static void setAppActive(String package_name, Boolean active) {
        appActive.put(package_name, active);
    }

    public static boolean isSchedulingNotSupported() { return schedulingNotSupported; }

    /**
     * Converts whole hours to 20-minute steps, so 9 becomes 27 and 17 becomes 51. It expects days
     * keyed 1 to 7, stores the marker and saves the days.
     */
    private void updateDaysActive72format(){
        for(int i = 1; i <= 7; i++) {
            DayEntity day = getDayEntity(i);
            day.setHourFrom(day.getHourFrom() * 3);
            day.setHourTo(day.getHourTo() * 3);
        }

        if(appSharedPrefs == null) {
            appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        }
        appSharedPrefs.edit().putString(daysActive72Format, daysActive72Format).apply();
        updateGlobalSettingPreferences(this);
    }

    /**
     * The tap action opens MainActivity; startForeground uses NOTIFICATION as the id.
     */
    private void showNotification() {
        String id = "alertify_channel_" + NOTIFICATION;
        NotificationChannel mChannel = new NotificationChannel(id, "Alertify", NotificationManager.IMPORTANCE_MIN);
        mNM.createNotificationChannel(mChannel);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), MainActivity.class), 0);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker("Alertify running in background")
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Alertify running in background")
                .setContentIntent(contentIntent)
                .setChannelId(id);
        Notification notification = builder.build();
        startForeground(NOTIFICATION, notification);
    }

    /**
     * Steps are 20-minute units: 51 gives hour 17.
     */
    private int getHour(int steps) {
        return steps / 3;
    }

    /**
     * Example: 52 % 3 = 1, so step 52 means 17:20.
     */
    private int getMinutes(int steps) {
        switch (steps % 3){
            case 0:
                return 0;
            case 1:
                return 20;
            case 2:
                return 40;
            default:
                return undefined;
        }
    }

    /**
     * Active day: sounds only strictly between from and to. With 27 to 51, 9:00 and 17:00 are
     * silent but 9:01 and 16:59 sound. Inactive day: sounds only strictly before from or after to.
     * A to of 72 reads as 24:00, later than any real time.
     */
    private boolean isCurrentTimeActive(Integer dayOfWeek, String hourNow, String minuteNow) {

        Log.d("~~~~~~~~~~~~~~~~~~~~~~", "checking active time: current time " + hourNow + ":" + minuteNow);

        DayEntity current_day = getDayEntity(dayOfWeek);
        Integer current_hour = Integer.parseInt(hourNow);
        Integer current_minute = Integer.parseInt(minuteNow);

        Log.d("~~~~~~~~~~~~~~~~~~~~~~", "checking vs " + getHour(current_day.getHourFrom()) + ":" + getMinutes(current_day.getHourFrom()));
        Log.d("~~~~~~~~~~~~~~~~~~~~~~", "and vs " + getHour(current_day.getHourTo()) + ":" + getMinutes(current_day.getHourTo()));

        if(current_day.isActive()){ // full 24h day checked

            if(isTimeALessThanB(getHour(current_day.getHourFrom()), getMinutes(current_day.getHourFrom()), current_hour, current_minute)){
                if (isTimeALessThanB(current_hour, current_minute, getHour(current_day.getHourTo()), getMinutes(current_day.getHourTo()))) {
                    return true;
                }
            }
            return false;
        }
        else{ // full 24h day unchecked

            if(isTimeALessThanB(current_hour, current_minute, getHour(current_day.getHourFrom()), getMinutes(current_day.getHourFrom()))){
                return true;
            } else if(isTimeALessThanB(getHour(current_day.getHourTo()), getMinutes(current_day.getHourTo()), current_hour, current_minute)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Strict comparison on (hour, minute): 9:30 against 9:30 is false, and an earlier hour wins
     * whatever the minutes.
     */
    private boolean isTimeALessThanB(int a_h, int a_m, int b_h, int b_m){

        if(a_h > b_h){
            return false;
        }
        if(a_h == b_h && a_m < b_m){
            return true;
        }
        if (a_h < b_h) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancels pending stop tasks and the snooze reset before releasing any player, so no
        // posted task touches a released player.
        listenerConnected = false;
        mpStopHandler.removeCallbacks(mpLoopStopTask);
        mpLoopStopHandler.removeCallbacks(mpLoopStopTask);
        mpReadyHandler.removeCallbacksAndMessages(null);
        if (mp != null) {
            mpStopReleaseNull();
        }
    }
}
