/*
 * Base screen for lists whose adapter and titles come from subclasses through createAdapter and
 * loadTitles. Each onResume runs in order: a one-time permission prompt, a list refresh and a
 * session update. The adapter is created and attached on the first refresh only; later refreshes
 * call loadTitles and then notify the existing adapter. The permission flow has two steps:
 * checkPermissions shows an explanatory dialog whose button sends the system request with code 7,
 * and onRequestPermissionsResult handles that code by either offering to quit or restarting the
 * keep-alive service.
 */
package com.braladex.taxi.activity;

import core.App;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.network.Event;

import com.braladex.taxi.KeepAliveService;

import com.braladex.taxi.R;

import util.AlertUtils;

import java.util.ArrayList;

public abstract class ItemListActivity
        extends BaseActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Stays null until the first refreshList, which is how that method tells a first build from a
     * redraw.
     */
    private BaseAdapter adapter = null;
    private ListView listView;

    protected abstract BaseAdapter createAdapter();

    protected abstract ArrayList<String> loadTitles();

    /**
     * Set once the dialog has been shown, so the prompt appears at most once per activity instance
     * even if the user denies.
     */
    private boolean permissionsRequested = false;

    private void checkPermissions() {
        if (permissionsRequested)
            return;
        String[] permissions;
        // Storage write permission is added to the request only when AlertUtils.legacyStorage is
        // true.
        if (!AlertUtils.legacyStorage) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS};
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        boolean needRequest = false;
        boolean noLocation = false;
        boolean noNotifications = false;
        // Any missing permission triggers the request, but only missing location or notification
        // permissions add a line to the message; a missing storage permission adds none.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequest = true;
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    noLocation = true;
                } else if (permission.equals(Manifest.permission.POST_NOTIFICATIONS))
                    noNotifications = true;
            }
        }

        if (!needRequest)
            return;
        String msg = "Для работы программы (подбора заказов) и повышения лояльности клиента (клиент на карте видит ваше местоположение) необходимы следующие разрешения:";
        if (noLocation)
            msg += "<br/>- на доступ к данным о местоположении";
        if (noNotifications)
            msg += "<br/>- на оправку уведомлений";

        // Set before the dialog opens, so another onResume while the dialog is up cannot stack a
        // second one.
        permissionsRequested = true;
        AlertUtils.showDialog(this, "Разрешение", msg, new Runnable() {
            @Override
            public void run() {
                // Request code 7 is the value onRequestPermissionsResult checks to handle this
                // result itself.
                ActivityCompat.requestPermissions(ItemListActivity.this,
                        permissions, 7);
            }
        });
    }

    /**
     * CLEAR_TOP removes activities above an existing main activity, and SINGLE_TOP reuses that
     * instance instead of creating a new one.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, App.getMainActivityClass());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }

    private void refreshList() {
        if (adapter == null) {
            adapter = createAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        } else {
            loadTitles();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // An unauthorized session sends Back to the LoginInet screen instead of the normal back
        // handling.
        if(!App.session.authorized){
            startActivity(new Intent(this, LoginInet.class));
        }else {
            handleBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        listView = (ListView) findViewById(R.id.list_view);
        KeepAliveService.start(this);
        // Regions is opened on top of the list when App.showRegions is set at creation.
        if (App.showRegions)
            openActivity(Regions.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denying either location permission leaves only quitting; a cancelled request, with
        // empty results, counts as denied. The results for other permissions are not checked.
        if (requestCode == 7) {
            // Indexes 0 and 1 hold the two location permissions because checkPermissions always
            // lists them first.
            if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED ||
                    grantResults[1] != PackageManager.PERMISSION_GRANTED)
            {
                AlertUtils.showDialog(this, "Разрешение", "Работа программы без разрешения доступа к геоданным невозможна.",
                        new Runnable() {
                            @Override
                            public void run() {
                                quit();
                            }
                        });
            } else {
                // After location is granted the keep-alive service is started again; onCreate
                // already started it once.
                KeepAliveService.start(this);
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are checked before the list is built, so the dialog is queued first on the
        // first resume.
        checkPermissions();
        refreshList();
        App.session.update();
    }

    @Override
    public void onMessage(Event e) {
        super.onMessage(e);
        // Only events of type 9 or 2 refresh the list; every event is first handed to the base
        // class.
        if (e.type == 9 || e.type == 2)
            refreshList();
    }
}
