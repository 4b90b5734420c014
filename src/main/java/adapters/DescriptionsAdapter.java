/*
 * Feeds a list view with one text row per unlimited plan, each showing the plan's name above its
 * description. An empty plan list still yields a single row holding the default text, so the list
 * is never blank. The list is held as given and read on every call.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;

import core.UnlimitItem;

import java.util.List;

/** The unlimited plans' descriptions; with none, the default text as the only row. */
public class DescriptionsAdapter extends BaseAdapter {
    private final Context context;
    private final List<UnlimitItem> items;
    private final String defaultText;

    public DescriptionsAdapter(Context context, List<UnlimitItem> items, String defaultText) {
        this.context = context;
        this.items = items;
        this.defaultText = defaultText;
    }

    @Override
    public int getCount() {
        // An empty list still reports 1, so the default text gets its row; otherwise there is one
        // row per plan.
        return items.isEmpty() ? 1 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a String for the default row and an UnlimitItem otherwise, so callers must check
        // the type of what they get.
        return items.isEmpty() ? defaultText : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Recycled rows are reused, and the cast below needs the root of list_single to be a
            // TextView.
            view = LayoutInflater.from(context).inflate(R.layout.list_single, parent, false);
        }
        String text;
        if (items.isEmpty()) {
            text = defaultText;
        } else {
            UnlimitItem item = items.get(position);
            text = item.name + "\n" + item.description;
        }
        ((TextView) view).setText(text);
        return view;
    }
}
