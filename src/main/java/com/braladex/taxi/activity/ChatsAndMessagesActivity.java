/*
 * Two-item menu leading to chats or dispatcher messages. Choosing chats only requests chat
 * messages; the Chat screen opens when event 78 arrives in onMessage. Choosing messages opens
 * Messages when dispatcherMessageCount is above zero and otherwise shows a notice.
 */
package com.braladex.taxi.activity;

import core.App;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.network.Event;

import com.braladex.taxi.R;

import java.util.ArrayList;

public class ChatsAndMessagesActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    private ListView listView;
    ArrayList<String> menuItems;

    protected
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        menuItems = new ArrayList<>();
        menuItems.add("Чаты");
        menuItems.add("Сообщения");

        setContentView(R.layout.page_list);

        listView = (ListView) findViewById(R.id.pageListView);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.page_list_item, menuItems);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
    }

    public
    void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                     long id)
    {
        if (position < 0 || position >= menuItems.size())
            return;

        // Items are matched by label text, so these strings must stay equal to those added in
        // onCreate.
        String item = menuItems.get(position);

        if (item.equals("Чаты"))
        {
            App.tcpClient.requestChatMessages(false);
        }
        else if (item.equals("Сообщения"))
        {
            if (App.state.dispatcherMessageCount > 0)
            {
                startActivity(new Intent(ChatsAndMessagesActivity.this, Messages.class));
            }
            else
            {
                App.showMessage("Для вас нет сообщений от диспетчера");
            }
        }
    }

    @Override
    public void onMessage(Event event)
    {
        super.onMessage(event);
        switch(event.type)
        {
            case 78:
                openActivity(Chat.class);
                break;
        }
    }
}
