/*
 * Main menu. loadTitles fills menuItems with fixed titles and includes the shift entry only when
 * shiftsEnabled is set. The same list backs MenuAdapter and onItemClick, which dispatches on the
 * title text. A pending startup dialog or hint takes the first taps before any item opens. Calling
 * the brigadier needs CALL_PHONE. Without it, an explanation dialog requests the permission with
 * code 5, and onRequestPermissionsResult places the call once it is granted. The adapter tints the
 * call item and shows badges for unread chats and the earn item.
 */
package com.braladex.taxi.activity;

import core.App;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braladex.taxi.R;

import utils.PermissionUtils;
import ui.ResourceUtils;

import util.AlertUtils;

import java.util.ArrayList;

public class MainInet extends ItemListActivity
{
    /**
     * This single list instance is passed to MenuAdapter, so refilling it in loadTitles changes
     * the adapter's data without a new adapter.
     */
    ArrayList<String> menuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BaseAdapter createAdapter()
    {
        // The titles must be loaded first, because the adapter reads menuItems directly.
        loadTitles();
        return new MenuAdapter(this, menuItems);
    }

    @Override
    protected ArrayList<String> loadTitles()
    {
        menuItems.clear();
        menuItems.add("Зарабатывать");
        // Because this item is optional, the items after it have no fixed position. This is why
        // clicks are resolved by title.
        if (App.state.shiftsEnabled)
        {
            menuItems.add("Записаться в смену");
        }
        menuItems.add("Чаты (Сообщения)");
        menuItems.add("Финансы");
        menuItems.add("Информация");

        menuItems.add("Позвонить бригадиру");
        return menuItems;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int index, long id)
    {
        // Positions outside the menu list are ignored.
        if (index < 0 || index >= menuItems.size())
            return;

            // If a startup dialog or hint is shown, the tap is consumed and the chosen item does
            // not open; the user taps again.
            if (handleStartupDialogs()) {
                return;
            }

            String item = menuItems.get(index);
            // Matched by title, so a title change must be made both here and in loadTitles.
            if(item.equals("Зарабатывать"))  {
                App.tcpClient.setWorkMode(false);
                startActivity(new Intent(this, Regions.class));
                return;
            }
            if(item.equals("Позвонить бригадиру")){
                // With no phone number stored, the tap does nothing.
                if (App.state.brigadierPhone == null) return;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    AlertUtils.showDialog(this, "Разрешение", "Для совершения звонков программе требуется разрешение на звонки.", new Runnable() {
                        public void run() {
                            // Request code 5 is matched by case 5 in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(MainInet.this, new String[]{Manifest.permission.CALL_PHONE}, 5);
                        }
                    });
                    return;
                }
                callBrigade();
                return;
            }
            if(item.equals("Чаты (Сообщения)"))  {
                startActivity(new Intent(this, ChatsAndMessagesActivity.class));
                return;
            }
            if(item.equals("Финансы"))  {
                startActivity(new Intent(this, Finance.class));
                return;
            }

            if(item.equals("Записаться в смену")) {
                // On supporting servers, the four cached timetable fields are cleared before the
                // newer timetable screen opens. Otherwise the old screen is used.
                if (App.state.supportsVersion("7.0.0.4022")) {
                    App.state.timetable = null;
                    App.state.timeTableDays = null;
                    App.state.timeTableShifts = null;
                    App.state.timeTableEntries = null;
                    startActivity(new Intent(this, DriverTimeTable.class));
                }else {
                    startActivity(new Intent(this, DriverTimeTableOld.class));
                }
                return;
            }

            if(item.equals("Информация"))  {
                startActivity(new Intent(this, CommonInfo.class));
                return;
            }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 5:{
                // The call is placed only on a grant; a denial ends here with no further prompt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callBrigade();
                }
                return;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean handleStartupDialogs() {
        // The hint is considered only when the dialog is not pending or could not be shown. Each
        // pending flag is cleared only when its show call returns true, so a failed show is
        // retried on the next tap.
        if (App.settings.isStartupDialogPending() && PermissionUtils.showStartupDialog(this)) {
            App.settings.setStartupDialogPending(false);
            return true;
        } else {
            if (App.settings.isStartupHintPending() && PermissionUtils.showStartupHint(this)) {
                App.settings.setStartupHintPending(false);
                return true;
            }
        }
        return false;
    }

    private void callBrigade() {
        // The permission is rechecked because this is also reached from the permission callback.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            return;
        // ACTION_CALL dials the brigadier's number directly instead of opening the dialer.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + App.state.brigadierPhone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public class MenuAdapter extends BaseAdapter {
        final Activity activity;
        final ArrayList<String> items;


        public MenuAdapter(Context context, ArrayList<String> items) {
            super();
            // The context must be an Activity, since getView uses its layout inflater.
            this.activity = (Activity) context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        private class ViewHolder {
            protected TextView title;

            protected TextView badge;
            protected View view;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            String item = (String) getItem(position);

            // A holder is created only when a row is inflated; recycled rows reuse the holder
            // stored in the view's tag.
            if (view == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.navdrawer_item, null);
                ViewHolder holder = new ViewHolder();
                holder.view = view;
                holder.title = view.findViewById(R.id.menutext);

                holder.badge = view.findViewById(R.id.badge_counter);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            holder.title.setText(item);
            // Like onItemClick, row styling matches on exact title text.
            if (item.equals("Позвонить бригадиру"))
                holder.title.setTextColor(ResourceUtils.getThemeColor(R.attr.colorAccent));
            else
                holder.title.setTextColor(ResourceUtils.getThemeColor(android.R.attr.textColor));

            // The badge shows only for chats with unread messages or for the earn item. For
            // example, 3 unread chats give a red "3", and 0 unread hides the badge with GONE.
            boolean visible = false;

            if (item.equals("Чаты (Сообщения)")) {
                int count = App.state.getUnreadChatCount();
                visible = count > 0;
                if (visible) {
                    holder.badge.setTextColor(ResourceUtils.getThemeColor(R.attr.colorAccentRed));
                    holder.badge.setText(Integer.toString(count));
                }
            }
            else if (item.equals("Зарабатывать")){
                visible = true;
                holder.badge.setTextColor(ResourceUtils.getThemeColor(R.attr.colorAccent));
                holder.badge.setText("₽");
            }
            holder.badge.setVisibility(visible ? View.VISIBLE : View.GONE);

            return view;
        }

    }

}
