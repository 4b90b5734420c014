/*
 * Shows the orders kept in App.state.orders, reading that list on every call rather than holding
 * its own. The list view therefore updates only when refresh() is called after the orders change.
 * The details flag chooses what the same two text lines hold.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import core.App;
import core.Order;

/** The driver's orders; with details, each row also shows the route and the price. */
public class OrdersAdapter extends BaseAdapter {
    private final Context context;
    private final boolean details;

    public OrdersAdapter(Context context, boolean details) {
        this.context = context;
        this.details = details;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return App.state.orders.size();
    }

    @Override
    public Order getItem(int position) {
        return App.state.orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the order ids rather than positions, so an id follows its order when the
        // list is reordered.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Order order = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(details ? order.getTitle() : order.getRouteText());
        TextView second = view.findViewById(android.R.id.text2);
        // With details, the second line is the address, plus the price on its own line when there
        // is one; without details, the first line is the route and the second the destination.
        second.setText(details ? order.getAddressLine() + (order.hasPrice() ? "\n" + order.getPrice() : "") : order.getDestinationText());
        return view;
    }
}
