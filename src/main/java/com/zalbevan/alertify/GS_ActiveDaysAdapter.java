/*
 * Backs the global settings day list, with one recycled row per day holding an active checkbox and
 * two seek bars for the start and end of the alarm window. Each bind writes straight into the
 * shared DayEntity held by NotificationListener, so an edit changes live state at once, and saving
 * happens elsewhere. A touch gate added once per inflated row runs before any change listener. It
 * lets the touch through only for premium users. For anyone else it consumes the touch and asks
 * purchaseDialog to offer the purchase.
 */
package com.zalbevan.alertify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Global settings list of days: a row per day, bound to NotificationListener.getDayEntity(position + 1).
 * Only premium users may change a row; for the others, touching a control offers the purchase.
 */
public class GS_ActiveDaysAdapter extends ArrayAdapter<String> {
    /**
     * Receives the purchase prompt when a non-premium user lifts a finger off any row control.
     */
    private final purchaseDialogInterface purchaseDialog;

    // View lookup cache
    private static class ViewHolder {
        CheckBox active;
        TextView from_text;
        SeekBar from;
        TextView to_text;
        SeekBar to;
    }

    public GS_ActiveDaysAdapter(ArrayList<String> days, Context context, purchaseDialogInterface purchaseDialog) {
        super(context, R.layout.gs_day_item_layout, days);
        this.purchaseDialog = purchaseDialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // The touch gate does not depend on the position, so it is attached only when a row is
        // first inflated and stays with the row through recycling.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gs_day_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.active = convertView.findViewById(R.id.gs_day_active);
            viewHolder.from_text = convertView.findViewById(R.id.gs_day_from_text);
            viewHolder.from = convertView.findViewById(R.id.gs_day_from);
            viewHolder.to_text = convertView.findViewById(R.id.gs_day_to_text);
            viewHolder.to = convertView.findViewById(R.id.gs_day_to);
            // The touch is consumed, so the control keeps its value until the user is premium.
            View.OnTouchListener premiumGate = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (NotificationListener.isPremium()) {
                        // Returning false lets the checkbox or seek bar handle the touch as usual.
                        return false;
                    }
                    // Prompting only on ACTION_UP means a single tap opens one dialog and not one
                    // per DOWN or MOVE event.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        purchaseDialog.promptPurchase();
                    }
                    return true;
                }
            };
            viewHolder.active.setOnTouchListener(premiumGate);
            viewHolder.from.setOnTouchListener(premiumGate);
            viewHolder.to.setOnTouchListener(premiumGate);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // List positions start at 0 and day numbers at 1, so row 0 shows day 1 and row 6 shows day
        // 7.
        final DayEntity day = NotificationListener.getDayEntity(position + 1);
        // Listeners of a recycled row are dropped before its values are set, so they cannot write
        // this day's values into the previous one.
        viewHolder.active.setOnCheckedChangeListener(null);
        viewHolder.active.setText(getItem(position));
        // The listener is null at this point, so setting the stored state does not write it back.
        viewHolder.active.setChecked(day.isActive());
        // The new listener captures this row's day, which replaces the old capture when the row is
        // recycled.
        viewHolder.active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                day.setActive(isChecked);
            }
        });
        bindStep(viewHolder.from, viewHolder.from_text, day, true);
        bindStep(viewHolder.to, viewHolder.to_text, day, false);
        return convertView;
    }

    /**
     * Binds one seek bar and its label to either the start or the end step of a day, chosen by
     * from. It uses the same detach, set and reattach order as the checkbox.
     */
    private void bindStep(SeekBar seekBar, final TextView text, final DayEntity day, final boolean from) {
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(from ? day.getHourFrom() : day.getHourTo());
        // The label reads the bar's progress after setProgress, so it shows the value the bar
        // actually holds.
        text.setText(stepToTime(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This fires whenever the progress changes, whatever fromUser says, so any
                // setProgress made after this listener is attached also writes into the day.
                if (from) {
                    day.setHourFrom(progress);
                } else {
                    day.setHourTo(progress);
                }
                text.setText(stepToTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Steps are 20 minutes, three per hour, so 14 reads as 4:40 and 72 as 24:00.
     */
    private static String stepToTime(int step) {
        // 61 gives 61 / 3 = 20 hours and 61 % 3 = 1, which is 20 minutes, so it reads 20:20.
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%02d", step / 3, step % 3 * 20);
    }
}
