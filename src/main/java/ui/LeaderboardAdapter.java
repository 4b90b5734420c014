/*
 * Lists App.state.leaderboard through IncomeAdapter.
 */
package ui;

import android.content.Context;

import core.App;

/** The leaderboard's rows, a driver over their score, as App.state holds them. */
public class LeaderboardAdapter extends IncomeAdapter {

    public LeaderboardAdapter(Context context) {
        super(context, App.state.leaderboard);
    }

    /**
     * The adapter keeps that same list, so after the list changes in place this redraws the rows.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
