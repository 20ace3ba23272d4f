/*
 * Robolectric tests for the global settings screen. launch() creates NotificationListener so saved
 * settings load, opens GlobalSettings, and idles the main looper so posted work finishes. The
 * tests check the alarm type toggle and which volume panel it shows, and that the day list is
 * bound and locked for users without premium. They also check that a "premium" purchase unlocks
 * the list, what promptPurchase shows and launches, and that settings survive a process reset.
 */
package com.zalbevan.alertify;

import static android.os.Looper.getMainLooper;
import static android.media.AudioManager.*;
import static com.zalbevan.alertify.NotificationListener.*;
import static com.zalbevan.alertify.NotificationListener.AlarmType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.android.billingclient.api.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {
    private GlobalSettings gs;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        // BillingClient.launched is static, so it is emptied before each test; promptPurchase
        // tests read it to see which product the purchase flow received.
        BillingClient.launched.clear();
    }

    private ActivityController<GlobalSettings> launch() {
        service();
        ActivityController<GlobalSettings> c = Robolectric.buildActivity(GlobalSettings.class).setup();
        gs = c.get();
        idle();
        return c;
    }

    private static void service() {
        Robolectric.buildService(NotificationListener.class).create();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * First child of the day list, which is day 1.
     */
    private View row(int id) {
        return ((ListView) gs.findViewById(R.id.gs_days_listview)).getChildAt(0).findViewById(id);
    }

    /**
     * Sends DOWN then UP with one timestamp at the vertical middle of the view, then idles so
     * posted clicks and dialogs run.
     */
    private static void touch(View v, float x) {
        long t = SystemClock.uptimeMillis();
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, v.getHeight() / 2f, 0));
        idle();
    }

    private static void seek(SeekBar s, int step) {
        // Maps a step to an x position along the track between the paddings, assuming a range of 0
        // to 72: step 14 lands 14/72 of the way along the track from the left padding.
        touch(s, s.getPaddingLeft() + (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight()) * step / 72f);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String message() {
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    /**
     * Reads the last flag set for a stream from the AudioManager shadow's private streamStatus
     * map, by reflection.
     */
    private int flag(int stream) {
        Map<Integer, Object> m = ReflectionHelpers.getField(shadowOf((AudioManager) gs.getSystemService(Context.AUDIO_SERVICE)), "streamStatus");
        return ReflectionHelpers.<Integer>callInstanceMethod(m.get(stream), "getFlag");
    }

    @Test
    public void alarmTypeTogglesWithTextAndVolumePanel() {
        launch();
        View type = gs.findViewById(R.id.gs_alarm_type_pick), explain = gs.findViewById(R.id.gs_alarm_type_explain);
        assertEquals("ALARM", text(type));
        type.performClick();
        assertEquals(NOTIFICATION, getAlarmType());
        assertEquals("NOTIFICATION", text(type));
        assertEquals(gs.getString(R.string.gs_string_alarm_type_explain_notification), text(explain));
        assertEquals(FLAG_SHOW_UI, flag(STREAM_NOTIFICATION));
        assertNotEquals(FLAG_SHOW_UI, flag(STREAM_ALARM));
        type.performClick();
        assertEquals(ALARM, getAlarmType());
        assertEquals(gs.getString(R.string.gs_string_alarm_type_explain_alarm), text(explain));
        assertEquals(FLAG_SHOW_UI, flag(STREAM_ALARM));
    }

    @Test
    public void daysListBoundAndLockedForUnpaidUser() {
        service();
        // Day d gets start step d, and odd days are active, so row i should show start step i + 1
        // and be checked when i is even.
        for (int d = 1; d <= 7; d++) {
            getDayEntity(d).setHourFrom(d);
            getDayEntity(d).setActive(d % 2 == 1);
        }
        launch();
        String[] days = gs.getResources().getStringArray(R.array.days_in_week);
        ListView list = gs.findViewById(R.id.gs_days_listview);
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            View r = list.getAdapter().getView(i, null, list);
            CheckBox c = r.findViewById(R.id.gs_day_active);
            assertEquals(days[i], text(c));
            assertEquals(i % 2 == 0, c.isChecked());
            assertEquals(i + 1, ((SeekBar) r.findViewById(R.id.gs_day_from)).getProgress());
        }
        View c = row(R.id.gs_day_active);
        touch(c, c.getWidth() / 2f);
        seek((SeekBar) row(R.id.gs_day_from), 14);
        // Two dialogs appear, one for the checkbox tap and one for the seek bar tap, while day 1's
        // values and the bar stay as they were.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(gs.getString(R.string.gs_premium_error), message());
        assertTrue(getDayEntity(1).isActive());
        assertEquals(1, getDayEntity(1).getHourFrom());
        assertEquals(1, ((SeekBar) row(R.id.gs_day_from)).getProgress());
    }

    @Test
    public void premiumPurchaseUnlocksDaysOtherSkuDoesNot() throws Exception {
        // A purchase of product "premium" is seeded before launch, and isPremium is expected to be
        // true once setup reports it.
        BillingClient.purchases.add(new Purchase("{\"productId\":\"premium\"}", ""));
        launch();
        assertTrue(isPremium());
        View c = row(R.id.gs_day_active);
        touch(c, c.getWidth() / 2f);
        seek((SeekBar) row(R.id.gs_day_from), 14);
        seek((SeekBar) row(R.id.gs_day_to), 61);
        DayEntity sun = getDayEntity(1);
        assertFalse(sun.isActive());
        assertEquals(14, sun.getHourFrom());
        assertEquals(61, sun.getHourTo());
        // Step 14 should read 4:40 and step 61 should read 20:20.
        assertEquals("4:40", text(row(R.id.gs_day_from_text)));
        assertEquals("20:20", text(row(R.id.gs_day_to_text)));
        assertNull(ShadowDialog.getLatestDialog());

        TestSupport.freshProcess();
        // A purchase of any other product is not expected to grant premium.
        BillingClient.purchases.add(new Purchase("{\"productId\":\"other\"}", ""));
        launch();
        assertFalse(isPremium());
    }

    @Test
    public void promptPurchaseNotSupportedThenOfferLeavingUnpaid() throws Exception {
        SkuDetails premium = new SkuDetails("{\"productId\":\"premium\",\"price\":\"$1\"}");
        BillingClient.products.add(premium);
        launch();
        String s = "schedulingNotSupported";
        // With schedulingNotSupported set, the prompt should explain that it is not supported
        // instead of offering the purchase.
        ReflectionHelpers.setStaticField(NotificationListener.class, s, true);
        gs.promptPurchase();
        assertTrue(message().startsWith("Not supported"));
        ReflectionHelpers.setStaticField(NotificationListener.class, s, false);
        gs.promptPurchase();
        assertEquals(gs.getString(R.string.gs_premium_message), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertSame(premium, BillingClient.launched.get(0));
        // Starting the flow is not enough; premium stays off until a purchase is reported.
        assertFalse(isPremium());
    }

    @Test
    public void snoozeAndSettingsSavedOnPauseAndReadBack() throws Exception {
        ActivityController<GlobalSettings> c = launch();
        Spinner snooze = gs.findViewById(R.id.gs_snooze_dropdown);
        // The snooze spinner starts at position 1, and picking position 3 should give a delay of
        // 3.
        assertEquals(1, snooze.getSelectedItemPosition());
        snooze.setSelection(3);
        idle();
        assertEquals(3, getSnoozeDelay());
        gs.findViewById(R.id.gs_alarm_type_pick).performClick();
        DayEntity mon = getDayEntity(2);
        mon.setActive(false);
        mon.setHourFrom(14);
        c.pause();

        // After a process reset the service reloads only what the pause saved; Monday's untouched
        // end step is expected to be 72 and Sunday to be active.
        TestSupport.freshProcess();
        service();
        assertEquals(NOTIFICATION, getAlarmType());
        assertEquals(3, getSnoozeDelay());
        assertFalse(getDayEntity(2).isActive());
        assertEquals(14, getDayEntity(2).getHourFrom());
        assertEquals(72, getDayEntity(2).getHourTo());
        assertTrue(getDayEntity(1).isActive());
    }
}
