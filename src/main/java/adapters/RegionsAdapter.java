/*
 * A plain ArrayAdapter over the given list: each row is list_single filled with the item's
 * toString(), so that method decides the text shown.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.braladex.taxi.R;

import core.RegionItem;

import java.util.List;

/** Regions by name; each item is the RegionItem. */
public class RegionsAdapter extends ArrayAdapter<RegionItem> {

    public RegionsAdapter(Context context, List<RegionItem> regions) {
        super(context, R.layout.list_single, regions);
    }
}
