/*
 * Lists the device's launchable apps other than this one, plus the default SMS app, sorted by
 * label, and lets the user pick one to attach keywords to. onCreate builds AppEntity rows through
 * getAllPackageNames and shows them with AppEntityAdapter. A row click passes the chosen entity to
 * promptAddKeyword from the parent activity. Stopping the screen saves the selection through
 * NotificationListener, and destroying it drops the list, adapter and view references.
 */
package com.zalbevan.alertify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AppSelector extends KeywordSelectionActivity {

    ListView listView;
    private ArrayList<AppEntity> package_data;
    /**
     * The adapter is static, so it outlives a single instance until onDestroy sets it to null.
     */
    private static AppEntityAdapter adapter;

    private String dt = "$$$$$$$$$$$$$";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_selector_layout);
        package_data = getAllPackageNames();
        listView = (ListView) findViewById(R.id.list);

        adapter = new AppEntityAdapter(package_data, getApplicationContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Context context = listView.getContext();
                // package_data is the same list the adapter displays, so the clicked position maps
                // straight to its entity.
                AppEntity clicked = package_data.get(position);
                promptAddKeyword(context, view, clicked);
            }
        });
    }

    private ArrayList<AppEntity> getAllPackageNames() {
        PackageManager packageManager = this.getPackageManager();

        ArrayList<AppEntity> app_entities = new ArrayList<AppEntity>();
        // Sorts and removes duplicates by trimmed label using case-sensitive String.compareTo, so
        // "Zebra" comes before "apple". Adding a second app whose trimmed label equals one already
        // present leaves the set unchanged.
        Set<AppEntity> appSet = new TreeSet<AppEntity>(new Comparator<AppEntity>() {
            @Override
            public int compare(AppEntity entity1, AppEntity entity2) {
                return entity1.getName().trim().compareTo(entity2.getName().trim());
            }
        });


        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : apps) {

            //launchIntent == null means application is not user launchable, for example, WebView, Android System, etc.
            if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null
                    && !packageInfo.packageName.equals(this.getPackageName())) {
                String appName = packageInfo != null ? (String) packageManager.getApplicationLabel(packageInfo) : "(unknown)";
                Drawable appIcon = packageManager.getApplicationIcon(packageInfo);
                // The three-argument constructor leaves the keyword, sound and volume settings
                // unset, and AppEntity's getters fill in defaults when they are read.
                appSet.add(new AppEntity(appName, packageInfo.packageName, appIcon));
            }
        }
        AppEntity smsEntity = getDefaultSmsEntity(packageManager);
        if (smsEntity != null) {
            // This is added after the loop, so if an app with the same trimmed label is already in
            // the set, the add has no effect.
            appSet.add(smsEntity);
        }

        app_entities.addAll(appSet);
        return app_entities;
    }

    private AppEntity getDefaultSmsEntity(final PackageManager packageManager) {
        AppEntity defaultSmsEntity = null;

        String defaultApp = Telephony.Sms.getDefaultSmsPackage(this);

        try {
            // A NameNotFoundException for the package is caught and the method returns null, so
            // the caller skips the entry.
            ApplicationInfo info = packageManager.getApplicationInfo(defaultApp, PackageManager.GET_META_DATA);
            String appName = info != null ? (String) packageManager.getApplicationLabel(info) : "(unknown)";
            Drawable defaultSmsAppIcon = packageManager.getApplicationIcon(info);
            defaultSmsEntity = new AppEntity(appName, info.packageName, defaultSmsAppIcon);
        } catch (PackageManager.NameNotFoundException e) {
            // default SMS package not installed: no entity
        }
        return defaultSmsEntity;
    }

    @Override
    public void onStop() {
        NotificationListener.updateSelectedAppPreferences(getApplicationContext());
        super.onStop();
    }

    @Override
    void updateAdapters(){
        //no op
    }

    @Override
    public void onDestroy() {
        listView.setAdapter(null);
        adapter = null;
        listView = null;
        package_data = null;
        super.onDestroy();
    }

}
