/*
 * Lets the user drag an app's keywords into a new order. The app is chosen by the "package name"
 * extra, and the keyword list comes from NotificationListener's AppEntity. Touching a row's handle
 * calls startDrag, which records the dragged string and enables sorting. While sorting, the list's
 * touch listener moves that string to the row under the finger on each move event, and stopDrag
 * ends sorting on up, cancel or outside. The empty string stands for the "any notification"
 * keyword: it cannot be dragged and cannot be a drop target.
 */
package com.zalbevan.alertify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class KeywordReorderActivity extends Activity {
    private ListView mListView;
    /**
     * True only between startDrag and stopDrag; while false the list's touch listener passes every
     * event on.
     */
    private boolean mSortable = false;
    /**
     * Row where the dragged string was last inserted; -1 means it has not moved yet in this drag.
     */
    private int mPosition = -1;
    private String mDragString;
    private MyArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.activity_keyword_reorder);

        // getExtras() must be non-null, and the extra must name an app that NotificationListener
        // holds an entity for.
        String package_name = intent.getExtras().getString("package name");
        mListView = (ListView) findViewById(R.id.kra_listview);
        mAdapter = new MyArrayAdapter(NotificationListener.getAppEntity(package_name).getKeywords(), this, R.layout.keyword_item_reorder_layout);
        mListView.setAdapter(mAdapter);

        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves normal scrolling to the ListView when no drag is active.
                if (!mSortable) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // pointToPosition returns a negative value when the point is over no row,
                        // and the drag then ignores the event.
                        int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                        if (position < 0) {
                            return false;
                        }
                        else if (position != mPosition && !mAdapter.getItem(position).equals("")) {
                            mPosition = position;
                            mAdapter.remove(mDragString);
                            mAdapter.insert(mDragString, mPosition);
                        }
                        // Consuming the move stops the ListView from scrolling while a drag is
                        // active.
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        stopDrag();
                        return true;
                    default:
                        break;

                }
                return false;
            }

        });


    }

    /**
     * Clears mPosition so the first move always relocates the item, and redraws so the dragged row
     * gets its highlight.
     */
    public void startDrag(String item) {
        mPosition = -1;
        mSortable = true;
        mDragString = item;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws after clearing mDragString so the highlight is removed.
     */
    public void stopDrag() {
        mPosition = -1;
        mSortable = false;
        mDragString = null;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps ArrayAdapter's own storage and mStrings in step; every add, insert, remove and clear
     * override updates both.
     */
    public class MyArrayAdapter extends ArrayAdapter<String> {

        private LayoutInflater mInflater;
        private ArrayList<String> mStrings = new ArrayList<>();
        private int mLayout;
        private Context mContext;
        public MyArrayAdapter(ArrayList<String> strings, Context context, int layout) {
            super(context, layout);
            for (int i = 0; i < strings.size(); ++i) {
                // Calls super.add directly, so the overridden add does not also append to the
                // default mStrings list before mStrings is replaced.
                super.add(strings.get(i));
            }
            // From here on, the overrides also modify the list object passed in by the caller.
            mStrings = strings;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = layout;
            mContext = context;

        }

        @Override
        public void add(String str) {
            super.add(str);
            mStrings.add(str);
        }

        @Override
        public void insert(String str, int index) {
            super.insert(str, index);
            mStrings.add(index, str);
        }

        @Override
        public void remove(String str) {
            super.remove(str);
            // Like ArrayAdapter.remove, this removes only the first equal element.
            mStrings.remove(str);
        }

        @Override
        public void clear() {
            super.clear();
            mStrings.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.kra_title);
                holder.handle = (ImageView) convertView.findViewById(R.id.kra_handle);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are drawn from mStrings, not from ArrayAdapter's storage.
            String str = mStrings.get(position);
            //The any keyword
            if (str.equals("")){
                holder.handle.setVisibility(View.INVISIBLE);
                holder.title.setText(mContext.getResources().getString(R.string.any_notif));
                // Recycled views may still carry a strike-through from an excluded keyword, so the
                // flag is cleared explicitly.
                holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else {
                holder.handle.setVisibility(View.VISIBLE);
                String displayed;
                // A leading '!' marks an excluded keyword, shown struck through
                if (str.charAt(0) == '!') {
                    displayed = str.substring(1);
                    holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else {
                    holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    displayed = str;
                }
                holder.title.setText(displayed);
            }
            // The listener is re-attached on every bind because a recycled row may now show a
            // different string.
            holder.handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only a press on the handle starts a drag, and the "any" entry never does.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !str.equals("")) {
                        startDrag(str);
                        return true;
                    }
                    return false;
                }
            });
            // Rows other than the dragged one are reset to transparent, because a recycled view
            // may still carry the highlight.
            if (mDragString != null && mDragString.equals(str)) {
                convertView.setBackgroundColor(Color.parseColor("#9933b5e5"));
                holder.title.setTextColor(getColor(R.color.white));

            } else {

                convertView.setBackgroundColor(Color.TRANSPARENT);
                holder.title.setTextColor(getColor(R.color.white));
                holder.title.setTextColor(getColor(R.color.gray));

            }

            return convertView;
        }
    }

   /**
    * Caches the title and handle lookups in the row's tag, so recycled rows skip findViewById.
    */
   static class ViewHolder {
        TextView title;
        ImageView handle;
    }
}
