/*
 * Binds a list of AppEntity items to rows that each show a name, a keyword summary, an icon, an
 * on/off switch and a settings button. The switch reads and writes NotificationListener's active
 * flag for each package, and that flag is seeded from the entity's own flag the first time a
 * package is shown. Entries missing a name or package name are removed from the adapter and their
 * rows are returned unbound, with a redraw posted for later. Row child views are looked up once
 * and cached in a ViewHolder kept in the row's tag.
 */
package com.zalbevan.alertify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectedAppListAdapter extends ArrayAdapter<AppEntity> implements View.OnClickListener {

    private ArrayList<AppEntity> dataSet;
    private final Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView firstline;
        TextView secondline;
        ImageView icon;
        SwitchCompat toggle_on_off;
        ImageView settings_button;
    }

    public SelectedAppListAdapter(ArrayList<AppEntity> data, Context context) {
        super(context, R.layout.app_selector_item_layout, data);
        this.dataSet = data;
        this.mContext = context;

    }

    @Override
    public void onClick(View v) {
        // The icon's tag holds the row position set during binding, so the clicked row's entity is
        // looked up from it.
        AppEntity dataModel = getItem((Integer) v.getTag());
        v.getId();
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final AppEntity dataModel = getItem(position);
        // An entry counts as dropped when it is null or lacks a name or package name; it cannot be
        // bound, because the text and NotificationListener calls below need both values.
        final boolean dropped = dataModel == null || dataModel.getName() == null || dataModel.getPackage_name() == null;
        if (dropped) {
            this.remove(dataModel);
        }
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // child views are cached in the tag; recycled rows read that cache back instead of
        // searching again.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.mactivity_item_layout, parent, false);
            viewHolder.firstline = (TextView) convertView.findViewById(R.id.app_name);
            viewHolder.secondline = (TextView) convertView.findViewById(R.id.app_keywords);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            viewHolder.toggle_on_off = (SwitchCompat) convertView.findViewById(R.id.switch_on_off);
            viewHolder.settings_button = (ImageView) convertView.findViewById(R.id.settingsIco);

            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        lastPosition = position;
        // A dropped entry's row is returned unbound. The list ignores remove()'s redraw request
        // during its own layout, so the redraw is asked for again once this pass ends.
        if (dropped) {
            parent.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
            return result;
        }

        viewHolder.firstline.setText(dataModel.getName());
        String keywords;
        // A list holding an empty keyword alongside others is printed with its trailing separator
        // rewritten: for example, [a, ""] prints as "[a, ]" and becomes "[a]+". If the empty
        // keyword is the only entry, the any_notif string is shown in italics instead.
        if (dataModel.getKeywords().contains("")) {
            if (dataModel.getKeywords().size() > 1) {
                keywords = dataModel.getKeywords().toString().replace(", ]", "]+");
                viewHolder.secondline.setText(keywords);
                viewHolder.secondline.setTypeface(null, Typeface.NORMAL);
            } else {
                viewHolder.secondline.setText(mContext.getResources().getString(R.string.any_notif));
                viewHolder.secondline.setTypeface(null, Typeface.ITALIC);
            }
        } else {
            viewHolder.secondline.setText(dataModel.getKeywords().toString());
            viewHolder.secondline.setTypeface(null, Typeface.NORMAL);
        }
        viewHolder.icon.setOnClickListener(this);
        viewHolder.icon.setTag(position);
        viewHolder.icon.setImageDrawable(dataModel.getIcon());
        // A null result means the package has no stored flag yet, so it is seeded from the entity
        // before the switch reads it; otherwise the stored flag wins over the entity's.
        if (NotificationListener.isAppActive(dataModel.getPackage_name()) == null) {
            NotificationListener.setAppActive(dataModel.getPackage_name(), dataModel.isActive());
        }
        viewHolder.toggle_on_off.setChecked(NotificationListener.isAppActive(dataModel.getPackage_name()));
        viewHolder.toggle_on_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            String package_name = dataModel.getPackage_name();
            // The stored flag is written only when it disagrees with the switch, so a click that
            // leaves them equal writes nothing.
            if (viewHolder.toggle_on_off.isChecked() && !NotificationListener.isAppActive(package_name)){
                NotificationListener.setAppActive(package_name, true);
            }
            if (!viewHolder.toggle_on_off.isChecked() && NotificationListener.isAppActive(package_name)){
                NotificationListener.setAppActive(package_name, false);
            }
            }
        });
        viewHolder.settings_button.setTag(position);
        // Re-enabling here undoes the disable done on click, so a recycled row's button works
        // again once it is bound.
        viewHolder.settings_button.setEnabled(true);
        viewHolder.settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AppSettings.class);
                intent.putExtra("package name",dataModel.getPackage_name());
                // This flag lets startActivity run when mContext is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewHolder.settings_button.setEnabled(false);
                mContext.startActivity(intent);
            }
        });

        return result;
    }
}
