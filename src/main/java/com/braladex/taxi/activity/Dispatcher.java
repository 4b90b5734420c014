/*
 * Builds a menu of dispatcher actions and carries out the one tapped. loadMenu turns each message
 * template in App.state.messages into an item and adds a call-the-dispatcher item. It adds a
 * roadside order item only when App.state.roadsideOrdersEnabled is set, and events 9 and 12
 * rebuild the menu. Tapping a template sends it through App.tcpClient. The call item dials
 * App.state.phone once the CALL_PHONE permission is held. The roadside item asks the server for an
 * order, and event 72 then seeds App.state.routeRequest at the current point and opens
 * OrderOverview.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Message;
import core.RouteInfo.RoutePoint;
import core.RouteRequest;

import app.network.Event;

import com.braladex.taxi.R;

import util.AlertUtils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Dispatcher extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;

    /**
     * Pairs a menu kind with its data: a Message for templates, a caption string for the other two
     * kinds. ArrayAdapter labels each row with toString, so toString decides what the row shows.
     */
    class MenuItem {
        public MenuItemType type;
        Object payload;

        MenuItem(MenuItemType itemType, Object obj) {
            type = itemType;
            payload = obj;
        }

        @Override
        public String toString() {
            switch (type) {
                case ditMessageTemplate:
                    Message msg = (Message) payload;
                    return msg.text;

                case ditCallDisp:
                case ditRoadsideOrder:
                    return payload.toString();
            }

            // Reached only for a kind with no case above; such a row shows a fixed caption.
            return "Неизвестно";
        }
    }

    enum MenuItemType {
        ditMessageTemplate,
        ditCallDisp,
        ditRoadsideOrder
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_listview);
        listView = (ListView) findViewById(R.id.lv_gen);
        listView.setOnItemClickListener(this);
        loadMenu();
    }

    private void loadMenu() {
        // Without templates loaded, no menu is built at all, not even the call item. Events 9 and
        // 12 call this again once data arrives.
        if (App.state.messages == null)
            return;

        ArrayList<MenuItem> miList = new ArrayList<>();
        for (Message msg : App.state.messages)
            miList.add(new MenuItem(MenuItemType.ditMessageTemplate, msg));

        miList.add(new MenuItem(MenuItemType.ditCallDisp, "Позвонить диспетчеру"));

        if (App.state.roadsideOrdersEnabled)
            miList.add(new MenuItem(MenuItemType.ditRoadsideOrder, "Взять заказ с бордюра"));

        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(this, R.layout.list_single, miList);
        listView.setAdapter(adapter);
        listView.invalidateViews();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        MenuItem item = (MenuItem) adapterView.getItemAtPosition(i);
        switch (item.type) {
            case ditMessageTemplate:
                App.tcpClient.sendMessage((Message) item.payload);
                break;
            case ditCallDisp:
                if (App.state.phone == null)
                    return;

                // Without the permission, a dialog explains the need first, and only its runnable
                // asks the system. The answer returns to onRequestPermissionsResult under request
                // code 5, which then places the call.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    AlertUtils.showDialog(this, "Разрешение", "Для совершения звонков программе требуется разрешение на звонки.", new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(Dispatcher.this, new String[]{Manifest.permission.CALL_PHONE}, 5);
                        }
                    });
                } else {
                    callDispatcher();
                }
                break;
            case ditRoadsideOrder:
                App.tcpClient.requestRoadsideOrder();
                break;
        }
    }

    private void callDispatcher() {
        // Checked again because the permission result path also calls this, and ACTION_CALL needs
        // CALL_PHONE to be held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + App.state.phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 5:
                // An empty result array, as when the request is interrupted, counts as a refusal
                // and no call is made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callDispatcher();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onMessage(Event msg) {
        super.onMessage(msg);
        switch (msg.type) {
            case 16:
                App.showMessage("Запрос на отмену заказа принят. Ожидайте ...");
                onBackPressed();
                break;

            case 72:
                // From and to both start at the current point, and two named RoutePoint options
                // are added, before OrderOverview opens on this request.
                App.state.routeRequest = new RouteRequest();
                App.state.routeRequest.from = App.state.getCurrentPoint();
                App.state.routeRequest.to = App.state.getCurrentPoint();
                App.state.routeRequest.curbOption = new RoutePoint();
                App.state.routeRequest.cityOption = new RoutePoint();
                App.state.routeRequest.curbOption.name = "Бордюр";
                App.state.routeRequest.cityOption.name = "По городу";

                openActivity(OrderOverview.class);
                break;

            case 9:
            case 12:
                loadMenu();
                break;
            case 13:
                App.showMessage("Сообщение отправлено");
                break;
        }
    }
}
