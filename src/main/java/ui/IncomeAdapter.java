/*
 * Shows a list of NameValue rows in the platform's two-line list item, with the name on the first
 * line and the value on the second.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import data.NameValue;

import java.util.List;

/** Rows of a name over its value. */
public class IncomeAdapter extends ArrayAdapter<NameValue> {

    public IncomeAdapter(Context context, List<NameValue> rows) {
        super(context, android.R.layout.simple_list_item_2, rows);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused; a new one is inflated only when the list passes none.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        NameValue row = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(row.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(row.value);
        return view;
    }
}
