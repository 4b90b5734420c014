/*
 * Menu of the finance screens: a list of labels where a clicked position opens the screen at the
 * same index.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braladex.taxi.R;

/** The driver's money: a row for each of its screens. */
public class Finance extends BaseActivity {
    private static final String[] TITLES = {"Доход", "Перевод водителю", "Безлимит", "Рейтинг"};
    /**
     * Parallel to TITLES: a click uses one position for both arrays, so they must keep the same
     * length and order, or a click can index past SCREENS.
     */
    private static final Class<?>[] SCREENS = {DriverIncomeActivity.class, Transfer.class,
            UnlimitDescriptionsActivity.class, Leaderboard.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        ListView list = findViewById(R.id.list_view);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, TITLES));
        list.setOnItemClickListener((parent, view, position, id) -> openActivity(SCREENS[position]));
    }
}
