/*
 * Drives the screen for one taxi order. On each refresh it looks the order up by orderId in
 * App.state, draws its status, route, timers, taximeter figures and any second order, and turns
 * button taps into requests on App.tcpClient. Server replies arrive in onMessage, which updates
 * order.status and redraws. A 900 ms timer, started in onResume and stopped in onPause, redraws in
 * between. Completion runs through completeOrder, then either the askCost dialog or setOrderCost,
 * and the status-4 reply leaves the screen through navigateBack. The layout, the stops list and
 * the view toggle all depend on shortView, which readIntent must set before setContentView runs.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Dialogs;
import core.MapLauncher;
import core.Order;
import core.RouteInfo;

import adapters.OrdersAdapter;

import taximeter.FareCalculator;
import taximeter.LocationFix;
import taximeter.Tariff;

import geo.LocationStatus;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.network.CostEvent;
import app.network.Event;
import app.network.MenuEvent;

import ui.DrawableUtil;
import utils.PhoneParser;
import ui.ResourceUtils;

import util.AlertUtils;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for the order identified by orderId. It shows the order's status, route, timers and
 * taximeter data, plus a second order from findSecondOrder, and it sends status changes through
 * App.tcpClient. The fields below are filled in onCreate from the layout that shortView selects.
 */
public class CurrentOrder extends BaseActivity {

    // Menu item ids
    private final int menuIdHome = 0;
    private final int menuIdCall = 1;
    private final int menuIdComplaint = 4;
    private final int menuIdFromOverview = 7;
    private final int menuIdToOverview = 8;
    private final int menuIdStopover = 9;
    private final int menuIdCancel = 10;
    private final int menuIdQr = 11;
    private final int menuIdChangeCity = 12;

    private final int stateIdle = 0;
    private final int stateActive = 1;

    /**
     * Read from the intent by readIntent. Every method re-fetches the order through
     * App.state.findOrder(orderId) instead of holding an Order, so an order the server has removed
     * shows up as null everywhere.
     */
    int orderId;
    /**
     * Created by startRefreshTimer, then cancelled and cleared by stopRefresh. A cancelled
     * java.util.Timer cannot take new tasks, so each resume builds a fresh one.
     */
    Timer refreshTimer;
    /**
     * Time of the last tap that requested status 3. OnStatusButtonClick compares against it to
     * catch a completion tap that follows within 3000 ms.
     */
    private long lastStatusTapTime = 0L;

    // Views
    ScrollView scrollView;
    View headerView;
    View meterBar;
    View fullViewButton;
    View shortViewButton;
    View meterPanel;

    TextView statusText;
    TextView routeText;
    TextView destinationText;
    TextView destinationLabel;
    TextView arrivalLabel;
    TextView arrivalValue;
    TextView waitLabel;
    TextView waitValue;
    TextView pickupTimeView;
    TextView inRouteView;
    TextView destinationTimeView;

    TextView secondBonusLabel;
    TextView bonusLabel;
    TextView extraFeeLabel;
    TextView extraFeeValue;

    TextView nextTitle;
    TextView nextPickupLabel;
    TextView nextAddressText;
    TextView nextExtraLabel;
    TextView nextExtraText;

    TextView commentLabel;
    TextView commentText;
    MaterialButton callClientButton;
    MaterialButton actionButton;
    MaterialButton routeButton;
    ImageView pickupIcon;
    ImageView pickupIconSecond;
    ImageView addressIcon;
    ImageView addressIconSecond;

    TextView costText;
    TextView durationText;
    TextView distanceText;
    TextView currencyText;
    ImageView meterIcon;
    TextView fareTextView;

    /**
     * Looked up only in the short layout, by setupStopsList; refreshUi tests it for null before
     * touching the adapter.
     */
    ListView stopsList;
    OrdersAdapter stopsAdapter;

    /**
     * These items are created in onCreateOptionsMenu, so they stay null until the menu exists;
     * refreshUi checks each one before setting its visibility.
     */
    MenuItem fromOverviewItem;
    MenuItem toOverviewItem;
    MenuItem stopoverItem;
    MenuItem cancelItem;
    MenuItem qrPaymentItem;
    MenuItem changeCityItem;

    /**
     * Both lists are rebuilt together by showAddresses each time the chooser opens. Because they
     * stay index-aligned, the dialog's which index picks the matching LocationStatus.
     */
    ArrayList<String> addressLabels = new ArrayList<>();
    ArrayList<LocationStatus> addressList = new ArrayList<>();

    /**
     * Filled by onCreateContextMenu. Menu item id i+1 maps to index i here when
     * onContextItemSelected runs.
     */
    ArrayList<String> phoneNumbers = new ArrayList<>();
    /**
     * Number chosen from the context menu. It is kept across the permission request so callPhone
     * can dial it once request code 6 comes back.
     */
    String pendingPhone = null;

    /**
     * Set once from the isShortView extra. It picks the layout, hides the header and enables the
     * stops list; switchView never flips it in place but opens or closes another instance instead.
     */
    private boolean shortView;
    private boolean finishingOrder = false; // true when the order was finished with zero cost

    /**
     * Handles server events by numeric type, only for this screen's order. The branches write the
     * new status into the shared Order before redrawing, so refreshUi and the menu see the updated
     * fields.
     */
    @Override
    public void onMessage(Event e) {
        super.onMessage(e);
        Order order = App.state.findOrder(orderId);
        // When the order is gone, only a type 9 event leaves the screen; every other event is
        // dropped without touching the UI.
        if (order == null) {
            if (e.type == 9)
                navigateBack();
            return;
        }
        switch (e.type) {
            case 9:
                refreshUi();
                break;

            case 16:
                // setReady(false) is called in onResume, after a stopover resume and after an
                // intercity request. This branch and the type 11 branch are the ones that set it
                // back to true.
                App.tcpClient.setReady(true);
                int newStatus = ((MenuEvent) e).status;
                switch (newStatus) {
                    case 2:
                        order.status = newStatus;
                        App.showMessage("Ждите клиента");
                        refreshUi();
                        break;
                    case 3:
                        order.status = newStatus;
                        // && binds tighter than ||, so the meter starts for meterMode 0 always and
                        // for meterMode 1 only when isMeterEnabled() is true. completeOrder,
                        // showCurrentTrip and updateButtons use the same test.
                        if (order.meterMode == 0 || order.meterMode == 1 && order.isMeterEnabled()) App.taximeter.start(order);
                        App.showMessage("Счастливого пути");
                        refreshUi();
                        break;
                    case 4:
                        App.taximeter.reset();
                        // finishingOrder is true only after completeOrder took the zero-cost path,
                        // so the cost message appears just for that path; it shows whatever
                        // order.cost holds at this point.
                        if (finishingOrder) {
                            App.showMessage("Заказ выполнен \n Стоимость заказа для клиента: " + order.cost + " " + App.state.currency);
                        }
                        navigateBack();
                        break;
                    case 25:
                        order.status = newStatus;
                        App.showMessage("Звоним клиенту");
                        refreshUi();
                        break;
                    // Status 26 is what setOrderCost requests for payment kinds 4, 5 and 7, so its
                    // arrival opens the QR payment screen straight away.
                    case 26:
                        order.status = newStatus;
                        refreshUi();
                        openQrPayment(order.id);
                        break;
                }
                break;

            case 33:
                // The event's cost overwrites order.cost before either branch runs, so the floor
                // check in askCost later compares against this value.
                int orderCostValue = order.cost = ((CostEvent) e).cost;
                // With askCostOnComplete the driver confirms in the dialog, whose OK button goes
                // through setOrderCost; otherwise status 4 is requested directly.
                if (App.state.askCostOnComplete) {
                    askCost(orderCostValue);
                } else {
                    App.tcpClient.changeOrderStatus(order.id, 4);
                }
                break;

            case 36:
                // callClient asks the server through requestClientCall, and this event is the
                // reply that actually dials the client.
                callClientDirect();
                break;

            case 105:
                App.showMessage("Тариф заказа изменён на Межгород");
                break;

            case 95:
                App.showMessage("Способ оплаты заказа изменён");
                break;

            case 40:
                // The message shows only while the order is in status 15, the state in which the
                // action button requests cost clarification.
                if (order.status != 15) return;
                App.showMessage("Ожидайте пока диспетчер уточнит стоимость");
                break;

            case 77:
                App.showMessage("Ваша жалоба на заказ принята");
                // A complaint result also updates the order as below
            case 11:
                // Status 11 makes showTimers count down to the pickup time. updateButtons drops
                // the action button for it through its default branch.
                App.tcpClient.setReady(true);
                order.status = 11;
                applyOrder(order);
                refreshUi();
                break;

            default:
                break;
        }
    }

    // === Menu handling ===

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items map to the ids assigned in onCreateOptionsMenu. Every branch falls through to the
        // superclass call, whose result goes back to the framework.
        Order order = App.state.findOrder(orderId);
        // order may be null here, once the server has removed it; the items that need it skip.
        switch (item.getItemId()) {
            // Starts Dispatcher without finishing this screen, so back returns here.
            case menuIdHome:
                startActivity(new Intent(this, Dispatcher.class));
                break;

            case menuIdCall:
                callClient();
                break;

            case menuIdComplaint:
                if (order != null)
                    App.tcpClient.complainAboutOrder(order.id);
                break;

            case menuIdFromOverview:
            // Both overview items share one launch; the boolean tells ShowAddress whether the
            // "from" item was chosen.
            case menuIdToOverview:
                if (order != null)
                    ShowAddress.launchAddress(this, order, item.getItemId() == menuIdFromOverview);
                break;

            case menuIdStopover:
                openStopover();
                break;

            case menuIdCancel:
                // openCancelOrder does its own null check, so it receives the order exactly as
                // found.
                openCancelOrder(order);
                break;

            case menuIdQr:
                if (order != null)
                    confirmPaymentChange(order.id);
                break;

            case menuIdChangeCity:
                if (order != null)
                    confirmTariffChange(order.id);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the cancel screen out of the back stack, so once the user
     * leaves it, back does not return to it.
     */
    private void openCancelOrder(Order order) {
        if (order == null)
            return;

        Intent intent = new Intent(this, CancelOrderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("orderId", orderId);
        startActivity(intent);
    }

    /**
     * refreshUi offers the stopover item only in status 3, when the order is not already at a
     * stopover.
     */
    private void openStopover() {
        Intent intent = new Intent(this, StopoverActivity.class);
        intent.putExtra("orderId", orderId);
        startActivity(intent);
    }

    /**
     * Takes the id as a parameter; both callers pass order.id from the order they looked up.
     */
    private void openQrPayment(int orderId) {
        Intent intent = new Intent(this, QRPaymentKindActivity.class);
        intent.putExtra("orderId", orderId);
        startActivity(intent);
    }

    /**
     * Show address chooser.
     */
    private void showAddresses(Order order) {
        // The builder lists the order's points so the driver can pick which one to open in a map
        // app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        addressLabels = new ArrayList<>();
        addressList = new ArrayList<>();
        // Starts at index 1, so point 0 is never listed, and points for which isPointSet is false
        // are skipped. If no point is set, the chooser opens with an empty list.
        for (int i = 1; i < order.getPointCount(); i++) {
            if (order.isPointSet(i)) {
                addressLabels.add(order.getPointLabel(i));
                addressList.add(order.getPoint(i));
            }
        }

        String[] items = new String[addressLabels.size()];
        addressLabels.toArray(items);

        // Item 0 is pre-checked, but only a tap fires onClick, which opens the tapped point in a
        // map. A single-choice list does not dismiss itself, so the driver can open several points
        // in turn.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Map launch errors are logged instead of thrown, leaving the dialog usable.
                try {
                    LocationStatus l = addressList.get(which);
                    MapLauncher.open(CurrentOrder.this, l);
                } catch (Exception e) {
                    AlertUtils.logError(e.getMessage());
                }
            }
        });

        builder.setTitle("Адреса");
        builder.show();
    }

    /**
     * Open navigator with route.
     */
    public void OnRouteButtonClick(View v) {
        try {
            Order order = App.state.findOrder(orderId);
            if (order == null) return;

            // The statuses here match hasRouteTarget, which hides the route button for all others.
            // Status 1 targets the pickup; the later statuses target the destination points.
            switch (order.status) {
                case 1:
                    LocationStatus pickup = order.getPickup();
                    MapLauncher.open(this, pickup);
                    break;

                case 2:
                case 3:
                case 25:
                case 26:
                    // With exactly two points the destination opens directly; any other count
                    // shows the chooser built from points 1 onward.
                    if (order.getPointCount() == 2) {
                        LocationStatus destination = order.getDestination();
                        MapLauncher.open(this, destination);
                    } else {
                        showAddresses(order);
                    }
                    break;
            }
        } catch (Exception e) {
            AlertUtils.logError(e.getMessage());
        }
    }

    /**
     * Status button: На месте / Повёз / Выполнил
     */
    public void OnStatusButtonClick(View v) {
        Order order = App.state.findOrder(orderId);

        if (order == null) {
            navigateBack();
            return;
        }

        // Each branch matches the label and icon that updateButtons gives the action button for
        // that status.
        switch (order.status) {
            // Status 1 requests 2; the type 16 reply stores it, and showTimers then counts the
            // free waiting time.
            case 1:
                App.tcpClient.changeOrderStatus(order.id, 2);
                break;

            case 3:
                // At a stopover the same button resumes the trip instead of completing it,
                // matching the resume label from updateButtons.
                if (order.isAtStopover()) {
                    App.tcpClient.resumeFromStopover(order.id, order.getStopoverIndex());
                    App.tcpClient.setReady(false);
                    break;
                }
                // Catches a double tap. lastStatusTapTime is set when status 3 is requested, so a
                // completion tap 2000 ms later (2000 < 3000) asks for confirmation, while one 5000
                // ms later completes straight away.
                if (System.currentTimeMillis() - lastStatusTapTime < 3000) {
                    AlertUtils.confirm(this,
                            "Выполнение заказа",
                            "Вы нажали \"Повёз\" менее 3-х секунд назад. Всё равно выполнить заказ?",
                            "Выполнить",
                            "Закрыть",
                            new Runnable() {
                                @Override
                                public void run() {
                                    completeOrder();
                                }
                            }, null);
                } else {
                    completeOrder();
                }
                break;

            case 15:
                App.tcpClient.requestCostClarification(order.id, "Уточнить стоимость", "Уточнить стоимость по заказу");
                break;

            case 26:
                openQrPayment(order.id);
                break;

            case 2:
            case 25:
                // Unlike the start test in onMessage, meterMode 1 blocks here whether or not its
                // meter is enabled. The check refuses to start an order while App.taximeter runs
                // or App.state already holds a taximeter order.
                if ((order.meterMode == 0 || order.meterMode == 1) && (App.taximeter.isRunning() || App.state.getTaximeterOrder() != null)) {
                    App.showMessage("Вы не можете начать выполнять второй заказ по таксометру пока не выполните первый");
                    break;
                }
                // Recorded before the request is sent, so the 3-second check in the status 3
                // branch measures from this tap.
                lastStatusTapTime = System.currentTimeMillis();
                App.tcpClient.changeOrderStatus(order.id, 3);
                break;
        }
    }

    /**
     * Re-fetches the order because this can also run later, from the confirmation dialog, after
     * the order has changed or gone.
     */
    private void completeOrder() {
        Order order = App.state.findOrder(orderId);
        if (order == null) {
            navigateBack();
            return;
        }

        if (order.cost == 0) { // Cost in order is zero, complete without confirmation
            App.tcpClient.finishOrder(order.id);
            // Read by the status-4 branch of onMessage to show the final cost message.
            finishingOrder = true;
        } else {
            // -1 marks that no LocationFix was taken. It is the cost setOrderCost sends when the
            // meter is off or has no reading.
            int cost = -1;
            String report = null;

            // Same meter test as the start in onMessage. The current LocationFix is read and the
            // meter stopped on this path even when a cost dialog follows.
            if (order.meterMode == 0 || order.meterMode == 1 && order.isMeterEnabled()) {
                LocationFix f = App.taximeter.getCurrentFix();
                App.taximeter.stop();

                if (f != null) {
                    cost = f.cost;
                    report = f.toReport().toString();
                    // supportsVersion decides both sends. Without support for the newer version
                    // string, the meter cost goes out in its own request, plus a report when the
                    // older string is supported.
                    if (!App.state.supportsVersion("7.0.0.2759")) {
                        App.tcpClient.sendTaximeterCost(order.id, f.cost);
                        if (App.state.supportsVersion("7.0.0.1634")) {
                            App.tcpClient.sendReport("Данные таксометра", report, 4);
                        }
                    }
                }
            }

            // The dialog is pre-filled with the larger of the meter and order costs. With an order
            // cost of 400, a meter cost of 450 gives 450, while no reading (-1) or a meter cost of
            // 380 gives 400.
            if (App.state.askCostOnComplete) {
                if (cost <= order.cost)
                    askCost(order.cost);
                else
                    askCost(cost);
            } else {
                setOrderCost(order, cost, report);
            }

            // Cleared on this path, so the status-4 reply after a non-zero completion leaves
            // without the cost message.
            finishingOrder = false;
        }
    }

    /**
     * Chooses the next status by payment kind. Kinds 4, 5 and 7 move to 26, whose reply opens QR
     * payment; all others move to 4, whose reply resets the meter and leaves the screen.
     */
    private void setOrderCost(Order order, int cost, String comment) {
        int status = 4;
        if (order.paymentKind == 4
                || order.paymentKind == 5
                || order.paymentKind == 7)
            status = 26;
        App.tcpClient.sendOrderCost(order.id, status, cost, comment);
    }

    /**
     * Ask driver to confirm or edit order cost.
     */
    private void askCost(final int v) {
        // The dialog reopens itself until it gets a valid number at or above the dispatcher's
        // cost, then sends that cost through setOrderCost.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Введите стоимость заказа");

        builder.setMessage("Стоимость: ");

        final EditText input = new EditText(this);
        // v only pre-fills the field; the floor is re-read from order.cost when OK is pressed.
        input.setText(String.valueOf(v));

        // Number input excludes signs and separators, so parseInt fails only on empty text or a
        // value beyond int range, such as 99999999999.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int cost = Integer.parseInt(input.getText().toString());
                    Order order = App.state.findOrder(orderId);
                    // A cost below the dispatcher's reopens the dialog pre-filled with order.cost;
                    // for example, order 400 and typed 350 reopens it with 400.
                    if (cost < order.cost) {
                        App.showMessage("Стоимость проезда не может быть меньше, чем назначил диспетчер");
                        askCost(order.cost);
                        return;
                    }
                    // The request carries the typed cost; order.cost is updated locally right
                    // after, so later checks use it as the new floor.
                    setOrderCost(order, cost, "Стоимость введена водителем");
                    order.cost = cost;
                } catch (NumberFormatException e) {
                    // Empty or unparsable input reopens the dialog with the original v.
                    App.showMessage("Неверная стоимость \n Введена некорректная стоимость проезда");
                    askCost(v);
                }
            }
        });

        builder.show();
    }


    // === Navigation ===

    public void navigateBack() {
        // With zero or one order left it goes to the regions screen, otherwise to the orders list.
        // finish() runs in both cases, so this screen is never left behind in the stack.
        if (App.state.orders.size() < 2) {
            Dialogs.debug(this, "goToRegions");
            Regions.start(this);
        } else {
            // go to CurrentOrdersActivity
            Dialogs.debug(this, "goToCurrentOrders");
            CurrentOrdersActivity.start(this);
        }
        finish();
    }

    /**
     * Back always goes through navigateBack instead of popping the stack. switchView calls
     * super.onBackPressed when it needs the plain pop.
     */
    @Override
    public void onBackPressed() {
        navigateBack();
    }

    // === Context menu ===

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final int id = v.getId();
        // Only the view registered at the commentText lookup gets this menu.
        if (id != 2131296448)
            return;

        // When the comment text is empty, no menu items are added at all.
        String text = commentText.getText().toString();
        if (TextUtils.isEmpty(text))
            return;

        // Id 0 is the copy action and phones take ids 1 upward, so onContextItemSelected subtracts
        // one to index phoneNumbers.
        menu.add(0, 0, 0, "Скопировать текст");
        phoneNumbers = PhoneParser.findPhones(text);
        for (int i = 0; i < phoneNumbers.size(); i++) {
            menu.add(0, i + 1, 0, String.format("Позвонить %s", phoneNumbers.get(i)));
        }

        // Cleared so that a number picked from an earlier menu cannot be dialled by a late
        // permission result.
        pendingPhone = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Copies the whole comment as plain text with an empty clip label.
        if (item.getItemId() == 0) {
            String text = commentText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", text));
            }
        } else {
            // Ids outside 1..phoneNumbers.size() are passed to the superclass untouched.
            int phoneIndex = item.getItemId() - 1;
            if (phoneIndex >= 0 && phoneIndex < phoneNumbers.size()) {
                pendingPhone = phoneNumbers.get(phoneIndex);

                // With the permission granted, the number is dialled at once. Otherwise the
                // explanation dialog requests it under code 6, and onRequestPermissionsResult then
                // calls callPhone.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    callPhone();
                } else {
                    AlertUtils.showDialog(this, "Разрешение",
                            "Для звонка клиенту программе требуется разрешение на звонки.",
                            new Runnable() {
                                @Override
                                public void run() {
                                    ActivityCompat.requestPermissions(CurrentOrder.this, new String[]{android.Manifest.permission.CALL_PHONE}, 6);
                                }
                            });
                }
            } else
                return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    private void callPhone() {
        // Re-checks the permission because the code-6 result calls this method whether or not the
        // user granted it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            return;

        // Does nothing unless a number was picked from the context menu.
        if (TextUtils.isEmpty(pendingPhone))
            return;

        // ACTION_CALL places the call without the dialer step, which is why CALL_PHONE must be
        // held; NEW_TASK starts the call as its own task.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pendingPhone));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    // === Lifecycle ===

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // readIntent has to run first, because shortView picks the layout inflated next.
        readIntent();

        setContentView(shortView ? 2131492929 : 2131492927);

        // Header views
        statusText = (TextView) findViewById(2131297056);
        routeText = (TextView) findViewById(2131296572);
        destinationText = (TextView) findViewById(2131297061);
        destinationLabel = (TextView) findViewById(2131297062);
        arrivalLabel = (TextView) findViewById(2131296463);
        arrivalValue = (TextView) findViewById(2131296462);
        waitLabel = (TextView) findViewById(2131296554);
        waitValue = (TextView) findViewById(2131296553);
        secondBonusLabel = (TextView) findViewById(2131296519);
        bonusLabel = (TextView) findViewById(2131296518);

        // The arrival and wait views start invisible; refreshUi decides their visibility from the
        // order.
        arrivalLabel.setVisibility(View.INVISIBLE);
        arrivalValue.setVisibility(View.INVISIBLE);
        waitLabel.setVisibility(View.INVISIBLE);
        waitValue.setVisibility(View.INVISIBLE);

        // Second order
        nextTitle = (TextView) findViewById(2131296757);
        nextPickupLabel = (TextView) findViewById(2131296755);
        nextAddressText = (TextView) findViewById(2131296754);
        nextExtraLabel = (TextView) findViewById(2131296759);
        nextExtraText = (TextView) findViewById(2131296758);

        extraFeeLabel = (TextView) findViewById(2131296753);
        extraFeeValue = (TextView) findViewById(2131296752);

        commentLabel = (TextView) findViewById(2131296449);
        commentText = (TextView) findViewById(2131296448);
        // A long press on the comment opens the copy and call menu built in onCreateContextMenu.
        registerForContextMenu(commentText);

        pickupIcon = (ImageView) findViewById(2131296579);
        // Both pickup icons get the same drawable and theme tint once here; refreshUi only toggles
        // their visibility.
        pickupIcon.setImageDrawable(DrawableUtil.getTintedDrawable(2131230885, ResourceUtils.getThemeColor(2130969130)));
        pickupIconSecond = (ImageView) findViewById(2131296580);
        pickupIconSecond.setImageDrawable(DrawableUtil.getTintedDrawable(2131230885, ResourceUtils.getThemeColor(2130969130)));
        addressIcon = (ImageView) findViewById(2131296481);
        addressIconSecond = (ImageView) findViewById(2131296482);

        actionButton = (MaterialButton) findViewById(2131296797);
        routeButton = (MaterialButton) findViewById(2131296796);

        callClientButton = (MaterialButton) findViewById(2131296412);
        callClientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callClient();
            }
        });

        fareTextView = (TextView) findViewById(2131297110);

        pickupTimeView = (TextView) findViewById(2131296467);
        inRouteView = (TextView) findViewById(2131297055);
        destinationTimeView = (TextView) findViewById(2131296756);

        // Taximeter window
        meterPanel = findViewById(2131296981);
        meterIcon = (ImageView) findViewById(2131296581);
        costText = (TextView) findViewById(2131296978);
        durationText = (TextView) findViewById(2131296982);
        distanceText = (TextView) findViewById(2131296980);
        currencyText = (TextView) findViewById(2131296979);
        // Tapping the meter cost opens the tariff breakdown from showRouteInfo.
        costText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouteInfo();
            }
        });

        meterBar = findViewById(2131296466);
        fullViewButton = findViewById(2131296794);
        shortViewButton = findViewById(2131296360);
        scrollView = (ScrollView) findViewById(2131296281);

        // Each toggle asks switchView for a layout; a request for the layout already shown is
        // ignored there.
        shortViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(true);
            }
        });

        fullViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(false);
            }
        });

        headerView = findViewById(2131296793);

        // The timer views stay gone until showTimers, driven by the refresh timer, fills and shows
        // them.
        pickupTimeView.setVisibility(View.GONE);
        destinationTimeView.setVisibility(View.GONE);

        // The stops list exists only in the short layout, so this setup is skipped otherwise and
        // stopsList stays null.
        if (shortView) {
            setupStopsList();
        }

        refreshUi();
    }

    /**
     * Re-syncs shared state and restarts periodic redraws each time the screen comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // shortViewActive is true in the short layout, or always when alwaysShortView is set.
        App.state.shortViewActive = shortView || App.state.alwaysShortView;

        // Every return to the screen starts scrolled to the top.
        if (scrollView != null)
            scrollView.scrollTo(0, 0);

        App.state.refresh();
        // Ready stays false until a type 16 or type 11 event from the server sets it back.
        App.tcpClient.setReady(false);

        // Clears stale timer text, so nothing old shows before the first tick about 100 ms later.
        pickupTimeView.setText("");
        destinationTimeView.setText("");

        startRefreshTimer();
        refreshUi();
    }

    /**
     * Stopping here means timer ticks, and the redraws they post, run only while the screen is in
     * front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopRefresh();
    }

    /**
     * Works when no timer exists. Clearing the field lets startRefreshTimer create a new Timer
     * next time.
     */
    public void stopRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    public void startRefreshTimer() {
        refreshTimer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                refreshAsync();
            }
        };
        // First run after 100 ms, then every 900 ms. Timer.schedule uses fixed delay, so a slow
        // run pushes the next one back instead of bunching them up.
        refreshTimer.schedule(tt, 100, 900);
    }

    /**
     * TimerTask runs on the Timer's background thread; posting to statusText moves the view work
     * onto the UI thread.
     */
    private void refreshAsync() {
        // Refresh timers on the UI thread
        statusText.post(new Runnable() {
            @Override
            public void run() {
                refreshUi();
                // The first order's timers go to the pickup and route views; the second order's
                // timer goes to destinationTimeView with no route view.
                showTimers(pickupTimeView, inRouteView, App.state.findOrder(orderId));
                showTimers(destinationTimeView, null, App.state.findSecondOrder(orderId));
            }
        });
    }

    /**
     * Refresh all UI elements.
     */
    private void refreshUi() {
        // Called from onCreate, onResume, server events, the menu and every timer tick, so a
        // missing order leaves the screen from any of these paths.
        Order order = App.state.findOrder(orderId);
        if (order == null) {
            navigateBack();
            return;
        }

        // The adapter is refreshed before invalidateViews so the redrawn rows show current data.
        if (stopsList != null) {
            stopsAdapter.refresh();
            stopsList.invalidateViews();
        }

        headerView.setVisibility(shortView ? View.GONE : View.VISIBLE);

        updateButtons();

        // The comment label follows the comment text's visibility.
        commentText.setVisibility(order.hasComment() ? View.VISIBLE : View.GONE);
        commentLabel.setVisibility(commentText.getVisibility());

        showFare(fareTextView, order);

        // Pickup icon
        pickupIcon.setVisibility(order.markerKind != 0 ? View.VISIBLE : View.GONE);

        // Address icon from order
        if (TextUtils.isEmpty(order.iconName)) {
            addressIcon.setVisibility(View.GONE);
        } else {
            addressIcon.setVisibility(View.VISIBLE);
            addressIcon.setImageDrawable(order.getIcon(this));
        }

        // Status text
        String orderStatusText;
        // Statuses 1, 2 and 15 and any unlisted status use the same string resource; only 1, 2 and
        // 15 add the preorder time.
        switch (order.status) {
            case 1:
            case 2:
            case 15:
                orderStatusText = getString(2131820663);
                if (order.isPreorder) {
                    orderStatusText += String.format("\n( заказ на %s )", order.getPreorderTime());
                }
                break;
            case 24:
                orderStatusText = "Согласование цены";
                break;
            case 25:
                orderStatusText = "Звоним клиенту";
                break;
            default:
                orderStatusText = getString(2131820663);
                break;
        }
        statusText.setText(orderStatusText);

        routeText.setText(order.getRouteText());

        bonusLabel.setVisibility(order.hasBonus() ? View.VISIBLE : View.GONE);

        // Arrival and wait time
        if (order.hasArrivalTime()) {
            arrivalLabel.setVisibility(View.VISIBLE);
            arrivalValue.setVisibility(View.VISIBLE);
            arrivalValue.setText(order.getArrivalTime());

            // A positive clientDelay swaps the arrival label resource and shows the wait value
            // beside it.
            if (order.clientDelay > 0) {
                arrivalLabel.setText(2131820662);
                waitLabel.setVisibility(View.VISIBLE);
                waitValue.setVisibility(View.VISIBLE);
                waitValue.setText(order.getWaitTime());
            } else {
                arrivalLabel.setText(2131820661);

                waitLabel.setVisibility(View.GONE);
                waitValue.setVisibility(View.GONE);
                waitValue.setText("");
            }
        } else {
            arrivalLabel.setVisibility(View.GONE);
            arrivalValue.setVisibility(View.GONE);
            arrivalValue.setText("");

            waitLabel.setVisibility(View.GONE);
            waitValue.setVisibility(View.GONE);
            waitValue.setText("");
        }

        // Destination
        if (order.hasDestination()) {
            destinationLabel.setVisibility(View.VISIBLE);
            destinationText.setVisibility(View.VISIBLE);
            destinationText.setText(order.getDestinationText());
        } else {
            destinationText.setText("");
            destinationText.setVisibility(View.GONE);

            destinationLabel.setVisibility(View.GONE);
        }

        commentText.setText(order.getComment());

        showCurrentTrip(order);

        if (toOverviewItem != null) {
            // The overview item is shown only when the destination is both non-empty and flagged
            // by hasDestination; this is recomputed on every refresh.
            toOverviewItem.setVisible(!order.getDestination().isEmpty() && order.hasDestination());
        }

        if (fromOverviewItem != null) {
            // The pickup overview is hidden in statuses 3 and 26.
            fromOverviewItem.setVisible(!order.getPickup().isEmpty() && order.status != 3 && order.status != 26);
        }

        if (stopoverItem != null)
            stopoverItem.setVisible(order.stopoversEnabled && order.status == 3 && !order.isAtStopover());

        // Cancel shows when the order allows it, or when cancelling is enabled globally and the
        // order does not allow a complaint.
        if (cancelItem != null)
            cancelItem.setVisible(order.cancelAllowed || (App.state.cancelEnabled && !order.complaintAllowed));

        // Second order
        Order second = App.state.findSecondOrder(order.id);
        // The second-order rows follow whether findSecondOrder finds one; the extra-fee and
        // second-bonus views are reset to hidden on each pass.
        int secondVisibility = second == null ? View.GONE : View.VISIBLE;
        nextTitle.setVisibility(secondVisibility);
        nextPickupLabel.setVisibility(secondVisibility);
        nextAddressText.setVisibility(secondVisibility);
        nextExtraLabel.setVisibility(secondVisibility);
        nextExtraText.setVisibility(secondVisibility);

        extraFeeLabel.setVisibility(View.GONE);
        extraFeeValue.setVisibility(View.GONE);
        secondBonusLabel.setVisibility(View.GONE);

        pickupIconSecond.setVisibility(second != null && second.markerKind != 0 ? View.VISIBLE : View.GONE);
        if (second != null && !TextUtils.isEmpty(second.iconName)) {
            addressIconSecond.setVisibility(View.VISIBLE);
            addressIconSecond.setImageDrawable(second.getIcon(this));
        } else {
            addressIconSecond.setVisibility(View.GONE);
        }

        // Without a second order nothing more is needed, because its views were hidden above.
        if (second == null) return;

        secondBonusLabel.setVisibility(second.hasBonus() ? View.VISIBLE : View.GONE);

        // The second order's destination rows are hidden when it has none, after the blanket show
        // above.
        if (!second.hasDestination()) {
            nextExtraLabel.setVisibility(View.GONE);
            nextExtraText.setVisibility(View.GONE);
        }

        nextAddressText.setText(second.getRouteText());
        nextExtraText.setText(second.getDestinationText());
    }

    /**
     * Show taximeter window over status bar.
     */
    private void showCurrentTrip(Order order) {
        // The panel and icon are hidden first, so every early return leaves them hidden. They show
        // only for meter mode 0 or enabled mode 1, in status 3, with App.taximeter bound to this
        // order and a LocationFix present.
        meterIcon.setVisibility(View.GONE);
        meterPanel.setVisibility(View.GONE);

        if (order.meterMode != 0 && order.meterMode != 1)
            return;

        if (order.status != 3)
            return;

        if (App.taximeter.getOrderId() != order.id)
            return;

        if (order.meterMode == 1 && !order.isMeterEnabled())
            return;

        LocationFix fix = App.taximeter.getCurrentFix();
        if (fix == null)
            return;

        // The arrival views give way to the meter panel.
        arrivalLabel.setVisibility(View.GONE);
        arrivalValue.setVisibility(View.GONE);
        meterPanel.setVisibility(View.VISIBLE);

        costText.setText(Integer.toString(fix.cost));
        currencyText.setText(App.state.currency);

        // duration is divided by 1000 before formatDuration, matching the total time line in the
        // tariff texts.
        durationText.setText(App.formatDuration(fix.duration / 1000));
        // Below 100 the distance shows one decimal, otherwise none: 12.34 shows as 12.3 км and
        // 150.6 as 151 км.
        distanceText.setText(String.format(fix.distance < 100 ? "%.1f" : "%.0f", fix.distance) + " км");

        // The tint reflects fix.gpsActive: one colour while it is true, light grey otherwise.
        meterIcon.setImageDrawable(DrawableUtil.getTintedDrawable(2131231035,
                fix.gpsActive ? 0xFF00CC00 : Color.LTGRAY));
        meterIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Show timers in the header.
     */
    void showTimers(TextView timer, TextView routeTimer, Order order) {
        // With no order the timer view is hidden. The route view is hidden first and shown only at
        // a stopover.
        if (order == null) {
            timer.setVisibility(View.GONE);
            return;
        }

        if (routeTimer != null)
            routeTimer.setVisibility(View.GONE);

        switch (order.status) {
            // Status 1 shows millisUntil of the pickup time.
            case 1: {
                long wait = order.getPickupTime();
                timer.setText(App.formatTimer(App.state.millisUntil(wait)));
                timer.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                long wait = order.getArrivedAt();
                // A negative freeWaitMinutes on the order falls back to
                // App.state.defaultWaitMinutes.
                int freeWaitMinutes = order.freeWaitMinutes >= 0 ? order.freeWaitMinutes : App.state.defaultWaitMinutes;
                long untilArrival = App.state.millisUntil(wait);
                // Once millisUntil(arrivedAt) is negative, the display is millisUntil of arrivedAt
                // plus the free wait; 5 minutes adds 300000 ms. Before that point the timer shows
                // 0.
                timer.setText(App.formatTimer(untilArrival < 0 ? App.state.millisUntil(wait + freeWaitMinutes * 60000) : 0));
                timer.setVisibility(View.VISIBLE);
                break;
            }
            case 3:
                if (order.isAtStopover()) {
                    int i = order.getStopoverIndex();
                    RouteInfo.RoutePoint routePoint = order.stopovers.get(i);
                    // Negating millisUntil(startTime) turns a start mark in the past into a
                    // positive value for the timer.
                    long wait = -App.state.millisUntil(routePoint.startTime);
                    timer.setText(App.formatTimer(wait));
                    timer.setVisibility(View.VISIBLE);

                    if (routeTimer != null) {
                        routeTimer.setVisibility(View.VISIBLE);
                        routeTimer.setText("Остановка в пути");
                    }
                } else
                    timer.setVisibility(View.GONE);
                break;
            case 11:
                // Status 11 counts against the pickup time, the same as status 1.
                long wait = order.getPickupTime();
                timer.setText(App.formatTimer(App.state.millisUntil(wait)));
                timer.setVisibility(View.VISIBLE);
                break;
            default:
                timer.setVisibility(View.GONE);
        }
    }

    /**
     * The lookup uses the field this.orderId while the request uses the parameter; both callers
     * pass the found order's id.
     */
    private void confirmTariffChange(final int orderId) {
        Order order = App.state.findOrder(this.orderId);
        if (order == null)
            return;

        // Already an intercity order
        if (order.tariffKind == 2) {
            App.showMessage("Этот заказ уже по межгороду");
            return;
        }

        AlertUtils.confirm(this, "Изменение тарифа заказа",
                "Изменить тариф заказа на межгород?",
                "Да",
                "Нет",
                new Runnable() {
                    @Override
                    public void run() {
                        App.tcpClient.changeTariffToIntercity(orderId);
                        // Ready stays false until the server's reply event sets it back.
                        App.tcpClient.setReady(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }

    /**
     * Requests payment kind 4, one of the kinds for which setOrderCost later asks for status 26
     * and the QR screen.
     */
    private void confirmPaymentChange(final int orderId) {
        AlertUtils.confirm(this, "Изменение способа оплаты",
                "Изменить способ оплаты заказа на оплату по QR коду?",
                "Да",
                "Нет",
                new Runnable() {
                    @Override
                    public void run() {
                        App.tcpClient.changePaymentKind(orderId, 4);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }

    /**
     * Decides the route button's visibility for the same statuses OnRouteButtonClick handles.
     * Status 1 needs a non-empty pickup; the later statuses need any non-empty point from index 1
     * on.
     */
    private boolean hasRouteTarget() {
        Order order = App.state.findOrder(orderId);
        if (order == null)
            return false;

        switch (order.status) {
            case 1:
                return !order.getPickup().isEmpty();

            case 2:
            case 3:
            case 25:
            case 26:
                for (int i = 1; i < order.getPointCount(); i++)
                    if (!order.getPoint(i).isEmpty())
                        return true;
                break;

            default: break;
        }

        return false;
    }

    /**
     * Enable buttons state.
     */
    private void updateButtons() {
        if (routeButton != null) {
            routeButton.setVisibility(hasRouteTarget() ? View.VISIBLE : View.GONE);
        }

        Order current = App.state.findOrder(orderId);
        Order next = App.state.findSecondOrder(orderId);

        // Meter bar visibility and colors
        if (current != null && current.status == 3) {
            if ((current.meterMode == 0 || current.meterMode == 1) && next == null) {
                boolean showMeter = current.meterMode == 0 || current.isMeterEnabled();
                if (showMeter) {
                    meterBar.setVisibility(View.VISIBLE);
                    int activeColor = getResources().getColor(2131100508);
                    int dimColor = getResources().getColor(2131100507);
                    // The button for the layout in use gets the dim colour and the other gets the
                    // active colour; in the short view the full-view button is active.
                    fullViewButton.setBackgroundColor(shortView ? activeColor : dimColor);
                    shortViewButton.setBackgroundColor(shortView ? dimColor : activeColor);
                } else {
                    meterBar.setVisibility(View.GONE);
                }
            } else {
                meterBar.setVisibility(View.GONE);
            }
        } else {
            meterBar.setVisibility(View.GONE);
        }

        if (actionButton != null) {
            // A null order or status 24 hides the button but keeps its space; statuses without a
            // label below remove it with GONE.
            if (current == null || current.status == 24) {
                actionButton.setVisibility(View.INVISIBLE);
            } else {
                actionButton.setVisibility(View.VISIBLE);

                Drawable icon = null;
                switch (current.status) {
                    case 1:
                        actionButton.setText("На месте");
                        icon = DrawableUtil.getTintedDrawable(2131230930, ResourceUtils.getThemeColor(2130969181));
                        break;
                    case 2:
                    case 25:
                        actionButton.setText("Повёз");
                        icon = DrawableUtil.getTintedDrawable(2131230931, ResourceUtils.getThemeColor(2130969183));
                        break;
                    case 3:
                        if (current.isAtStopover()) {
                            actionButton.setText("Продолжить поездку");
                            icon = DrawableUtil.getTintedDrawable(2131230931, ResourceUtils.getThemeColor(2130969183));
                        } else {
                            actionButton.setText("Выполнил");
                            icon = DrawableUtil.getTintedDrawable(2131230884, ResourceUtils.getThemeColor(2130969075));
                        }
                        break;
                    case 15:
                        actionButton.setText("Уточнить стоимость");
                        icon = DrawableUtil.getTintedDrawable(2131230875, ResourceUtils.getThemeColor(2130968943));
                        break;
                    case 26:
                        actionButton.setText("Выполнил");
                        icon = DrawableUtil.getTintedDrawable(2131230884, ResourceUtils.getThemeColor(2130969075));
                        break;
                    default:
                        actionButton.setVisibility(View.GONE);
                        break;
                }
                // In the default branch icon stays null, which clears any earlier icon.
                actionButton.setIcon(icon);
            }
        }

        if (callClientButton != null) {
            // The call button appears only in status 1, with a phone other than the empty string.
            if (current != null && current.status == 1 && !"".equals(current.clientPhone))
                callClientButton.setVisibility(View.VISIBLE);
            else
                callClientButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rows are Order objects from OrdersAdapter; tapping one opens that order's review screen.
     */
    private void setupStopsList() {
        stopsList = (ListView) findViewById(2131296795);
        stopsAdapter = new OrdersAdapter(this, false);
        stopsList.setAdapter(stopsAdapter);
        stopsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order order = (Order) stopsList.getItemAtPosition(position);
                if (order == null)
                    return;

                openOrderDetails(order.id);
            }
        });
    }

    /**
     * ReviewOrder.start takes only the context, so the chosen order travels through
     * App.state.selectedOrderId, which must be set first.
     */
    private void openOrderDetails(int orderId) {
        App.state.selectedOrderId = orderId;
        ReviewOrder.start(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added to the menu returned by prepareMenu; the empty check at the end clears
        // the original menu.
        Menu items = prepareMenu(menu);

        items.add(0, menuIdHome, 0, "Диспетчер");

        fromOverviewItem = items.add(0, menuIdFromOverview, 0, "Обзор \"Откуда\"");
        toOverviewItem = items.add(0, menuIdToOverview, 0, "Обзор \"Куда\"");
        // The overview and stopover items start hidden; the refreshUi call that follows sets their
        // real visibility.
        fromOverviewItem.setVisible(false);
        toOverviewItem.setVisible(false);
        stopoverItem = items.add(0, menuIdStopover, 0, "Остановка в пути");
        stopoverItem.setVisible(false);

        refreshUi();
        Order order = App.state.findOrder(orderId);

        // The call item is added only for a non-null, non-empty client phone.
        if (order != null && order.clientPhone != null && !order.clientPhone.isEmpty())
            items.add(0, menuIdCall, 1, "Позвонить клиенту");

        // The QR item needs a non-zero qrPaymentMode, status 2 or 3, and payment kind 1 or 3.
        if (App.state.qrPaymentMode != 0 && order != null) {
            if (order.status == 2 || order.status == 3)
                if (order.paymentKind == 1 || order.paymentKind == 3)
                    qrPaymentItem = items.add(0, menuIdQr, 1, "Оплата по QR коду");
        }

        if (App.state.orderActionsEnabled && order != null) {
            if (order.complaintAllowed)
                items.add(0, menuIdComplaint, 2, "Пожаловаться на заказ");

            // Cancel is created hidden, after the first refreshUi, which is why refreshUi runs
            // again below.
            cancelItem = items.add(0, menuIdCancel, 3, "Отменить заказ");
            cancelItem.setVisible(false);

            // The intercity change is offered in statuses 1, 2, 25 and 3.
            if (order.status == 1
                    || order.status == 2
                    || order.status == 25
                    || order.status == 3)
                changeCityItem = items.add(0, menuIdChangeCity, 4, "Изменить на межгород");
        }

        if (!items.hasVisibleItems()) {
            // Avoid showing empty menu
            menu.clear();
        }

        refreshUi();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The call goes through the server, not straight to the dialer; callClientDirect dials once
     * event 36 arrives.
     */
    private void callClient() {
        Order order = App.state.findOrder(orderId);
        if (order == null || order.clientPhone == null)
            return;

        // Without the permission, the explanation dialog requests it under code 4, and
        // onRequestPermissionsResult then repeats the server request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            App.tcpClient.requestClientCall(order.id);
        } else {
            AlertUtils.showDialog(this, "Разрешение",
                    "Для звонка клиенту программе требуется разрешение на звонки.",
                    new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(CurrentOrder.this, new String[]{android.Manifest.permission.CALL_PHONE}, 4);
                        }
                    });
        }
    }

    private void callClientDirect() {
        // Any failure, a missing order included, is logged instead of thrown.
        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                return;

            Order order = App.state.findOrder(orderId);

            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + order.clientPhone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            AlertUtils.logException(e);
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Code 4 comes from callClient and re-sends the call request only when the permission was
        // granted and the order still exists. Code 6 comes from the context menu and leaves the
        // grant check to callPhone.
        switch (requestCode) {
            case 4:
                Order order = App.state.findOrder(orderId);
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && order != null) {
                    App.tcpClient.requestClientCall(order.id);
                }
                break;

            case 6:
                callPhone();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
    }

    public void showRouteInfo() {
        LocationFix f = App.taximeter.getCurrentFix();
        ArrayList<Tariff> tariffs = App.taximeter.getTariffs();
        // Nothing is shown without a LocationFix or tariffs. One tariff gets the single-tariff
        // text; several get a breakdown per trip segment.
        if (f == null || tariffs == null || tariffs.size() == 0)
            return;

        String msg = null;
        if (tariffs.size() == 1)
            msg = buildSingleTariffText(f, tariffs.get(0));
        else
            msg = buildMultiTariffText(f, tariffs);

        // The texts are HTML built with br tags, so they go through showHtml.
        AlertUtils.showHtml(this, "Таксометр", msg);
    }

    private String buildSingleTariffText(LocationFix f, Tariff tariff) {
        // Segment figures below come from the current segment only; totals come from the
        // LocationFix itself.
        LocationFix.TripSegment segment = f.getCurrentSegment();

        String msg = "Тариф: <br/>";
        msg += '"' + tariff.getTitle() + '"';

        if (f.paidWait > 0) {
            msg += "<br>Платное время ожидания: " + f.paidWait + " " + App.state.currency;
        }

        msg += "<br>Минималка: " + f.minimumFare + " " + App.state.currency;

        // Kind 1 prices distance, kind 2 prices time, and kinds 0 and 3 price both; the allowance
        // lines follow that split.
        switch (tariff.kind) {
            case 1:
                msg += "<br>Включает " + App.formatDistance(tariff.includedDistance);
                msg += "<br>Стоимость км: " + String.format("%.2f", tariff.pricePerKm) + " " + App.state.currency;
                break;
            case 2:
                msg += "<br>Включает " + tariff.includedMinutes + " мин.";
                msg += "<br>Стоимость мин: " + String.format("%.2f", tariff.pricePerMinute) + " " + App.state.currency;
                break;
            case 0:
            case 3:
                msg += "<br>Включает " + App.formatDistance(tariff.includedDistance) + " или " + tariff.includedMinutes + " мин.";
                msg += "<br>Стоимость км: " + String.format("%.2f", tariff.pricePerKm) + " " + App.state.currency;
                msg += "<br>Стоимость мин: " + String.format("%.2f", tariff.pricePerMinute) + " " + App.state.currency;
                break;
        }

        msg += "<br>";

        msg += "<br>Таксометр";
        msg += "<br>Стоимость: " + f.cost + " " + App.state.currency;
        msg += "<br>Общее время: " + App.formatDuration(f.duration / 1000);

        // Total distance is listed for kinds 0, 1 and 3, the kinds with a per-km price.
        if (tariff.kind == 0
                || tariff.kind == 1
                || tariff.kind == 3) {
            msg += "<br>Общее расстояние: " + App.formatDistance(f.distance);
        }

        long seconds;
        double km;

        switch (tariff.kind) {
            case 0:
                msg += "<br>Оплата сверх минималки";
                // The value is in milliseconds, since it is divided by 1000 for formatDuration.
                // Taking off 10 included minutes from 900000 ms leaves 300000, shown as 300
                // seconds; negative results clamp to 0.
                seconds = segment.duration;
                if (segment == f.getCurrentSegment())
                    seconds -= tariff.includedMinutes * 60000;
                msg += "<br>&nbsp;Время: " + App.formatDuration((seconds > 0 ? seconds : 0) / 1000);
                msg += "<br>&nbsp;Расстояние: " + App.formatDistance(segment.extraDistance);
                break;
            case 1:
                // 7.5 travelled with 3 included gives 4.5; travel below the allowance shows 0.
                km = f.distance - tariff.includedDistance;
                msg += "<br>Оплата сверх минималки: ";
                msg += App.formatDistance(km > 0 ? km : 0);
                break;
            case 2:
                // 1200000 ms with 15 included minutes (900000) leaves 300000, passed on as 300
                // seconds.
                seconds = f.duration - tariff.includedMinutes * 60000;
                msg += "<br>Оплата сверх минималки: ";
                msg += App.formatDuration((seconds > 0 ? seconds : 0) / 1000);
                break;
            case 3:
                msg += "<br>Оплата сверх минималки";
                // Kind 3 takes the extra duration and distance straight from the segment, with no
                // allowance subtracted here.
                msg += "<br>&nbsp;Время: " + App.formatDuration(segment.extraDuration / 1000);
                msg += "<br>&nbsp;Расстояние: " + App.formatDistance(segment.extraDistance);
                break;
        }

        return msg;
    }

    private String buildMultiTariffText(LocationFix f, ArrayList<Tariff> tariffs) {
        // The allowance lines come from the first tariff only; each tariff's prices follow in the
        // segment loop.
        Tariff firstTariff = tariffs.get(0);
        String msg = f.paidWait > 0 ? "<br>Платное время ожидания: " + f.paidWait + " " + App.state.currency : "";

        msg += "<br>Минималка: " + f.minimumFare + " " + App.state.currency;

        switch (firstTariff.kind) {
            case 1:
                msg += "<br>Включает " + App.formatDistance(firstTariff.includedDistance);
                break;
            case 2:
                msg += "<br>Включает " + firstTariff.includedMinutes + " мин";
                break;
            case 0:
            case 3:
                msg += "<br>Включает " + App.formatDistance(firstTariff.includedDistance) + " или " + firstTariff.includedMinutes + " мин";
                break;
        }

        msg += "<br>Таксометр";
        msg += "<br>Стоимость: " + f.cost + " " + App.state.currency;
        msg += "<br>Общее время: " + App.formatDuration(f.duration / 1000);

        // Total distance is listed when any tariff is kind 0, 1 or 3.
        boolean chargesByDistance = false;
        for (Tariff tariff : tariffs) {
            switch (tariff.kind) {
                case 0:
                case 1:
                case 3:
                    chargesByDistance = true;
            }
        }

        if (chargesByDistance) {
            msg += "<br>Общее расстояние: " + App.formatDistance(f.distance);
        }

        msg += "<br/><br/>";

        // One calculator over the LocationFix and tariff list gives each segment's total.
        FareCalculator calculator = new FareCalculator(f, tariffs);

        for (LocationFix.TripSegment segment : f.segments) {
            // Segments whose tariffIndex falls outside the list are skipped and get no lines in
            // the text.
            if (segment.tariffIndex < 0 || segment.tariffIndex >= tariffs.size())
                continue;
            Tariff tariff = tariffs.get(segment.tariffIndex);

            msg += tariff.name + "<br/>";

            msg += '"' + tariff.getTitle() + "\"<br/>Стоим.: ";

            switch (tariff.kind) {
                case 1:
                    msg += App.formatMoney(tariff.pricePerKm) + "/км&nbsp;&nbsp;";
                    break;
                case 2:
                    msg += App.formatMoney(tariff.pricePerMinute) + "/мин";
                    break;
                case 0:
                case 3:
                    msg += App.formatMoney(tariff.pricePerKm) + "/км&nbsp;&nbsp;" +
                            App.formatMoney(tariff.pricePerMinute) + "/мин";
                    break;
            }

            long seconds;
            double km;

            switch (tariff.kind) {
                case 0:
                    msg += "<br>Оплата сверх минималки ";
                    seconds = segment.duration;
                    if (segment == f.getCurrentSegment())
                        seconds -= tariff.includedMinutes * 60000;
                    msg += "<br>" + App.formatDuration((seconds > 0 ? seconds : 0) / 1000)
                            + "&nbsp;&nbsp;" + App.formatDistance(segment.extraDistance);
                    break;

                case 1:
                    km = segment.distance;
                    // Only the current segment has the included distance taken off; earlier
                    // segments show their whole distance, clamped at 0.
                    if (segment == f.getCurrentSegment())
                        km -= tariff.includedDistance;
                    msg += "<br>Оплата сверх минималки: ";
                    msg += App.formatDistance(km > 0 ? km : 0);
                    break;

                case 2:
                    seconds = segment.duration;
                    if (segment == f.getCurrentSegment())
                        seconds -= tariff.includedMinutes * 60000;
                    msg += "<br>Оплата сверх минималки: ";
                    msg += App.formatDuration((seconds > 0 ? seconds : 0) / 1000);
                    break;

                case 3:
                    msg += "<br>Оплата сверх минималки";
                    msg += "<br>" + App.formatDuration(segment.extraDuration / 1000)
                            + "&nbsp;&nbsp;" + App.formatDistance(segment.extraDistance);
                    break;
            }

            // Each segment ends with the total that FareCalculator gives for it.
            msg += "<br>Итого: " + App.formatMoney(calculator.calculate(segment));

            msg += "<br/><br/>";
        }

        return msg;
    }

    protected void switchView(boolean shortView) {
        if (this.shortView == shortView)
            return;

        // Leaving the short view pops this instance with super.onBackPressed, bypassing this
        // class's onBackPressed, which would navigate away. That returns to the activity below,
        // which for a short view opened here is the full view.
        if (this.shortView) {
            super.onBackPressed();
        } else {
            // Entering the short view stacks a new instance with the same orderId and isShortView
            // set, without a transition animation.
            Intent intent = new Intent(this, CurrentOrder.class);
            intent.putExtra("isShortView", true);
            intent.putExtra("orderId", orderId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    private void readIntent() {
        try {
            Intent i = getIntent();
            if (i == null)
                return;

            // shortView is read first, so it is set even if the order lookup below throws.
            shortView = i.getBooleanExtra("isShortView", false);

            // The default argument is evaluated first and already assigns the first order's id to
            // orderId. An empty order list throws there; the exception is logged and orderId keeps
            // its previous value.
            orderId = i.getIntExtra("orderId", orderId = App.state.orders.get(0).id);
        } catch (Exception e) {
            AlertUtils.logException(e);
        }
    }

}
