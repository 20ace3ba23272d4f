/*
 * Holds one monitored app's alert settings: display name, package, icon, active flag, keyword
 * list, default alarm sound URI, looping, volume and per-keyword sound URIs. The four-argument
 * constructor gives every setting a default. The three-argument one leaves most fields null, so
 * the getters for keywords, looping, volume, keyword sounds and active fill in defaults on first
 * read. Fields marked @Expose are the ones Gson writes when it is built to honour that annotation,
 * so icon and active are not carried through such serialization.
 */
package com.zalbevan.alertify;

import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppEntity {

    @Expose
    public static final float default_volume_setting = 1.0f;
    @Expose
    public static final Boolean default_loop_setting = false;
    @Expose
    String name;
    @Expose
    String package_name;
    Drawable icon;
    Boolean active;
    @Expose
    ArrayList<String> keywords;
    @Expose
    String alarm_uri;


    @Expose
    Boolean looping;
    @Expose
    Float volume;

    @Expose
    Map<String, String> keywordSound; //mapping from keyword to alarm_uri for that keyword

    /**
     * Leaves active, keywords, looping, volume, alarm_uri and keywordSound null, and getAlarm
     * returns null until setAlarm is called.
     */
    public AppEntity(String arg_name, String arg_pname, Drawable arg_icon)
    {
        name = arg_name;
        package_name = arg_pname;
        icon = arg_icon;
    }

    public AppEntity(String arg_name, String arg_pname, Drawable arg_icon, ArrayList<String> arg_keywords)
    {
        name = arg_name;
        active = true;
        package_name = arg_pname;
        icon = arg_icon;
        keywords = arg_keywords;
        looping = default_loop_setting;
        volume = default_volume_setting;
        // Tries the alarm default first, then the notification default, then the ringtone default,
        // and takes the first non-null URI.
        Uri ur = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (ur == null)
        {
            ur = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (ur == null)
            {
                ur = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        setAlarm(ur.toString());
        keywordSound = new HashMap<String, String>();
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackage_name() {
        return package_name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public ArrayList<String> getKeywords() {
        // A null list is replaced by one holding a single empty string, so callers get one blank
        // keyword rather than an empty list.
        if (keywords == null)
        {
            keywords = new ArrayList<String>();
            keywords.add("");
        }
        return keywords;
    }

    public Boolean getLooping() {
        if (looping == null)
            looping = default_loop_setting;
        return looping;
    }

    public void setLooping(Boolean looping) {
        this.looping = looping;
    }

    public Float getVolume() {
        if (volume == null)
            volume = default_volume_setting;
        return volume;
    }

    public void setVolume(Float volume) {
        this.volume = volume;
    }

    public String getAlarm() {
        return alarm_uri;
    }

    public void setAlarm(String alarm_uri) {
        this.alarm_uri = alarm_uri;
    }

    public Map<String, String> getKeywordSound() {
        if (keywordSound == null)
            keywordSound = new HashMap<String, String>();
        return keywordSound;
    }

    public Boolean isActive()
    {
        if (active == null)
            active = true;
        return active;
    }
}
