/*
 * Shows the unlimit offers parsed from the XML text in App.state.unlimitDescriptions as a list.
 * onCreate fills it from whatever text is already stored, each resume asks the server for fresh
 * data, and a message of type 1 rebuilds the list from the updated state. Only Unlimit elements
 * with visibility 1 or 3 are listed.
 */
package com.braladex.taxi.activity;

import core.App;
import core.UnlimitItem;

import adapters.DescriptionsAdapter;

import app.network.Event;

import util.AlertUtils;

import xml.XmlUtils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.braladex.taxi.R;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class UnlimitDescriptionsActivity extends BaseActivity {
    MaterialButton closeButton;

    DescriptionsAdapter descriptionsAdapter;
    String cachedText;
    int screenMode;

    /**
     * internalCall is true only for the first build from onCreate and false when the type 1
     * handler calls.
     */
    void loadDescriptions(boolean internalCall) {
        try {
            String defaultText = "Вы получаете возможность брать любое количество заказов определённого типа (город, пригород, межгород) без оплаты комиссии в течение действия безлимита.";
            String descriptions = App.state.unlimitDescriptions;
            // Only a list already shown is kept; empty text is built again, so that a server
            // reply turns the initial blank placeholder into the unavailable notice.
            if (!TextUtils.isEmpty(descriptions) && TextUtils.equals(cachedText, descriptions))
                return;
            cachedText = descriptions;
            ArrayList<UnlimitItem> items = new ArrayList<>();
            if (!TextUtils.isEmpty(cachedText)) {
                int index = 0;
                for (Element dataItem : XmlUtils.getElements(XmlUtils.parse(cachedText), "Unlimit")) {
                    // index counts every Unlimit element, hidden ones included, so it matches the
                    // element's position in the XML: with visibilities 1, 2, 3 the listed items
                    // get indices 0 and 2.
                    UnlimitItem item = UnlimitItem.fromElement(dataItem, index++);
                    if (item.visibility == 3 || item.visibility == 1) {
                        items.add(item);
                    }
                }
            } else {
                defaultText = internalCall ? "" : "На текущий момент функция \"Безлимит\" недоступна";
            }
            // defaultText is passed along with the items whether or not any item was found.
            descriptionsAdapter = new DescriptionsAdapter(this, items, defaultText);
            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(descriptionsAdapter);
        } catch (Exception e) {
            // cachedText has already been updated, so the same text that failed is not parsed
            // again until it changes.
            AlertUtils.logException(e);
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492898);
        closeButton = (MaterialButton) findViewById(2131296375);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        screenMode = 1;
        // Builds from the stored text at once, before any reply to the request sent in onResume.
        loadDescriptions(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.tcpClient.requestUnlimits();
    }

    @Override
    public void onMessage(Event msg) {
        super.onMessage(msg);
        switch (msg.type) {
            case 1:
                loadDescriptions(false);
                break;
        }
    }
}
