/*
 * Shows the watched apps from NotificationListener's shared store through SelectedAppListAdapter,
 * and offers buttons for notification access, picking an installed app, adding an app by hand and
 * opening global settings. The list is rebuilt from the store on resume and whenever the window
 * regains focus, because the screens and dialog it opens change the store directly. On pause, the
 * app active flags and the selected apps are written back to preferences before the activity
 * pauses.
 */
package com.zalbevan.alertify;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The main screen: the watched apps with their on/off switches, and the ways to add apps and to
 * open the global settings.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Backing list owned by the adapter; showApps replaces its contents through the adapter, never
     * directly.
     */
    private final ArrayList<AppEntity> apps = new ArrayList<>();
    private SelectedAppListAdapter adapter;
    private Button notificationAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The listener's onCreate loads the saved settings and puts up its foreground notification.
        startService(new Intent(this, NotificationListener.class));

        adapter = new SelectedAppListAdapter(apps, this);
        ((ListView) findViewById(R.id.main_list)).setAdapter(adapter);

        // Shown only while the listener is not connected. It is checked again on each resume,
        // because the user comes back here from the system settings screen.
        notificationAccess = findViewById(R.id.main_notification_access);
        notificationAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
        findViewById(R.id.main_add_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AppSelector.class));
            }
        });
        findViewById(R.id.main_add_manually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result comes back from AddManually; the app it adds shows up through the
                // focus refresh in onWindowFocusChanged.
                new AddManually(MainActivity.this);
            }
        });
        findViewById(R.id.main_global_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, GlobalSettings.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        notificationAccess.setVisibility(NotificationListener.isConnected() ? View.GONE : View.VISIBLE);
        showApps();
    }

    /**
     * The screen gets the focus back when the AddManually dialog closes, so an app it added shows.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            showApps();
        }
    }

    private void showApps() {
        // Clearing first lets apps removed from the store, for example by deletion in their
        // settings, drop out of the list.
        adapter.clear();
        adapter.addAll(NotificationListener.getAllAppEntities());
    }

    @Override
    protected void onPause() {
        // Both saves run before super.onPause, so the preferences are written while this activity
        // is still the one pausing.
        NotificationListener.updateAppActivePreferences(getApplicationContext());
        NotificationListener.updateSelectedAppPreferences(getApplicationContext());
        super.onPause();
    }
}
