package com.zalbevan.alertify;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

/**
 * NotificationListener keeps its settings in statics, which outlive a test in Robolectric's
 * sandbox; each test starts from a fresh process's state.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void freshProcess() throws Exception {
        set("appSharedPrefs", null);
        set("daysActive", null);
        set("snoozeDelay", -1);
        set("selectable_delays", null);
        set("alarmType", null);
        set("selected_apps", new LinkedHashMap<String, AppEntity>());
        set("appActive", null);
        set("premium", false);
        set("schedulingNotSupported", false);
        set("listenerConnected", false);
        BillingClient.products.clear();
        BillingClient.purchases.clear();
    }

    private static void set(String name, Object value) throws Exception {
        Field field = NotificationListener.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
