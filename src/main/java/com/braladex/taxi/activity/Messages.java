/*
 * Shows App.state.messages as a list. buildAdapter is static and is also used by NewMessages; it
 * turns the messages into title/text rows, newest first. onResume requests messages when
 * connected. A type-14 event stores the received list in App.state and redraws it, type 12 redraws
 * from state, and type 2 requests again. Tapping a message does nothing.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Message;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.network.Event;
import app.network.MessagesEvent;

import com.braladex.taxi.R;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messages extends BaseActivity implements AdapterView.OnItemClickListener
{
    private ListView listView;

    /**
     * Each row is inserted at index 0, so the rows come out reversed: messages A, B, C display as
     * C, B, A. Each row's text gets a blank line and the message time added.
     */
    public static SimpleAdapter buildAdapter(Context context, AbstractList<Message> messages) {
        List<Map<String, String>> entries = new ArrayList<>();
        for (Message message : messages) {
            Map<String, String> item = new HashMap<>();
            item.put("title", message.title);
            item.put("text", message.text + "\n\n"+ "Время сообщения: "+message.time);
            entries.add(0, item);
        }
        SimpleAdapter adapter = new SimpleAdapter(context,
                entries,
                R.layout.message_item,
                new String[] {"title", "text"},
                new int[] { android.R.id.text1,
                        android.R.id.text2 });
        return adapter;
    }

    private void refreshList() {
        // With no session or no messages, the current adapter stays unchanged.
        if (App.session != null && App.state.messages != null) {
            SimpleAdapter adapter = buildAdapter(this, App.state.messages);
            listView.setAdapter(adapter);
            listView.invalidateViews();
        }
    }
 
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        refreshList();
    }


    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id)
    {

    }

   
	@Override
	protected void onResume() 
	{       		 		
		super.onResume();
        if (App.state.connected) {
            App.tcpClient.requestMessages();
        }

	}

	@Override
    public void onMessage(Event event)
    {
        super.onMessage(event);
		switch (event.type)
		{
		case 12:
            refreshList();
			break;
		case 14:
            MessagesEvent messagesEvent = (MessagesEvent) event;
            // Replaces the shared message list in App.state, which other screens also read.
            App.state.messages = messagesEvent.messages;
            refreshList();
			break;
		case 2:
            App.tcpClient.requestMessages();
  			break;
		}
	}	
	
}
