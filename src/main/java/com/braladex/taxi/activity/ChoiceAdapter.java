/*
 * Shows a list of Choice items, each row with the item's name and a text label for its numeric
 * state. Tapping a row, its title or its status steps that item's state through 0, 1, 2, 3 and
 * back to 0. Only items whose id is at least the selectedId given to the constructor respond to
 * taps; rows below it are drawn faded. The state change is written straight into the Choice
 * objects of the caller's list, then the adapter asks the list to redraw.
 */
package com.braladex.taxi.activity;

import core.Choice;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.util.ArrayList;

class ChoiceAdapter extends BaseAdapter {
    /**
     * Caches a row's two text views; getChoice reads the Choice that getView stores as the title's
     * tag, so it is only meaningful once the row has been bound.
     */
    static class ChoiceViewHolder {
        TextView title;
        TextView status;

        Choice getChoice() {
            return (Choice) title.getTag();
        }
    }

    private long selectedId;
    /**
     * Separate copy of the id and state of the item whose id equals selectedId at construction; if
     * no item matches it keeps a freshly constructed Choice, and if several match the last one
     * wins.
     */
    private Choice selected;
    private Activity activity;
    private ArrayList<Choice> items;

    ChoiceAdapter(Activity activity, ArrayList<Choice> items, long selectedId) {
        this.selected = new Choice();
        this.activity = activity;
        this.items = items;
        this.selectedId = selectedId;
        for (Choice item : items) {
            if (item.id == selectedId) {
                selected.id = item.id;
                selected.state = item.state;
            }
        }
    }

    /**
     * Replaces only the alpha of the text, hint and link colour lists and of any compound
     * drawables; 255 is opaque, and the 145 used for locked rows is about 57 percent.
     */
    public static void setTextAlpha(TextView textView, int alpha) {
        textView.setTextColor(textView.getTextColors().withAlpha(alpha));
        textView.setHintTextColor(textView.getHintTextColors().withAlpha(alpha));
        textView.setLinkTextColor(textView.getLinkTextColors().withAlpha(alpha));
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Shared by the title and status views of every row; their tag is the Choice bound by the
     * latest getView, so a recycled view always acts on its current item.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Choice item = (Choice) v.getTag();
            cycleState(item);
        }
    };

    /**
     * Example: with selectedId 5, an item with id 4 is locked while ids 5 and above can be cycled.
     */
    boolean isSelectable(Choice item) {
        return item.id >= this.selectedId;
    }

    void cycleState(Choice item) {
        if (!isSelectable(item))
            return;

        // A state outside 0 to 3 is left unchanged, but the list is still redrawn.
        switch (item.state) {
            case 0:
                item.state = 1;
                break;
            case 1:
                item.state = 2;
                break;
            case 2:
                item.state = 3;
                break;
            case 3:
                item.state = 0;
                break;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views and listeners are created only for a new row; a recycled convertView keeps them
        // and is just rebound below.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.choice_item, null);
            ChoiceViewHolder holder = new ChoiceViewHolder();
            holder.title = convertView.findViewById(R.id.trip_label_summary);
            holder.status = convertView.findViewById(R.id.choice_label_state);
            convertView.setTag(holder);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole-row click goes through the holder to the title's tag, so it
                    // reaches the same Choice as a tap on the title or status.
                    ChoiceViewHolder holder = (ChoiceViewHolder) v.getTag();
                    cycleState(holder.getChoice());
                }
            });
            holder.title.setOnClickListener(clickListener);
            holder.status.setOnClickListener(clickListener);
        }
        ChoiceViewHolder holder = (ChoiceViewHolder) convertView.getTag();
        Choice choice = items.get(position);
        // Tags must be reset on every bind, or a recycled row would keep acting on the choice it
        // showed before.
        holder.title.setTag(choice);
        holder.title.setText(choice.name);
        holder.status.setTag(choice);
        holder.status.setText(Choice.stateName(choice.state));
        int alpha = isSelectable(choice) ? 255 : 145;
        setTextAlpha(holder.title, alpha);
        setTextAlpha(holder.status, alpha);
        return convertView;
    }

}
