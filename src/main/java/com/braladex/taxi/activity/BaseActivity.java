/*
 * Common base for the screens. Each screen registers with App.tcpClient in onResume and
 * unregisters in onPause, so only the screen in front receives network callbacks. The final
 * onResponse and onError route those callbacks to onMessage and handleMessage, which subclasses
 * override. The class also holds small helpers for orders, views, menus and closing the app.
 */
package com.braladex.taxi.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.taxi.KeepAliveService;

import app.network.ConnectionListener;
import app.network.Event;
import core.App;
import core.Order;

/**
 * Base of the app's screens: while a screen is in front it listens to the network client, and
 * gets each reply in onMessage and each error in handleMessage.
 */
public class BaseActivity extends AppCompatActivity implements ConnectionListener {

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeListener in onPause: a screen in the background misses replies and
        // should reload state on resume.
        App.tcpClient.addListener(this);
    }

    @Override
    protected void onPause() {
        App.tcpClient.removeListener(this);
        super.onPause();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public final void onResponse(Event event) {
        onMessage(event);
    }

    @Override
    public final boolean onError(Event event) {
        // Final so that subclasses override handleMessage instead; its return value tells the
        // client whether to stop passing the error on.
        return handleMessage(event);
    }

    /** A reply of the server. */
    public void onMessage(Event event) {
    }

    /** An error; returns true when it is handled. By default its text is shown. */
    public boolean handleMessage(Event event) {
        App.showMessage(event.message);
        // Returning true means this default keeps the error from reaching any later listener.
        return true;
    }

    /** Puts the order the driver has taken among their orders, in place of an older copy. */
    public void applyOrder(Order order) {
        // Removing by id first keeps one copy per order; the new copy goes to the end of the list,
        // so a re-taken order moves last.
        App.state.removeOrder(order.id, App.state.orders);
        App.state.orders.add(order);
    }

    /** The order's comment, or nothing when it has none. */
    public static void bindOrderInfo(TextView view, Order order) {
        view.setText(order.getComment());
        // GONE rather than INVISIBLE, so an order without a comment takes up no space.
        view.setVisibility(order.hasComment() ? View.VISIBLE : View.GONE);
    }

    /** The order's price, or nothing when it has none. */
    public void showFare(TextView view, Order order) {
        view.setText(order.hasPrice() ? order.getPrice() : "");
        view.setVisibility(order.hasPrice() ? View.VISIBLE : View.GONE);
    }

    /** The options menu, emptied for the screen to fill. */
    public Menu prepareMenu(Menu menu) {
        menu.clear();
        return menu;
    }

    public void openActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    /** Back on the main menu: the app goes to the background and keeps running. */
    public void handleBack() {
        moveTaskToBack(true);
    }

    /** Closes the app: its screens, the connection and the service. */
    public void quit() {
        // The network client is stopped before the service, and finishAffinity then closes every
        // screen of this task.
        App.tcpClient.stop();
        stopService(new Intent(this, KeepAliveService.class));
        finishAffinity();
    }

    /** Hides the keyboard the field was typed on. */
    public void handleEditorAction(EditText field) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }
}
