/*
 * Binds a list of AppEntity objects to rows of app_selector_item_layout, showing name, package
 * name and icon. getView inflates a row only when no recycled view is passed in, and stores the
 * row's child views in a ViewHolder kept as the row's tag, so recycled rows skip the findViewById
 * lookups. Each icon is tagged with its row position and sent to this adapter's onClick, which
 * reads that tag back to fetch the matching entity.
 */
package com.zalbevan.alertify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class AppEntityAdapter extends ArrayAdapter<AppEntity> implements
        View.OnClickListener{

    /**
     * This is the same list handed to the ArrayAdapter superclass, so getItem reads from it.
     */
    ArrayList<AppEntity> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView firstline;
        TextView secondline;
        ImageView icon;
        Switch toggle_on_off;
    }

    public AppEntityAdapter(ArrayList<AppEntity> data, Context context) {
        super(context, R.layout.app_selector_item_layout, data);
        this.dataSet = data;
        this.mContext=context;
    }

    @Override
    public void onClick(View v) {

        int position=(Integer) v.getTag();
        AppEntity dataModel = getItem(position);

        v.getId();
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        AppEntity dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.app_selector_item_layout, parent, false);
            viewHolder.firstline = (TextView) convertView.findViewById(R.id.firstLine);
            viewHolder.secondline = (TextView) convertView.findViewById(R.id.secondLine);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        lastPosition = position;

        viewHolder.firstline.setText(dataModel.getName());
        viewHolder.secondline.setText(dataModel.getPackage_name());
        viewHolder.icon.setOnClickListener(this);
        // Set on every bind because a recycled row's icon still carries the position it was last
        // bound to.
        viewHolder.icon.setTag(position);
        viewHolder.icon.setImageDrawable(dataModel.getIcon());
        return convertView;
    }
}
