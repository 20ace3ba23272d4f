/*
 * Binds one app's keyword list to rows that show the keyword, a delete button, and a sound button
 * with the chosen sound's name. Every edit goes straight to the AppEntity that
 * NotificationListener.getAppEntity returns for pName. Deleting drops the keyword and its sound
 * mapping. The sound button either clears a mapping or opens the system ringtone picker. An empty
 * keyword means any notification, and a leading '!' marks a negated keyword, drawn struck through.
 */
package com.zalbevan.alertify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * In app settings list view, array adapter class
 */

public class KeywordSettingsAdapter extends ArrayAdapter<String> {
    private final Context mContext;
    private ArrayList<String> keywords;
    private final String pName;
    private int lastPosition = -1;
    /**
     * Turns a sound URI into the display name shown under a keyword that has its own sound.
     */
    private ringtoneNameCallbackInterface listener;

    /**
     * The keywords list is handed to ArrayAdapter, so the adapter's remove() edits this same list
     * and the size check in getView sees the change.
     */
    public KeywordSettingsAdapter(ArrayList<String> keywords ,String pName, Context context, ringtoneNameCallbackInterface listener) {
        super(context, R.layout.keyword_item_layout, keywords);
        this.keywords = keywords;
        this.pName = pName;
        this.mContext = context;
        this.listener = listener;
    }

    // view lookup cache
    private static class ViewHolder {
        TextView keyword_tv;
        ImageView delete;
        ImageView sound_control;
        TextView sound_name;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final String keyword = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;
        // A null convertView means a new row: the layout is inflated and its child views are
        // cached in the tag. Recycled rows reuse the cached holder.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.keyword_item_layout, parent, false);
            viewHolder.keyword_tv = convertView.findViewById(R.id.k_keyword_textview);
            viewHolder.delete = convertView.findViewById(R.id.k_imageView_delete);
            viewHolder.sound_name = convertView.findViewById(R.id.k_sound_textview);
            viewHolder.sound_control = convertView.findViewById(R.id.k_imageView_sound);
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        lastPosition = position;

        viewHolder.delete.setTag(position);
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeKeyword updates the stored app data, while remove() drops the row from the
                // adapter's list and refreshes the view.
                removeKeyword(NotificationListener.getAppEntity(pName), keyword);
                remove(keyword);
            }
        });

        viewHolder.sound_control.setTag(position);
        handleKeywordSoundUI(viewHolder,keyword);
        // The isEmpty guard keeps charAt(0) from failing on the any-keyword entry. Negated
        // keywords cannot have a sound, and INVISIBLE keeps the row layout steady.
        if (!keyword.equals("") && keyword.charAt(0) == '!') {
            viewHolder.sound_control.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.sound_control.setVisibility(View.VISIBLE);
        }

        viewHolder.sound_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: an existing sound mapping is removed and the row redrawn at
                // once, otherwise the picker opens to add one.
                if (NotificationListener.getAppEntity(pName).getKeywordSound().containsKey(keyword)) {
                    NotificationListener.getAppEntity(pName).getKeywordSound().remove(keyword);
                    handleKeywordSoundUI(viewHolder,keyword);
                } else {
                    selectSound(position,keyword);
                }
            }
        });

        viewHolder.sound_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name text only reacts when a sound is set, letting the user pick a different
                // one.
                if (NotificationListener.getAppEntity(pName).getKeywordSound().containsKey(keyword)) {
                    selectSound(position,keyword);
                }
            }
        });

        if(keyword.equals("")){ // any keyword
            viewHolder.keyword_tv.setText(mContext.getResources().getString(R.string.any_notif));
            viewHolder.keyword_tv.setTypeface(null, Typeface.ITALIC);
            // Recycled rows may still carry the strike-through from a negated keyword, so it is
            // cleared on every branch that should not show it.
            viewHolder.keyword_tv.setPaintFlags(viewHolder.keyword_tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // When the any-keyword entry is the only row, the delete button is hidden. For
            // example, a list of [""] has no delete button, but ["", "foo"] shows one on both
            // rows.
            if(keywords.size() == 1){ // only one keyword - any keyword - disallow delete
                viewHolder.delete.setVisibility(View.GONE);
            } else {
                viewHolder.delete.setVisibility(View.VISIBLE);
            }
        } else { // other keywords
            String tmp_keyword = keyword;
            if (keyword.charAt(0) == '!') { // NOT prefixed
                tmp_keyword = keyword.substring(1);
                viewHolder.keyword_tv.setPaintFlags(viewHolder.keyword_tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                viewHolder.keyword_tv.setPaintFlags(viewHolder.keyword_tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            viewHolder.keyword_tv.setText(tmp_keyword);
            viewHolder.keyword_tv.setTypeface(null, Typeface.NORMAL);
            viewHolder.delete.setVisibility(View.VISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * If the last keyword is removed, "" is added back so the app still matches any notification.
     * For example, deleting "foo" from ["foo"] leaves [""].
     */
    private void removeKeyword(AppEntity app, String keyword) {
        app.getKeywords().remove(keyword);
        if (app.getKeywordSound().containsKey(keyword)) {
            app.getKeywordSound().remove(keyword);
        }
        if (app.getKeywords().isEmpty()) {
            app.getKeywords().add("");
        }
    }

    /**
     * Shows the sound name and a "remove sound" icon when the keyword has its own sound, and hides
     * the name with an "add sound" icon when it does not.
     */
    private void handleKeywordSoundUI(ViewHolder v, String keyword) {
        if (NotificationListener.getAppEntity(pName).getKeywordSound().containsKey(keyword)) {
            v.sound_name.setText(listener.getRingtoneName(Uri.parse(NotificationListener.getAppEntity(pName).getKeywordSound().get(keyword))));
            v.sound_name.setVisibility(View.VISIBLE);
            v.sound_control.setImageResource(R.drawable.music_off_black_48dp);
        } else {
            v.sound_control.setImageResource(R.drawable.music_note_add_black_48dp);
            v.sound_name.setVisibility(View.GONE);
        }
    }

    /**
     * mContext must be an Activity for the cast below. The row position is the request code, so
     * the Activity's result handler can tell which keyword the chosen tone belongs to.
     */
    private void selectSound(int position, String keyword) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        // OR-ing the two types makes the picker list both notification and alarm sounds.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone for keyword <"+keyword+">");

        // The picker opens with the app's current alarm sound already selected.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse("" + NotificationListener.getAppEntity(pName).getAlarm()));

        ((Activity) mContext).startActivityForResult(intent,  position );
    }

}
