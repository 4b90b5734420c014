/*
 * Builds an info menu from what App.state holds: corporate info only when corpInfoItems is
 * non-empty, the instruction only when present, and About always. Taps are dispatched by label
 * text to CorpInfoSectionList, FullScreenMessage or About.
 */
package com.braladex.taxi.activity;

import core.App;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braladex.taxi.R;

import java.util.ArrayList;

public class CommonInfo extends BaseActivity implements AdapterView.OnItemClickListener
{
    private ListView listView;
    ArrayList<String> menuItems;

    protected
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Because the first two items are optional, positions shift with state, which is why
        // onItemClick matches labels rather than positions.
        menuItems = new ArrayList<>();
        if (App.state.corpInfoItems != null && App.state.corpInfoItems.length != 0)
            menuItems.add("Корпоративная информация");
        if (App.state.instruction != null)
            menuItems.add("Инструкция");
        menuItems.add("О программе");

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

        // The label must equal one of the strings added in onCreate; any other text does nothing.
        String item = menuItems.get(position);

        if (item.equals("Корпоративная информация"))
        {
            startActivity(new Intent(CommonInfo.this, CorpInfoSectionList.class));
        }
        else if (item.equals("Инструкция"))
        {
            FullScreenMessage.show(this, App.state.instruction);
        }
        else if (item.equals("О программе"))
        {
            startActivity(new Intent(CommonInfo.this, About.class));
        }

    }
}
