/*
 * Shows and edits the alert settings of one app, chosen by the "package name" intent extra:
 * volume, looping, the app-wide alarm sound, per-keyword sounds, adding and reordering keywords,
 * and removing the app. The entity comes from NotificationListener.getAppEntity, and each edit is
 * written to the entity that lookup returns. onPause asks NotificationListener to save the
 * selection. Sound picks come back through onActivityResult, where request code 9999 means the
 * app-wide sound and any other code is taken as an index into the keyword list.
 */
package com.zalbevan.alertify;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

//For each application


public class AppSettings extends KeywordSelectionActivity implements ringtoneNameCallbackInterface {

    ImageView app_icon;
    ListView listView;
    TextView app_name;
    Button delete_button;

    private String pName;
    AppEntity appEntity;
    Switch looping_switch;
    SeekBar volume_control;
    private KeywordSettingsAdapter adapter;
    TextView ringtone;
    TextView keywordReorder;
    Runnable updateListView;

    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        pName = extras.getString("package name");
        appEntity = NotificationListener.getAppEntity(pName);
        // Without an entity there is nothing to show, so the activity closes before inflating its
        // layout.
        if (appEntity == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_app_settings);

        delete_button = (Button) findViewById(R.id.s_delete);
        app_icon = (ImageView) findViewById(R.id.s_app_icon);
        app_name = findViewById(R.id.s_app_name);
        looping_switch = findViewById(R.id.s_toggle_loop);
        volume_control = findViewById(R.id.s_volume_seekBar);
        fab = findViewById(R.id.fab_app_settings);
        ringtone = findViewById(R.id.s_ringtone);
        keywordReorder = findViewById(R.id.s_keywords_reorder_btn);

        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationListener.removeAppEntity(pName);
                finish();
            }
        });

        app_name.setText(appEntity.getName());
        app_icon.setImageDrawable(appEntity.getIcon());
        // Scales the stored volume by 100 for the bar, so the default 1.0 gives progress 100.
        // onStopTrackingTouch divides by 100 on the way back.
        volume_control.setProgress((int) (100 * appEntity.getVolume()));
        volume_control.setOnSeekBarChangeListener(seekBarChangeListener);

        looping_switch.setChecked(appEntity.getLooping());
        looping_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes only when the switch and the stored value differ, and looks the entity up
                // again by package name each time.
                if (looping_switch.isChecked() && !NotificationListener.getAppEntity(pName).getLooping())
                    NotificationListener.getAppEntity(pName).setLooping(true);
                if (!looping_switch.isChecked() && NotificationListener.getAppEntity(pName).getLooping())
                    NotificationListener.getAppEntity(pName).setLooping(false);
            }
        });

        // Prefixing "" turns a null alarm into the string "null" before Uri.parse. When no title
        // can be resolved, the screen shows "default" and the stored alarm is set to null.
        String display_name = getRingtoneName(Uri.parse("" + NotificationListener.getAppEntity(pName).getAlarm()));
        if (display_name == null)
        {
            ringtone.setText("default");
            NotificationListener.getAppEntity(pName).setAlarm(null);
        } else {
            ringtone.setText(display_name);
        }

        ringtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Offers both notification and alarm sounds and preselects the current alarm.
                // Request code 9999 makes onActivityResult treat the pick as the app-wide sound.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        getString(R.string.s_textview_alarm_sound_select));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        Uri.parse("" + NotificationListener.getAppEntity(pName).getAlarm()));
                startActivityForResult(intent, 9999);
            }
        });

        listView = findViewById(R.id.s_keywords_list_view);
        adapter = new KeywordSettingsAdapter(appEntity.getKeywords(), appEntity.getPackage_name(), this, this);
        listView.setAdapter(adapter);
        // Compares the touch's Y position at press and at release. Releasing lower than the press
        // (a downward drag) shows the add button, releasing higher hides it, and an equal position
        // leaves it alone. Returning false lets the list still handle the touch for scrolling.
        listView.setOnTouchListener(new View.OnTouchListener() {
            float height;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                float height_cp = event.getY();
                if (action == MotionEvent.ACTION_DOWN) {
                    height = height_cp;
                }
                else if(action == MotionEvent.ACTION_UP) {
                    if (height < height_cp)
                    {
                        fab.show();
                    }
                    else if (height > height_cp)
                    {
                        fab.hide();
                    }
                }
                return false;
            }
        });


        updateListView = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        };


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds keywords to this screen's entity through the parent activity's prompt.
                promptAddKeyword(AppSettings.this, view, appEntity);
            }
        });

        final Intent kraIntent = new Intent(AppSettings.this, KeywordReorderActivity.class);
        kraIntent.putExtra("package name", pName);

        keywordReorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(kraIntent);
            }
        });

    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saves only when the drag ends, so progress 75 becomes volume 0.75.
            appEntity.setVolume(seekBar.getProgress() / 100.0f);
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the keyword list each time the screen resumes, picking up changes made to the
        // entity's keywords while it was hidden.
        runOnUiThread(updateListView);
    }

    @Override
    public void onPause()
    {
        // Saves before the screen leaves the foreground, since each edit only changes the entity
        // in memory.
        NotificationListener.updateSelectedAppPreferences(getApplicationContext());
        super.onPause();
    }

    public KeywordSettingsAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(resultCode == RESULT_OK){
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A cancelled picker, or a pick with no path, changes nothing.
            if (uri != null && uri.getPath() != null) {

                Log.d("AppSetting-onActvResult", "URI: " + uri.getPath());

                // A sound on external storage needs READ_EXTERNAL_STORAGE, so permission is
                // requested under code 1111 while the pick is still stored below. The rating check
                // runs only when no request is needed.
                if (uri.getPath().contains("external")
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1111);
                }
                else
                {
                    AppRater.app_launched(this);
                }

                // Any code other than 9999 is read as a keyword index. A bad index throws inside
                // the try and is only logged, leaving the sound unchanged.
                if (requestCode == 9999) {
                    NotificationListener.getAppEntity(pName).setAlarm(uri.toString());
                    ringtone.setText(getRingtoneName(uri));
                } else { //keyword specific
                    try {
                        String keyword = NotificationListener.getAppEntity(pName).getKeywords().get(requestCode);
                        NotificationListener.getAppEntity(pName).getKeywordSound().put(keyword, uri.toString());
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("AppSetting-onActvResult", e.toString());
                    }
                }
            }
        }
    }

    @Override
    void updateAdapters(){
        // Redraws the keyword list, while AppSelector's version of this override does nothing.
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getRingtoneName(final Uri uri)
    {
        // Returns null when RingtoneManager cannot build a Ringtone, and "undefined" when it has
        // no title, so callers can tell a missing sound from an unnamed one.
        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
        if (ringtone == null)
            return null;
        String name = ringtone.getTitle(this);
        if (name == null || name.isEmpty())
            name = "undefined";
        return name;
    }

}
