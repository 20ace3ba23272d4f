/*
 * Robolectric tests drive MainActivity against the app registry held in NotificationListener
 * statics. Each test resets that state, creates the listener service, and seeds apps through
 * putAppEntity. It then launches the activity and checks list rows, clicks and the intents the
 * activity starts. Tests that check state carried across launches reset process state again in the
 * middle and rebuild both the service and the activity.
 */
package com.zalbevan.alertify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The controller is kept so a test can run lifecycle steps such as pause and resume after
     * launch; main is the activity it created.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Statics in NotificationListener outlive a test in the same sandbox, so every test starts
        // from the reset values.
        TestSupport.freshProcess();
    }

    /**
     * Only create runs, so the service is neither bound nor started; the intent may be null.
     */
    private static NotificationListener service(Intent i) {
        return Robolectric.buildService(NotificationListener.class, i).create().get();
    }

    private void launch(Intent i) {
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        main = ctl.get();
    }

    /**
     * The display name is the package upper-cased, so "a" is listed as "A"; the keywords go into a
     * new mutable list rather than the fixed-size one Arrays.asList returns.
     */
    private static void add(String pkg, Drawable icon, String... kw) {
        NotificationListener.putAppEntity(pkg, new AppEntity(pkg.toUpperCase(), pkg, icon, new ArrayList<>(Arrays.asList(kw))));
    }

    /**
     * Idling the main looper first runs pending list updates, so getChildAt can find row i.
     */
    private View row(int i, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) main.findViewById(R.id.main_list)).getChildAt(i).findViewById(id);
    }

    private String text(int i, int id) {
        return ((TextView) row(i, id)).getText().toString();
    }

    private SwitchCompat sw(int i) {
        return (SwitchCompat) row(i, R.id.switch_on_off);
    }

    /**
     * Each call takes the next started activity off the shadow's queue, so successive calls see
     * successive launches.
     */
    private String next() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchStartsServiceWithNotificationAndOffersAccessUntilConnected() {
        // The launch intent comes from the package manager, which shows that MainActivity is the
        // launcher entry.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalbevan.alertify");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        launch(launcher);
        // Launching starts the listener as a service; building it from that same intent lets the
        // test read its foreground notification and content intent.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(NotificationListener.class.getName(), started.getComponent().getClassName());
        NotificationListener s = service(started);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Alertify running in background", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Until the listener reports a connection, the access row is visible and opens the system
        // notification-listener settings.
        View access = main.findViewById(R.id.main_notification_access);
        assertEquals(View.VISIBLE, access.getVisibility());
        access.performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
        // After onListenerConnected, the row is checked only once the activity has gone through
        // pause and resume.
        s.onListenerConnected();
        ctl.pause().resume();
        assertEquals(View.GONE, access.getVisibility());
    }

    @Test
    public void listShowsAppsAndAppsAddedElsewhereOnResume() {
        service(null);
        Drawable icon = new ColorDrawable();
        NotificationListener.putAppEntity("0", null); // an empty entry is dropped from the list
        add("a", icon, "sale", "urgent");
        // An empty keyword is shown as a trailing "+", so ["sale", ""] reads "[sale]+", while
        // ["sale", "urgent"] shows no "+".
        add("b", icon, "sale", "");
        launch(null);
        assertEquals("A", text(0, R.id.app_name));
        assertEquals("[sale, urgent]", text(0, R.id.app_keywords));
        assertEquals("[sale]+", text(1, R.id.app_keywords));
        assertSame(icon, ((ImageView) row(0, R.id.app_icon)).getDrawable());
        // The app was never switched on or off, and its row still shows the switch checked.
        assertTrue(sw(0).isChecked());
        // An app added while the activity runs shows after pause and resume; with only an empty
        // keyword its row reads "any notification" in italics.
        add("c", icon, "");
        NotificationListener.setAppActive("c", false);
        ctl.pause().resume();
        TextView k = (TextView) row(2, R.id.app_keywords);
        assertEquals("any notification", k.getText().toString());
        assertEquals(Typeface.ITALIC, k.getTypeface().getStyle());
        assertFalse(sw(2).isChecked());
    }

    @Test
    public void switchIsSavedOnPauseAndReadByNextProcess() throws Exception {
        service(null);
        add("a", null, "sale");
        launch(null);
        // The click updates NotificationListener at once; after pause, a reset of the statics and
        // a new service, the row comes back unchecked.
        sw(0).performClick();
        assertFalse(NotificationListener.isAppActive("a"));
        ctl.pause();
        TestSupport.freshProcess();
        service(null);
        launch(null);
        assertFalse(sw(0).isChecked());
        sw(0).performClick();
        assertTrue(NotificationListener.isAppActive("a"));
    }

    @Test
    public void buttonsOpenAppSettingsAppSelectorAndGlobalSettings() {
        service(null);
        add("a", null, "sale");
        launch(null);
        // The settings icon passes the package under the extra "package name"; AppSettings built
        // from that intent shows the display name "A".
        row(0, R.id.settingsIco).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals("a", i.getStringExtra("package name"));
        AppSettings settings = Robolectric.buildActivity(AppSettings.class, i).setup().get();
        assertEquals("A", ((TextView) settings.findViewById(R.id.s_app_name)).getText().toString());
        main.findViewById(R.id.main_add_app).performClick();
        assertEquals(AppSelector.class.getName(), next());
        main.findViewById(R.id.main_global_settings).performClick();
        assertEquals(GlobalSettings.class.getName(), next());
    }

    @Test
    public void addManuallyDialogAddsPackageAsTyped() {
        service(null);
        launch(null);
        // The dialog's custom frame holds the EditText as its first child.
        main.findViewById(R.id.main_add_manually).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0)).setText("Com.Example.New");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        // The list is read only after a window focus change; the package appears exactly as typed,
        // not upper-cased, with no keywords and the switch on.
        main.onWindowFocusChanged(true);
        assertEquals("Com.Example.New", text(0, R.id.app_name));
        assertEquals("any notification", text(0, R.id.app_keywords));
        assertTrue(sw(0).isChecked());
    }
}
