/*
 * Robolectric tests for the per-app settings screen. Each test resets the process state, creates
 * NotificationListener so settings load, stores the app entity "com.chat" through app(), and opens
 * AppSettings with its package as the "package name" extra. The helpers register sound URIs with
 * ShadowMediaPlayer, build ringtone picker results, and read keyword rows after idling the main
 * looper. The tests cover display, volume and looping, app and keyword sounds, keyword deletion
 * and reordering, the add button, and app deletion.
 */
package com.zalbevan.alertify;

import static android.app.Activity.RESULT_OK;
import static android.media.RingtoneManager.*;
import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * P is the package every test registers; EXT is the permission the screen is expected to ask
     * for when an external media sound is picked.
     */
    static final String P = "com.chat", EXT = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    Application ctx = RuntimeEnvironment.getApplication();
    /**
     * One shared drawable, so the icon check can compare by identity.
     */
    ColorDrawable icon = new ColorDrawable();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        Robolectric.buildService(NotificationListener.class).create();
    }

    /**
     * Stores a mutable copy of the keywords, because deletion and reordering change the list in
     * place, and marks the app active.
     */
    AppEntity app(String... kw) {
        AppEntity e = new AppEntity("Chat", P, icon, new ArrayList<>(Arrays.asList(kw)));
        NotificationListener.putAppEntity(P, e);
        NotificationListener.setAppActive(P, true);
        return e;
    }

    /**
     * setup drives the activity through create, start and resume, so the views are bound when it
     * returns.
     */
    ActivityController<AppSettings> ctl() {
        return Robolectric.buildActivity(AppSettings.class, new Intent(ctx, AppSettings.class).putExtra("package name", P)).setup();
    }

    /**
     * Registers media info for the URI so a MediaPlayer can open it; a URI without an entry, such
     * as ".../gone" below, cannot be opened.
     */
    String sound(String name) {
        String u = "content://media/internal/audio/media/" + name;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(u)), new ShadowMediaPlayer.MediaInfo());
        return u;
    }

    /**
     * Builds the result Intent a ringtone picker returns, holding the picked URI.
     */
    static Intent picked(String u) {
        return new Intent().putExtra(EXTRA_RINGTONE_PICKED_URI, Uri.parse(u));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Idles the main looper first so the list has laid out its rows; i is a child index, which
     * matches the item position only while the list is scrolled to the top.
     */
    static <T extends View> T at(AppSettings a, int i, int id) {
        shadowOf(getMainLooper()).idle();
        return ((ListView) a.findViewById(R.id.s_keywords_list_view)).getChildAt(i).findViewById(id);
    }

    /**
     * Sends one touch event at (x, y), with down time and event time both 0.
     */
    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Launch count stored by the rater in its "apprater" preferences; picksAppSound shows that
     * picking a sound adds to it.
     */
    long launches() {
        return ctx.getSharedPreferences("apprater", 0).getLong("launch_count", 0);
    }

    @Test
    public void showsAppAndDefaultSoundOnEveryOpen() {
        AppEntity e = app("sale", "!spam", "");
        e.setVolume(0.75f);
        e.setLooping(true);
        e.setAlarm(sound("Bell"));
        AppSettings a = ctl().get();
        assertEquals("Chat", text(a.findViewById(R.id.s_app_name)));
        assertSame(icon, ((ImageView) a.findViewById(R.id.s_app_icon)).getDrawable());
        assertEquals(75, ((SeekBar) a.findViewById(R.id.s_volume_seekBar)).getProgress());
        assertTrue(((Switch) a.findViewById(R.id.s_toggle_loop)).isChecked());
        assertEquals("Bell", text(a.findViewById(R.id.s_ringtone)));
        String[] shown = {"sale", "spam", "any notification"};
        for (int i = 0; i < 3; i++) {
            TextView t = at(a, i, R.id.k_keyword_textview);
            assertEquals(shown[i], text(t));
            assertEquals(i == 1, (t.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
            assertEquals(i == 1 ? INVISIBLE : VISIBLE, at(a, i, R.id.k_imageView_sound).getVisibility());
        }
        // A sound with no registered media info should show "default" and clear the stored alarm,
        // so a later open also shows "default".
        e.setAlarm("content://media/internal/audio/media/gone");
        assertEquals("default", text(ctl().get().findViewById(R.id.s_ringtone)));
        assertNull(e.getAlarm());
        assertEquals("default", text(ctl().get().findViewById(R.id.s_ringtone)));
    }

    @Test
    public void volumeOnDragEndAndLoopingSavedOnPause() {
        AppEntity e = app("sale");
        ActivityController<AppSettings> c = ctl();
        SeekBar s = c.get().findViewById(R.id.s_volume_seekBar);
        // Setting the progress in code leaves the volume at 1; the expected volume is stored only
        // when the touch ends, as progress / 100.
        s.setProgress(40);
        assertEquals(1f, e.getVolume(), 0);
        touch(s, ACTION_DOWN, 60, 5);
        touch(s, ACTION_UP, 60, 5);
        assertEquals(s.getProgress() / 100f, e.getVolume(), 0);
        Switch loop = c.get().findViewById(R.id.s_toggle_loop);
        loop.performClick();
        assertTrue(e.getLooping());
        c.pause();
        String json = PreferenceManager.getDefaultSharedPreferences(ctx).getString("selected_apps", "");
        // The saved JSON is expected to hold looping and volume next to each other in that order.
        assertTrue(json.contains("\"looping\":true,\"volume\":" + e.getVolume()));
        loop.performClick();
        assertFalse(e.getLooping());
    }

    @Test
    public void picksAppSound() {
        AppEntity e = app("sale");
        AppSettings a = ctl().get();
        a.findViewById(R.id.s_ringtone).performClick();
        ShadowActivity sa = shadowOf(a);
        IntentForResult r = sa.getNextStartedActivityForResult();
        assertEquals(ACTION_RINGTONE_PICKER, r.intent.getAction());
        // App sounds use request code 9999, while keyword sounds use 1 in
        // keywordSoundSetAndRemoved.
        assertEquals(9999, r.requestCode);
        sa.receiveResult(r.intent, RESULT_OK, picked(sound("Chime")));
        assertEquals(sound("Chime"), e.getAlarm());
        assertEquals("Chime", text(a.findViewById(R.id.s_ringtone)));
        // An internal media URI needs no permission, and the launch count goes to 1.
        assertNull(sa.getLastRequestedPermission());
        assertEquals(1, launches());
        String ext = "content://media/external/audio/media/5";
        // An external URI is stored but triggers a permission request, and the count stays at 1
        // until the permission is granted and the pick is repeated.
        sa.receiveResult(r.intent, RESULT_OK, picked(ext));
        assertEquals(ext, e.getAlarm());
        assertEquals(EXT, sa.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, launches());
        shadowOf(ctx).grantPermissions(EXT);
        sa.receiveResult(r.intent, RESULT_OK, picked(ext));
        assertEquals(2, launches());
    }

    @Test
    public void keywordSoundSetAndRemoved() {
        AppEntity e = app("sale", "urgent");
        AppSettings a = ctl().get();
        // Row 1 is "urgent"; the first icon click opens the picker and the second one removes the
        // keyword's sound.
        at(a, 1, R.id.k_imageView_sound).performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ACTION_RINGTONE_PICKER, r.intent.getAction());
        assertEquals(1, r.requestCode);
        shadowOf(a).receiveResult(r.intent, RESULT_OK, picked(sound("Ding")));
        assertEquals(Collections.singletonMap("urgent", sound("Ding")), e.getKeywordSound());
        assertEquals("Ding", text(at(a, 1, R.id.k_sound_textview)));
        at(a, 1, R.id.k_imageView_sound).performClick();
        assertTrue(e.getKeywordSound().isEmpty());
        assertEquals(GONE, at(a, 1, R.id.k_sound_textview).getVisibility());
    }

    @Test
    public void deletesKeywordsDownToBlank() {
        AppEntity e = app("sale", "");
        AppSettings a = ctl().get();
        // Deleting the blank keyword and then the last real one leaves a single blank, shown as
        // "any notification" and without a delete icon.
        at(a, 1, R.id.k_imageView_delete).performClick();
        assertEquals(Arrays.asList("sale"), e.getKeywords());
        at(a, 0, R.id.k_imageView_delete).performClick();
        assertEquals(Arrays.asList(""), e.getKeywords());
        assertEquals("any notification", text(at(a, 0, R.id.k_keyword_textview)));
        assertEquals(GONE, at(a, 0, R.id.k_imageView_delete).getVisibility());
    }

    @Test
    public void fabAddsKeywordAndHidesOnUpwardDrag() {
        app("sale");
        ActivityController<AppSettings> c = ctl();
        AppSettings a = c.get();
        View fab = a.findViewById(R.id.fab_app_settings);
        fab.performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, r.requestCode);
        assertEquals(KeywordSelectionDialogActivity.class.getName(), r.intent.getComponent().getClassName());
        // The activity is paused while the dialog runs and resumed after the result, as it would
        // be on a device.
        c.pause();
        Activity d = Robolectric.buildActivity(KeywordSelectionDialogActivity.class, r.intent).setup().get();
        ((EditText) d.findViewById(R.id.kd_editText)).setText("Urgent");
        d.findViewById(R.id.kd_confirm).performClick();
        shadowOf(a).receiveResult(r.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        c.resume();
        // The dialog's "Urgent" should arrive lowercased and be added after "sale".
        assertEquals("urgent", text(at(a, 1, R.id.k_keyword_textview)));
        ListView l = a.findViewById(R.id.s_keywords_list_view);
        // With up = 1, the finger goes down at y 500 and up at y 100, an upward drag, so the
        // button should hide. With up = 0 it drags down from 100 to 500 and should show again.
        // Each pass waits one second so any animation ends.
        for (int up = 1; up >= 0; up--) {
            touch(l, ACTION_DOWN, 5, 100 + 400 * up);
            touch(l, ACTION_UP, 5, 500 - 400 * up);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(up == 1 ? GONE : VISIBLE, fab.getVisibility());
        }
    }

    @Test
    public void deletesApp() {
        app("sale");
        AppSettings a = ctl().get();
        a.findViewById(R.id.s_delete).performClick();
        // Deleting should remove both the entity and its active flag, then close the screen.
        assertFalse(NotificationListener.containsAppEntity(P));
        assertFalse(NotificationListener.isAppActive(P));
        assertTrue(a.isFinishing());
    }

    @Test
    public void reordersByHandleNeverOntoBlank() {
        AppEntity e = app("a", "b", "c", "");
        AppSettings s = ctl().get();
        s.findViewById(R.id.s_keywords_reorder_btn).performClick();
        Activity k = Robolectric.buildActivity(KeywordReorderActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        ListView l = k.findViewById(R.id.kra_listview);
        // The blank keyword's drag handle is invisible, so it cannot be picked up.
        assertEquals(INVISIBLE, l.getChildAt(3).findViewById(R.id.kra_handle).getVisibility());
        touch(l.getChildAt(0).findViewById(R.id.kra_handle), ACTION_DOWN, 1, 1);
        float y2 = l.getChildAt(2).getTop() + 1, y3 = l.getChildAt(3).getTop() + 1;
        // Dragging "a" by its handle onto row 2 should move it to index 2, giving b, c, a, "".
        touch(l, ACTION_MOVE, 5, y2);
        assertEquals(Arrays.asList("b", "c", "a", ""), e.getKeywords());
        // Moving onto the blank row, then releasing, then moving again should all leave the order
        // unchanged.
        touch(l, ACTION_MOVE, 5, y3);
        touch(l, ACTION_UP, 5, y3);
        touch(l, ACTION_MOVE, 5, 1);
        assertEquals(Arrays.asList("b", "c", "a", ""), e.getKeywords());
    }
}
