/*
 * Reads App.state.chatMessages directly at each call instead of keeping a copy, so the adapter
 * holds no data of its own. After load changes the chat, callers must call refresh so the list
 * view reads it again. Each recycled message_item row shows the title and time on one line and the
 * text below.
 */
package core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;

/** The chat's messages, oldest first. */
public class ChatAdapter extends BaseAdapter {
    private final Context context;

    public ChatAdapter(Context context) {
        this.context = context;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** The list position of the message with that id, or 0 when it is not listed. */
    public int getPositionOf(int messageId) {
        for (int i = 0; i < getCount(); i++) {
            // A linear scan. A missing id gives 0, the same position as the oldest message.
            if (getItem(i).id == messageId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return App.state.chatMessages.size();
    }

    @Override
    public Message getItem(int position) {
        return App.state.chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The message id serves as the item id.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.message_item, parent, false);
        }
        Message message = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(message.title + "  " + message.time);
        ((TextView) view.findViewById(android.R.id.text2)).setText(message.text);
        return view;
    }
}
