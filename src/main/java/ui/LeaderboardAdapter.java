package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import core.App;
import data.NameValue;

/** The leaderboard's rows: a driver and their score. */
public class LeaderboardAdapter extends BaseAdapter {
    private final Context context;

    public LeaderboardAdapter(Context context) {
        this.context = context;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return App.state.leaderboard.size();
    }

    @Override
    public NameValue getItem(int position) {
        return App.state.leaderboard.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        NameValue row = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(row.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(row.value);
        return view;
    }
}
