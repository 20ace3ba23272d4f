/*
 * Robolectric tests for choosing apps and keywords, plus the app rating prompt. Helpers install
 * packages on the shadow PackageManager, run KeywordSelectionDialogActivity for the package "x.x",
 * drive AppSelector's inline keyword prompts, and count sound picks over simulated time. Every
 * test starts from fresh process state with NotificationListener created.
 */
package com.zalbevan.alertify;

import static android.content.DialogInterface.*;
import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class KeywordSelectionTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        Robolectric.buildService(NotificationListener.class).create();
    }

    static List<String> kw(String p) {
        return NotificationListener.getAppEntity(p).getKeywords();
    }

    /**
     * Installs a package with the given label; launcher adds an activity "M" with a MAIN/LAUNCHER
     * filter, which AppSelector is expected to need before it lists the app.
     */
    static void install(String p, String label, boolean launcher) {
        ShadowPackageManager s = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo i = new PackageInfo();
        i.packageName = p;
        i.applicationInfo = new ApplicationInfo();
        i.applicationInfo.packageName = p;
        i.applicationInfo.nonLocalizedLabel = label;
        s.installPackage(i);
        if (launcher) {
            ComponentName c = new ComponentName(p, "M");
            s.addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            s.addIntentFilterForActivity(c, f);
        }
    }

    /**
     * Names of the listed AppEntity items, in list order.
     */
    static List<String> labels(AppSelector a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.listView.getCount(); i++) l.add(((AppEntity) a.listView.getItemAtPosition(i)).name);
        return l;
    }

    @Test
    public void appSelector() {
        install("a.a", "Beta", true);
        install("b.b", "Alpha", true);
        install("c.c", "Aaa", false);
        install("d.d", "Ace", false);
        // Only the two launcher apps should show, sorted by label.
        assertEquals(asList("Alpha", "Beta"), labels(Robolectric.buildActivity(AppSelector.class).setup().get()));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("d.d");
        var c = Robolectric.buildActivity(AppSelector.class).setup();
        AppSelector a = c.get();
        // The default SMS app "Ace" should be listed without a launcher activity, while "Aaa"
        // still is not.
        assertEquals(asList("Ace", "Alpha", "Beta"), labels(a));
        ShadowListView lv = shadowOf(a.listView);
        lv.performItemClick(lv.findIndexOfItemContainingText("a.a"));
        Intent r = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(KeywordSelectionDialogActivity.class.getName(), r.getComponent().getClassName());
        KeywordSelectionDialogActivity d = Robolectric.buildActivity(KeywordSelectionDialogActivity.class, r).setup().get();
        d.findViewById(R.id.kd_confirm).performClick();
        shadowOf(a).receiveResult(r, shadowOf(d).getResultCode(), null);
        // Stopping the selector is expected to save the picked package to "selected_apps".
        c.pause().stop();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getString("selected_apps", "").contains("\"a.a\""));
    }

    /**
     * Fills the dialog for "x.x", sets the block choice, presses the given button, and returns the
     * result code once the dialog has finished.
     */
    static int dialog(String text, boolean block, int button) {
        Intent i = new Intent().putExtra("package name", "x.x");
        KeywordSelectionDialogActivity d = Robolectric.buildActivity(KeywordSelectionDialogActivity.class, i).setup().get();
        ((EditText) d.findViewById(R.id.kd_editText)).setText(text);
        ((RadioButton) d.findViewById(R.id.kd_checkBox)).setChecked(block);
        d.findViewById(button).performClick();
        assertTrue(d.isFinishing());
        return shadowOf(d).getResultCode();
    }

    @Test
    public void keywordDialog() {
        assertEquals(Activity.RESULT_OK, dialog("Sale", false, R.id.kd_confirm));
        // Adds "", "Urgent" blocked, "SALE" and "" again.
        for (String s : asList("", "Urgent", "SALE", "")) dialog(s, s.startsWith("U"), R.id.kd_confirm);
        assertEquals(Activity.RESULT_CANCELED, dialog("more", false, R.id.kd_cancel));
        // Keywords are lowercased, blocked ones get a "!" prefix, duplicates are dropped whatever
        // their case, cancel adds nothing, and the blank keyword stays last.
        assertEquals(asList("sale", "!urgent", ""), kw("x.x"));
        // Without a "package name" extra the dialog should finish right away.
        assertTrue(Robolectric.buildActivity(KeywordSelectionDialogActivity.class).create().get().isFinishing());
    }

    static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Opens the inline add prompt for the entity, types into the first child of its custom panel,
     * and presses a button.
     */
    static void inline(AppSelector a, AppEntity e, String text, int which) {
        a._promptAddKeyword(a, null, e);
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0)).setText(text);
        click(which);
    }

    @Test
    public void inlinePromptAndConfirm() {
        AppSelector a = Robolectric.buildActivity(AppSelector.class).setup().get();
        AppEntity e = new AppEntity("Z", "z.z", null), f = new AppEntity("Y", "y.y", null);
        // "Hot", "", "New", "" and "HOT" should give hot, new, "": lowercase, no duplicates, blank
        // last; the later "x" is cancelled.
        for (String s : asList("Hot", "", "New", "", "HOT")) inline(a, e, s, BUTTON_POSITIVE);
        inline(a, e, "x", BUTTON_NEGATIVE);
        inline(a, f, "", BUTTON_POSITIVE);
        assertEquals(asList("hot", "new", ""), kw("z.z"));
        assertEquals(asList(""), kw("y.y"));
        NotificationListener.getAppEntity("z.z").getKeywordSound().put("hot", "u");
        // Declining promptConfirm keeps all three keywords; accepting replaces them with "only"
        // and clears the keyword sounds.
        a.promptConfirm(a, e, "only");
        click(BUTTON_NEGATIVE);
        assertEquals(3, kw("z.z").size());
        a.promptConfirm(a, e, "only");
        click(BUTTON_POSITIVE);
        assertEquals(asList("only"), kw("z.z"));
        assertTrue(NotificationListener.getAppEntity("z.z").getKeywordSound().isEmpty());
    }

    /**
     * Moves the clock on by the given hours, does n sound picks, and reports whether a new dialog
     * appeared.
     */
    static boolean launches(AppSettings s, int hours, int n) {
        ShadowSystemClock.advanceBy(Duration.ofHours(hours));
        Dialog before = ShadowDialog.getLatestDialog();
        for (; n > 0; n--) {
            s.findViewById(R.id.s_ringtone).performClick();
            shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("android.intent.extra.ringtone.PICKED_URI", Uri.parse("content://media/internal/1")));
        }
        return ShadowDialog.getLatestDialog() != before;
    }

    @Test
    @Config(instrumentedPackages = "com.zalbevan.alertify") // app code then sees ShadowSystemClock
    public void appRater() {
        NotificationListener.putAppEntity("z.z", new AppEntity("Z", "z.z", null, new ArrayList<String>()));
        AppSettings s = Robolectric.buildActivity(AppSettings.class, new Intent().putExtra("package name", "z.z")).setup().get();
        // Seven picks with 48 hours passed bring no prompt; the eighth brings one.
        assertFalse(launches(s, 0, 6) || launches(s, 48, 1));
        assertTrue(launches(s, 0, 1));
        // After Later, 47 more hours bring no prompt and the 48th hour does.
        click(BUTTON_NEUTRAL);
        assertFalse(launches(s, 47, 1));
        assertTrue(launches(s, 1, 1));
        click(BUTTON_POSITIVE);
        Intent m = shadowOf(s).getNextStartedActivity();
        // Rate should open the store page for this package and stop further prompts.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.zalbevan.alertify", m.getAction() + " " + m.getData());
        assertFalse(launches(s, 48, 1));
        s.getSharedPreferences("apprater", 0).edit().clear().commit();
        // Uses | so both calls run: 7 picks now and 1 after 48 hours.
        assertTrue(launches(s, 0, 7) | launches(s, 48, 1));
        shadowOf(s.getApplication()).checkActivities(true); // no app store: Rate still closes the prompt
        click(BUTTON_POSITIVE);
        shadowOf(s.getApplication()).checkActivities(false);
        assertFalse(launches(s, 48, 1));
        s.getSharedPreferences("apprater", 0).edit().clear().commit();
        // After a reset, 7 picks plus 47 hours give no prompt and one more hour does; No then
        // stops prompts for good.
        assertFalse(launches(s, 0, 7) || launches(s, 47, 1));
        assertTrue(launches(s, 1, 1));
        click(BUTTON_NEGATIVE);
        assertFalse(launches(s, 48, 1));
    }
}
