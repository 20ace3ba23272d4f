/*
 * Prints the state a user would see instead of asserting it. It creates and connects the listener
 * service, launches MainActivity, and prints each list row's name, keywords and switch state, then
 * the title of the service's last foreground notification.
 */
package com.zalbevan.alertify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    @Test
    public void start() {
        NotificationListener service = Robolectric.buildService(NotificationListener.class).create().get();
        // The connection comes before the launch, the state in which MainActivityTest expects the
        // access row to be hidden.
        service.onListenerConnected();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.main_list);
        System.out.println("Watched apps: " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.app_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.app_keywords)).getText() + "  "
                    + (((SwitchCompat) row.findViewById(R.id.switch_on_off)).isChecked() ? "on" : "off"));
        }
        // The title is read as a CharSequence, so a styled title still prints its text.
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
