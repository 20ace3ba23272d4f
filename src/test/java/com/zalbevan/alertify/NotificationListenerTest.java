/*
 * Robolectric tests feed StatusBarNotifications to NotificationListener.onNotificationPosted and
 * detect the alarm through the MediaPlayers it creates. A create listener collects every player in
 * mps, so a post counts as a sound when that list grows, and each player's shadow reports its
 * state, source, usage and volume. setUp resets the statics, gives every media source a 600-second
 * length, sets local time to 12:00 through the default zone, and starts the service. Settings are
 * changed through NotificationListener's static setters, and start() builds a new service where a
 * test needs a fresh one.
 */
package com.zalbevan.alertify;

import static android.media.AudioAttributes.*;
import static android.os.Looper.getMainLooper;
import static android.service.notification.NotificationListenerService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import com.google.gson.Gson;
import com.zalbevan.alertify.NotificationListener.AlarmType;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    /**
     * The default alarm ringtone, used unless a matched keyword has its own sound.
     */
    static final Uri ALARM = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    /**
     * at() replaces the default zone, so the zone from before the test is kept and restored in
     * tearDown.
     */
    final TimeZone zone = TimeZone.getDefault();
    final List<MediaPlayer> mps = new ArrayList<>();
    NotificationListener nl;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        // Every source lasts 600000 ms with no preparation delay, so no sound ends by itself
        // within the idle times the tests use.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> mps.add(p));
        at(12, 0);
        start();
    }

    @After
    public void tearDown() { TimeZone.setDefault(zone); }

    // new Date() reads the real clock, so the zone's offset sets the local time; returns the weekday.
    static int at(int h, int m) {
        // off is the target time of day minus the current UTC time of day, within one day either
        // way; at 15:00 UTC, a target of 12:00 gives -3 h, and 0:30 gives -14.5 h.
        long day = 86_400_000L, off = (h * 3_600_000L + m * 60_000L - System.currentTimeMillis() % day) % day;
        // Offsets beyond half a day are folded back, so -14.5 h becomes +9.5 h; local time then
        // equals the target, and the weekday returned is that of the new local date.
        TimeZone.setDefault(new SimpleTimeZone((int) (off > day / 2 ? off - day : off < -day / 2 ? off + day : off), "T"));
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Each call builds a new service on the current static settings and replaces nl.
     */
    void start() { nl = Robolectric.buildService(NotificationListener.class).create().get(); }

    /**
     * The entry's name equals its package, it has no icon, and it is switched active.
     */
    static AppEntity app(String pkg, String... kw) {
        AppEntity a = new AppEntity(pkg, pkg, null, new ArrayList<>(Arrays.asList(kw)));
        NotificationListener.putAppEntity(pkg, a);
        NotificationListener.setAppActive(pkg, true);
        return a;
    }

    StatusBarNotification post(String pkg, String text) { return post(pkg, "Title", text); }

    /**
     * The post uses channel "c", the package as both package and op package, id 1, no tag, and
     * post time 0.
     */
    StatusBarNotification post(String pkg, String title, String text) {
        Notification n = new Notification.Builder(nl, "c").setContentTitle(title).setContentText(text).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n, Process.myUserHandle(), null, 0);
        nl.onNotificationPosted(sbn);
        return sbn;
    }

    // Whether the post started a new sound.
    boolean sounds(String pkg, String text) {
        int n = mps.size();
        post(pkg, text);
        return mps.size() > n;
    }

    ShadowMediaPlayer last() { return shadowOf(mps.get(mps.size() - 1)); }

    /**
     * This advances the main looper's clock by s seconds and runs the delayed tasks that come due,
     * which end sounds and open the snooze gate.
     */
    static void idle(long s) { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s)); }

    @Test
    public void matchingNotificationSoundsTheAppsAlarm() {
        // A snooze delay of 0 lets back-to-back posts each sound.
        NotificationListener.setSnoozeDelay(0);
        app("p", "urgent").setVolume(0.5f);
        // A title with no text still matches, and "urgent" matches "Urgent call" and "URGENT"
        // regardless of case.
        StatusBarNotification titleOnly = post("p", "Urgent call", null);
        assertEquals(1, mps.size());
        // A user cancel stops this sound before the next posts are checked.
        nl.onNotificationRemoved(titleOnly, null, REASON_CANCEL);
        assertFalse(sounds("p", "hello"));
        assertTrue(sounds("p", "It is URGENT"));
        assertEquals(State.STARTED, last().getState());
        assertEquals(ALARM, last().getSourceUri());
        assertEquals(USAGE_ALARM, last().getAudioAttributes().getUsage());
        // The app's volume of 0.5 becomes the player's left volume.
        assertEquals(0.5f, last().getLeftVolume(), 0);
    }

    @Test
    public void userDismissalStopsTheSoundButAppCancelDoesNot() {
        // An app with only an empty keyword sounds for any text; an app cancel leaves the sound
        // playing, while a user cancel takes the player to END.
        app("p", "");
        StatusBarNotification sbn = post("p", "x");
        nl.onNotificationRemoved(sbn, null, REASON_APP_CANCEL);
        assertEquals(State.STARTED, last().getState());
        nl.onNotificationRemoved(sbn, null, REASON_CANCEL);
        assertEquals(State.END, last().getState());
    }

    @Test
    public void savedAppsAreReadBackByTheNextServiceStart() throws Exception {
        Drawable icon = new ColorDrawable();
        // The entry is saved with a null icon and read back with the icon the package manager
        // reports.
        shadowOf(nl.getPackageManager()).setApplicationIcon("p", icon);
        app("p", "sale", "");
        // The registry is written, the statics are cleared, and the new service reads it back; the
        // empty keyword survives, so any text still sounds.
        NotificationListener.updateSelectedAppPreferences(nl);
        TestSupport.freshProcess();
        start();
        AppEntity a = NotificationListener.getAppEntity("p");
        assertEquals(Arrays.asList("sale", ""), a.getKeywords());
        assertSame(icon, a.getIcon());
        assertTrue(sounds("p", "x"));
    }

    @Test
    public void keywordsBlockRankAndChooseTheSound() {
        NotificationListener.setSnoozeDelay(0);
        // For p, "!spam" blocks a post even when "first" matches, and "first" gets its own sound;
        // q's keyword "title" matches the post title "Title".
        app("p", "!spam", "first", "second").getKeywordSound().put("first", "content://s/first");
        app("q", "title");
        assertFalse(sounds("p", "first spam"));
        assertTrue(sounds("p", "second"));
        assertEquals(ALARM, last().getSourceUri());
        // "first" starts mps[1] while "second" plays, but "second" then does not interrupt it, and
        // a repeat "first" does not restart it.
        assertTrue(sounds("p", "first"));
        assertEquals(Uri.parse("content://s/first"), last().getSourceUri());
        assertFalse(sounds("p", "second"));
        assertFalse(sounds("p", "first"));
        assertTrue(sounds("q", "x"));
        // q's post starts mps[2] and ends mps[1], the sound p had playing.
        assertEquals(State.END, shadowOf(mps.get(1)).getState());
    }

    @Test
    public void soundsOnlyInsideTheDaysWindow() {
        app("p", "");
        at(0, 30);
        assertTrue(sounds("p", "x"));
        // The day is the Calendar weekday, 1 to 7, for 12:00 local time.
        int day = at(12, 0);
        DayEntity d = NotificationListener.getDayEntity(day);
        // With the day's start at 36, nothing sounds at 12:00; at 35 it sounds, and the changed
        // entity is read without a new service.
        d.setHourFrom(36);
        start();
        assertFalse(sounds("p", "x"));
        d.setHourFrom(35);
        assertTrue(sounds("p", "x"));
        // Once the day is inactive, a start of 35 blocks the post and a start of 37 lets it
        // through.
        d.setActive(false);
        start();
        assertFalse(sounds("p", "x"));
        d.setHourFrom(37);
        assertTrue(sounds("p", "x"));
    }

    @Test
    public void interruptionFiltersAndAlarmType() {
        app("p", "");
        for (int f : new int[] {INTERRUPTION_FILTER_ALL, INTERRUPTION_FILTER_PRIORITY, INTERRUPTION_FILTER_NONE}) {
            for (AlarmType t : AlarmType.values()) {
                start();
                nl.requestInterruptionFilter(f);
                NotificationListener.setAlarmType(t);
                // Under ALL every type sounds, under PRIORITY only ALARM sounds, and under NONE
                // nothing sounds; a new service each round takes its own filter request.
                assertEquals(f == INTERRUPTION_FILTER_ALL || f == INTERRUPTION_FILTER_PRIORITY && t == AlarmType.ALARM, sounds("p", "x"));
                if (f == INTERRUPTION_FILTER_ALL)
                    assertEquals(t == AlarmType.ALARM ? USAGE_ALARM : USAGE_NOTIFICATION, last().getAudioAttributes().getUsage());
            }
        }
    }

    @Test
    public void snoozeGateAndPlayTimeCaps() {
        // A non-looping sound stops after 20 s, and another app stays silent until 30 s after the
        // first post.
        NotificationListener.setSnoozeDelay(2);
        app("p", "");
        app("q", "").setLooping(true);
        assertTrue(sounds("p", "x") && !mps.get(0).isLooping());
        idle(19);
        assertEquals(State.STARTED, last().getState());
        idle(1);
        assertEquals(State.END, last().getState());
        idle(9);
        assertFalse(sounds("q", "x"));
        idle(1);
        // A looping sound is capped at 120 s.
        assertTrue(sounds("q", "x") && mps.get(1).isLooping());
        idle(119);
        assertEquals(State.STARTED, last().getState());
        idle(1);
        assertEquals(State.END, last().getState());
    }

    @Test
    public void wholeHoursAreConvertedToStepsOnce() throws Exception {
        Map<Integer, DayEntity> days = new HashMap<>();
        for (int i = 1; i <= 7; i++) days.put(i, new DayEntity("d", 2, 10, true));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(nl);
        // Days are stored under "daysActive_new" with from 2 and to 10 as whole hours.
        prefs.edit().clear().putString("daysActive_new", new Gson().toJson(days)).commit();
        for (int i = 0; i < 2; i++) {
            TestSupport.freshProcess();
            start();
            // Each read gives 6 and 30, three times the hours; a second read after a fresh process
            // still gives 6 and 30, not 18 and 90.
            assertEquals(6, NotificationListener.getDayEntity(7).getHourFrom());
            assertEquals(30, NotificationListener.getDayEntity(1).getHourTo());
        }
    }
}
