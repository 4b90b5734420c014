/*
 * Binds StopoverItem rows to single text views, reusing a recycled view or inflating list_single.
 * An insertion row shows a fixed label instead of an address. A locked row is disabled and drawn
 * faded. The list is handed to ArrayAdapter, so changes to it appear after notifyDataSetChanged.
 */
package com.braladex.taxi.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.util.List;

/** The route's points and the places between them where a stop can be inserted. */
public class StopoverAdapter extends ArrayAdapter<StopoverAdapter.StopoverItem> {

    public static class StopoverItem {
        public String address;
        /**
         * Not shown by this adapter.
         */
        public String details;
        /** The route point, or for an insertion the point it follows. */
        public int index;
        /**
         * When true the row is disabled and drawn at 38% opacity.
         */
        public boolean locked;
        /**
         * When true the fixed insertion label replaces the address.
         */
        public boolean insertion;
    }

    public StopoverAdapter(Context context, List<StopoverItem> items) {
        super(context, R.layout.list_single, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_single, parent, false);
        }
        StopoverItem item = getItem(position);
        // The cast assumes list_single's root view is a TextView.
        TextView text = (TextView) view;
        text.setText(item.insertion ? "+ Остановка здесь" : item.address);
        text.setEnabled(!item.locked);
        // Greyed, since the theme's text colour does not change with the enabled state.
        text.setAlpha(item.locked ? 0.38f : 1f);
        return view;
    }
}
