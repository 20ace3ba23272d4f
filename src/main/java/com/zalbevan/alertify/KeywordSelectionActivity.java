/*
 * Base class for activities that attach keywords to an app's AppEntity held in
 * NotificationListener. Subclasses implement updateAdapters, which is called after every change.
 * promptAddKeyword opens KeywordSelectionDialogActivity with request code 1, and onActivityResult
 * refreshes on RESULT_OK. _promptAddKeyword instead edits the keyword list directly from an inline
 * text dialog. promptConfirm replaces all of an app's keywords with a single one.
 */
package com.zalbevan.alertify;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

public abstract class KeywordSelectionActivity  extends Activity {
    /**
     * Passed to the LengthFilter, so typed keywords are cut off at 40 characters.
     */
    private final int KWD_MAX_LENGTH = 40;
    abstract void updateAdapters();

    /**
     * Only the package name is sent; request code 1 satisfies the requestCode > 0 check in
     * onActivityResult.
     */
    void promptAddKeyword(final Context context, View v, final AppEntity selected) {
        Intent intent = new Intent(this, KeywordSelectionDialogActivity.class);
        intent.putExtra("package name", selected.getPackage_name());
        startActivityForResult(intent, 1);
    }

    void _promptAddKeyword(final Context context, View v, final AppEntity selected) {

        final EditText editText = new EditText(context);
        // The hint shows the "any" text because a blank entry adds the empty "any" keyword.
        editText.setHint(context.getResources().getString(R.string.any));
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(KWD_MAX_LENGTH) });

        new AlertDialog.Builder(context)
                .setTitle(selected.getName())
                .setMessage(getResources().getString(R.string.ksa_keyword_prompt_text))
                .setView(editText)
                .setPositiveButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String s = editText.getText().toString().toLowerCase();
                        if (s != null && !s.equals("")) {

                            // For an existing entity, duplicates are skipped. If "" is present,
                            // the new keyword goes in at size - 1: with [a, b, ""], adding "c"
                            // inserts at 2 to give [a, b, c, ""], which keeps "" last when it was
                            // already last.
                            if(NotificationListener.containsAppEntity(selected.getPackage_name())) {
                                if (!NotificationListener.getAppEntity(selected.getPackage_name()).getKeywords().contains(s)) {
                                    int size = NotificationListener.getAppEntity(selected.getPackage_name()).getKeywords().size();
                                    if (NotificationListener.getAppEntity(selected.getPackage_name()).getKeywords().contains("")) {
                                        NotificationListener.getAppEntity(selected.getPackage_name()).getKeywords().add(size - 1, s);
                                    } else {
                                        NotificationListener.getAppEntity(selected.getPackage_name()).getKeywords().add(s);
                                    }
                                }
                            }
                            else {
                                // An app without an entity gets a new one holding just this
                                // keyword, and is registered and marked active.
                                ArrayList<String> keywords = new ArrayList<>();
                                keywords.add(s);
                                AppEntity appEntity = new AppEntity(selected.getName(), selected.getPackage_name(), selected.getIcon(), keywords);
                                NotificationListener.putAppEntity(appEntity.getPackage_name(), appEntity);
                                NotificationListener.setAppActive(selected.getPackage_name(), true);
                            }
                            updateAdapters();
                        } else {
                            // An empty entry adds "" only once, or creates the entity with "" as
                            // its only keyword.
                            if (NotificationListener.containsAppEntity(selected.getPackage_name())) {
                                if (!NotificationListener.getAppEntity(selected.getPackage_name()).getKeywords().contains("")) {
                                    NotificationListener.getAppEntity(selected.getPackage_name()).getKeywords().add("");
                                }
                            }
                            else {
                                ArrayList<String> keywords = new ArrayList<>();
                                keywords.add("");
                                AppEntity appEntity = new AppEntity(selected.getName(), selected.getPackage_name(), selected.getIcon(), keywords);
                                NotificationListener.putAppEntity(appEntity.getPackage_name(), appEntity);
                                NotificationListener.setAppActive(selected.getPackage_name(), true);
                            }
                            updateAdapters();
                            s = "";
                        }
                        // Snackbar needs a view to attach to, so the confirmation is skipped when
                        // nothing has focus.
                        if (getCurrentFocus() != null) {
                            Snackbar.make(getCurrentFocus(), context.getResources().getString(R.string.ksa_added) + selected.getName() + "; " + s, Snackbar.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }


    /**
     * Yes clears both keyword collections and then adds the single keyword. The entity must
     * already exist, because getAppEntity's result is used without a check.
     */
    public void promptConfirm(Context context, final AppEntity selected, final String keyword) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Get a handle on the AppEntity
                        NotificationListener.getAppEntity(selected.getPackage_name()).getKeywords().clear();
                        NotificationListener.getAppEntity(selected.getPackage_name()).getKeywordSound().clear();
                        NotificationListener.getAppEntity(selected.getPackage_name()).getKeywords().add(keyword);
                        updateAdapters();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(context.getResources().getString(R.string.ksa_are_you_sure) + selected.getName())
                .setPositiveButton(context.getResources().getString(R.string.yes), onClickListener)
                .setNegativeButton(context.getResources().getString(R.string.no), onClickListener)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Matches the request code 1 sent by promptAddKeyword; a result other than RESULT_OK skips
        // the refresh.
        if (requestCode > 0) {
            if (resultCode == Activity.RESULT_OK) {
                updateAdapters();
            }
        }
    }
}
