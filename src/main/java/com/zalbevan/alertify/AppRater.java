/*
 * Decides when to ask the user to rate the app, using counters kept in the "apprater" shared
 * preferences. app_launched counts launches, records the first-launch time and opens the dialog
 * once both the launch and day thresholds are met. The dialog's rate and no-thanks buttons set
 * "dontshowagain", which stops all later counting, and the later button restarts the day wait. The
 * editor opened in app_launched is passed to the dialog so its button handlers write to the same
 * preferences.
 */
package com.zalbevan.alertify;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 2;
    private final static int LAUNCHES_UNTIL_PROMPT = 8;
    private final static String APP_TITLE = "Alertify";
    private final static String APP_PNAME = "com.zalbevan.alertify";


    static void app_launched(Context mContext)
    {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // When the prompt is due, this count is written by the same editor that the dialog's
        // buttons later commit.
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) { //if first launch detected, set current time
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days/ m # of launches before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT)
        {
            // Two days in milliseconds is 2*24*60*60*1000 = 172,800,000, which fits in an int.
            // With 8 or more launches, the dialog appears once the current time reaches first
            // launch plus that span.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
            {
                showRateDialog(mContext, editor);
            }
        }

        // apply writes the new count and first-launch time in the background. The dialog's buttons
        // commit later through the same editor.
        editor.apply();
    }

    private static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Marking the prompt as done before opening the store means app_launched
                        // returns early on every later launch.
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }

                        // With no app to handle market: URIs, the prompt just closes.
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                        } catch (ActivityNotFoundException e) {
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        // Later resets the first-launch time to now, so the two-day wait starts
                        // over. The launch count is already past the limit and is kept, so the
                        // prompt comes back two days later.
                        long date_firstLaunch = System.currentTimeMillis();
                        editor.putLong("date_firstlaunch", date_firstLaunch);
                        editor.commit();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
        // The title and the positive button text each join a resource string with APP_TITLE.
        builder.setTitle(mContext.getResources().getString(R.string.rater_rate) + APP_TITLE);
        builder.setMessage(mContext.getResources().getString(R.string.rater_mgs1) + APP_TITLE + mContext.getResources().getString(R.string.rater_mgs2));
        builder.setPositiveButton(mContext.getResources().getString(R.string.rater_rate) + APP_TITLE, dialogClickListener);
        builder.setNeutralButton(mContext.getResources().getString(R.string.rater_later), dialogClickListener);
        builder.setNegativeButton(mContext.getResources().getString(R.string.rater_no_thanks), dialogClickListener);
        builder.show();
    }
}
