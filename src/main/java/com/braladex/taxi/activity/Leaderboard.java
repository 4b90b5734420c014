/*
 * Shows the leaderboard list. onResume requests the data when connected. A type-45 event fills the
 * list, and a type-2 event requests the data again.
 */
package com.braladex.taxi.activity;

import core.App;

import android.os.Bundle;
import android.widget.ListView;

import app.network.Event;

import com.braladex.taxi.R;

import ui.LeaderboardAdapter;

public class Leaderboard extends BaseActivity
{
    private ListView listView;
	private LeaderboardAdapter adapter;

    private void updateAdapter()
    {
        // The adapter is created and attached on the first data event only. Later events call
        // refresh on the same adapter instead of replacing it.
        if (adapter == null)
        {
            adapter = new LeaderboardAdapter(this);
            listView.setAdapter(adapter);
            listView.invalidateViews();
        }
        else
            adapter.refresh();
    }

    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
	    listView = (ListView) findViewById(R.id.list_view);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}


	
	@Override
	protected void onResume() 
	{       		 		
		super.onResume();
        if (App.state.connected) {
            App.tcpClient.requestLeaderboard();
        }
	}


    @Override
    public void onMessage(Event event)
    {
        super.onMessage(event);
        switch (event.type)
        {
         case 45:
             updateAdapter();
             return;
         case 2:
            App.tcpClient.requestLeaderboard();
            break;
        }
    }	
	

}
