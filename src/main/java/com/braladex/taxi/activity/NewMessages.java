/*
 * Shows the unread messages from App.state.newMessages under a title with the count and inflected
 * words. The shown flag stays set while the screen is open. Leaving by the button or back marks
 * each displayed message read on the server, removes it from the shared list and clears the flag.
 * The list is rebuilt on every resume, and the screen closes when there is nothing new.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Message;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import com.braladex.taxi.R;

import app.util.PluralUtils;

import java.util.ArrayList;

public class NewMessages extends BaseActivity implements View.OnClickListener
{
    private ListView listView;
    private MaterialButton continueButton;
    private TextView titleTextView;

    /**
     * Holds the messages on screen. Only these are marked read on leaving, so messages that arrive
     * after the last rebuild stay pending.
     */
    private ArrayList<Message> newMessages;

    private void showNewMessages() {
        App.state.setNewMessagesShown(true);
        // A copy is taken so onBackPressed can remove from App.state.newMessages while iterating
        // over this snapshot.
        newMessages = new ArrayList<>(App.state.newMessages);
        if (newMessages.size() == 0) {
            // With an empty snapshot, onBackPressed sends nothing and clears the shown flag, and
            // this method returns before setting the title or adapter.
            onBackPressed();
            return;
        }
        String formatTitle = "У вас %d %s %s";
        // The count fills %d. PluralUtils chooses each of the two words from the three forms given
        // for that count.
        titleTextView.setText(String.format(formatTitle, newMessages.size(), PluralUtils.plural(newMessages.size(), "новое", "новых", "новых"),  PluralUtils.plural(newMessages.size(), "сообщение", "сообщения", "сообщений")));

        SimpleAdapter adapter = Messages.buildAdapter(this, newMessages);
        listView.setAdapter(adapter);
        listView.invalidateViews();
    }

    @Override
    public void onBackPressed()
    {
        if (newMessages != null) {
            // Each snapshot message is sent as read and removed from the shared list. An empty
            // snapshot sends nothing.
            for (Message message : newMessages) {
                App.tcpClient.markMessageRead(message.id);
                App.state.newMessages.remove(message);
            }
        }
        App.state.setNewMessagesShown(false);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_messages);
        listView = (ListView) findViewById(R.id.new_messages_list);
        continueButton = (MaterialButton) findViewById(R.id.new_messages_ok);
        titleTextView = (TextView) findViewById(R.id.new_messages_title);
        continueButton.setOnClickListener(this);
        // onResume runs after onCreate, so the list is built twice on first display.
        showNewMessages();
        App.announcer.announce(R.string.new_message);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        showNewMessages();

    }
}
