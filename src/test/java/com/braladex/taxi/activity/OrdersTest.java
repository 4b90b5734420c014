/*
 * Walks the order screens through whole scenarios against the stubbed dispatch server: the order
 * list, status changes with the taximeter and cost prompts, payment and tariff actions from the
 * menu, cancelling with warnings, services or a reason, inserting stopovers, QR payment, and
 * dispatcher shortcuts. Every test starts with loginWith, whose state XML holds the orders and
 * flags that decide what each screen offers. Screens open with an orderId extra. Clicks that reach
 * the server are followed by waitFor, and what was sent is read back through stub.received by
 * command and field tag, most often via lastSent. Dialog answers go through answer, which idles
 * the main looper so the button's posted work runs before the next assertion.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.braladex.taxi.R;

import core.App;
import core.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import support.StubTest;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends StubTest {

    /**
     * One tariff whose fields drive the meter test: 0.5 km included, 20 per km and a minimum fare
     * of 100.
     */
    private static final String TARIFFS = "<Tariffs><Tariff><Id>1</Id><Name>Город</Name><Kind>1</Kind>"
            + "<IncludedDistance>0.5</IncludedDistance><PricePerKm>20</PricePerKm><MinimumFare>100</MinimumFare></Tariff></Tariffs>";

    /**
     * Builds an order with the given id and status and a two-point route; extra is spliced in
     * before the closing tag to add per-test fields.
     */
    private static String order(int id, int status, String extra) {
        return "<Order><Id>" + id + "</Id><Status>" + status + "</Status><Title>Заказ " + id + "</Title>"
                + "<Route><Point><Address>Ленина, " + id + "</Address><Lat>55.0</Lat><Lon>37.0</Lon></Point>"
                + "<Point><Address>Вокзал</Address><Lat>55.1</Lat><Lon>37.1</Lon></Point></Route>" + extra + "</Order>";
    }

    /** Logs in with a state that holds the orders and the settings given. */
    private void loginWith(String state) throws Exception {
        reply("2.xml", "<State><SessionId>5</SessionId><UserId>7</UserId><Currency>₽</Currency>" + state + "</State>");
        login();
    }

    /**
     * Starts CurrentOrder for the order id through the full create-start-resume cycle; callers
     * pause it at the end.
     */
    private static ActivityController<CurrentOrder> open(int orderId) {
        Intent intent = new Intent().putExtra("orderId", orderId);
        return Robolectric.buildActivity(CurrentOrder.class, intent).setup();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the class name of the next started activity, or its action when it has no component,
     * or null when nothing was started. Reading it takes the intent out of the queue, so a second
     * call sees the next one.
     */
    private static String started(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /**
     * Clicks a button on the latest dialog, then idles the main looper so whatever the click
     * posted has run.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Feeds a GPS fix with 8 m accuracy straight into App.locator, standing in for the location
     * service.
     */
    private static void fix(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(8);
        App.locator.onLocationChanged(location);
    }

    /**
     * Reads a field from the most recent request of a command; it returns null when that request
     * lacks the tag.
     */
    private Integer lastSent(int command, int tag) {
        List<dispatch.DispatchServer.Received> sent = stub.received(command);
        return (Integer) sent.get(sent.size() - 1).fields.get(tag);
    }

    @Test
    public void ordersListOpensAnOrderAndBackGoesToRegions() throws Exception {
        loginWith("<Orders>" + order(1, 1, "") + order(2, 2, "") + "</Orders>");
        ActivityController<CurrentOrdersActivity> controller = Robolectric.buildActivity(CurrentOrdersActivity.class).setup();
        CurrentOrdersActivity list = controller.get();
        ListView view = list.findViewById(R.id.lv_current);
        assertEquals(2, view.getAdapter().getCount());
        // Position 1 is the second order, so the opened screen must carry orderId 2.
        view.performItemClick(null, 1, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(CurrentOrder.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("orderId", 0));
        // Back on the order list leads to Regions rather than simply closing.
        list.onBackPressed();
        assertEquals(Regions.class.getName(), started(list));
        controller.pause();
    }

    @Test
    public void orderGoesThroughItsStatusesWithTheMeterAndAskedCost() throws Exception {
        stub.version = "7.0.0.2273"; // before 7.0.0.2759 the meter's cost goes in a request of its own
        loginWith("<AskCostOnComplete>1</AskCostOnComplete>" + TARIFFS + "<Orders>"
                + order(1, 1, "<MeterMode>0</MeterMode><Cost>300</Cost><PaymentKind>1</PaymentKind>") + "</Orders>");
        ActivityController<CurrentOrder> controller = open(1);
        CurrentOrder screen = controller.get();
        TextView button = screen.findViewById(R.id.orderStatusButton);
        // For a status-1 order the button offers the next step, and each confirmed click sends the
        // new status as field 3 of command 16.
        assertEquals("На месте", button.getText().toString());

        button.performClick();
        waitFor(() -> "Ждите клиента".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, lastSent(16, 3).intValue());
        assertEquals("Повёз", button.getText().toString());
        button.performClick();
        waitFor(() -> "Счастливого пути".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, lastSent(16, 3).intValue());
        // Moving to status 3 starts App.taximeter for this meter-mode-0 order.
        assertTrue(App.taximeter.isRunning());

        fix(55.0, 37.0);
        // 0.009 degrees of latitude is about 1.0 km; the expected 110 equals the minimum fare of
        // 100 plus 20 for the 0.5 km beyond the included 0.5 km.
        fix(55.009, 37.0);
        waitFor(() -> text(screen, R.id.meterDistance).equals("1.0 км"));
        assertEquals("110", text(screen, R.id.meterCost));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.meterPanel).getVisibility());

        button.performClick();
        // Confirming completion stops the meter, and because AskCostOnComplete is set, a cost
        // prompt opens, prefilled with the dispatcher's 300.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(App.taximeter.isRunning());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText cost = (EditText) shadowOf(ask).getView();
        assertEquals("300", cost.getText().toString());
        cost.setText("250");
        answer(DialogInterface.BUTTON_POSITIVE);
        // An entered cost below the assigned one is refused, and the prompt opens again for a new
        // value.
        assertEquals("Стоимость проезда не может быть меньше, чем назначил диспетчер", ShadowToast.getTextOfLatestToast());
        cost = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        cost.setText("320");
        answer(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(4, lastSent(16, 3).intValue());
        // Completion sends status 4 with the accepted cost of 320 in field 34, while the meter's
        // 110 goes as field 24 of command 68.
        assertEquals(320, lastSent(16, 34).intValue());
        assertEquals(110, stub.received(68).get(0).fields.get(24));
        assertEquals(Regions.class.getName(), started(screen));
        controller.pause();
    }

    @Test
    public void zeroCostOrderTakesTheServersCostAndASecondMeterOrderIsRefused() throws Exception {
        // Order 1 is already under way on the meter (status 3), so starting order 2 on the meter
        // is refused with a toast.
        loginWith("<Orders>" + order(1, 3, "<MeterMode>0</MeterMode>") + order(2, 2, "<MeterMode>0</MeterMode>") + "</Orders>");
        reply("33.xml", "<Reply><Cost>250</Cost></Reply>");
        ActivityController<CurrentOrder> second = open(2);
        second.get().findViewById(R.id.orderStatusButton).performClick();
        assertEquals("Вы не можете начать выполнять второй заказ по таксометру пока не выполните первый",
                ShadowToast.getTextOfLatestToast());
        second.pause();

        ActivityController<CurrentOrder> controller = open(1);
        CurrentOrder screen = controller.get();
        screen.findViewById(R.id.orderStatusButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Order 1 has no cost, so completing it asks the server through command 33 with the order
        // id in field 23, and the 250 in the reply is shown to the driver.
        assertEquals(1, stub.received(33).get(0).fields.get(23));
        assertEquals("Заказ выполнен \n Стоимость заказа для клиента: 250 ₽", ShadowToast.getTextOfLatestToast());
        assertEquals(CurrentOrdersActivity.class.getName(), started(screen));
        controller.pause();
    }

    @Test
    public void qrPaymentKindsFinishWithStatus26() throws Exception {
        // A meter-mode-2 order with payment kind 7 completes with status 26, sends no cost and
        // moves on to the QR payment screen.
        loginWith("<Orders>" + order(1, 3, "<MeterMode>2</MeterMode><Cost>300</Cost><PaymentKind>7</PaymentKind>") + "</Orders>");
        ActivityController<CurrentOrder> controller = open(1);
        CurrentOrder screen = controller.get();
        screen.findViewById(R.id.orderStatusButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(26, lastSent(16, 3).intValue());
        assertNull(lastSent(16, 34));
        assertEquals(QRPaymentKindActivity.class.getName(), started(screen));
        controller.pause();
    }

    @Test
    public void menuOffersWhatTheStateAllowsAndItsRepliesShow() throws Exception {
        loginWith("<OrderActionsEnabled>1</OrderActionsEnabled><QrPaymentMode>1</QrPaymentMode><Orders>"
                + order(1, 2, "<PaymentKind>1</PaymentKind><ComplaintAllowed>1</ComplaintAllowed><ClientPhone>+79990000001</ClientPhone>"
                + "<Comment>Звоните +7 912 345-67-89 или 8(912)0001122</Comment>") + "</Orders>");
        ActivityController<CurrentOrder> controller = open(1);
        CurrentOrder screen = controller.get();
        Menu menu = new MenuBuilder(screen);
        // The menu is built by hand to check which items the state flags enable: 1, 4, 11 and 12
        // are present, while 10 is added but hidden.
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(1));
        assertNotNull(menu.findItem(4));
        assertNotNull(menu.findItem(11));
        assertNotNull(menu.findItem(12));
        assertFalse(menu.findItem(10).isVisible());

        screen.onOptionsItemSelected(menu.findItem(4));
        waitFor(() -> "Ваша жалоба на заказ принята".equals(ShadowToast.getTextOfLatestToast()));
        screen.onOptionsItemSelected(menu.findItem(11));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Способ оплаты заказа изменён".equals(ShadowToast.getTextOfLatestToast()));
        // The payment change is sent as method 4 in field 151 of command 95.
        assertEquals(4, lastSent(95, 151).intValue());
        screen.onOptionsItemSelected(menu.findItem(12));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Тариф заказа изменён на Межгород".equals(ShadowToast.getTextOfLatestToast()));

        // Calling starts only once CALL_PHONE is granted, and it dials the client's phone from the
        // order.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.onOptionsItemSelected(menu.findItem(1));
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals("tel:+79990000001", call.getData().toString());

        ContextMenuBuilder context = new ContextMenuBuilder(screen);
        // The context menu on the comment gets a call item for each phone number in the text, with
        // spaces, dashes and brackets stripped: "+7 912 345-67-89" becomes +79123456789.
        screen.onCreateContextMenu(context, screen.findViewById(R.id.commentText), null);
        assertEquals("Позвонить +79123456789", context.getItem(1).getTitle().toString());
        assertEquals("Позвонить 89120001122", context.getItem(2).getTitle().toString());
        screen.onContextItemSelected(context.getItem(2));
        assertEquals("tel:89120001122", shadowOf(screen).getNextStartedActivity().getData().toString());

        // With the order gone from the state, the three actions do nothing: the count of command
        // 77 stays at one, and settle lets any stray request land before the check.
        App.state.load(xml.XmlUtils.parse("<State><Orders/></State>")); // the server has removed the order
        screen.onOptionsItemSelected(menu.findItem(4));
        screen.onOptionsItemSelected(menu.findItem(11));
        screen.onOptionsItemSelected(menu.findItem(12));
        settle();
        assertEquals(1, stub.received(77).size());
        controller.pause();
    }

    private CancelOrderActivity cancelScreen() {
        return cancelScreen(1);
    }

    private CancelOrderActivity cancelScreen(int orderId) {
        // The id is boxed explicitly so the extra is stored as an Integer.
        Intent intent = new Intent().putExtra("orderId", Integer.valueOf(orderId));
        return Robolectric.buildActivity(CancelOrderActivity.class, intent).setup().get();
    }

    @Test
    public void cancelShowsWarningsAndSendsTheCancelOrTheReason() throws Exception {
        loginWith("<CancelEnabled>1</CancelEnabled><Orders>" + order(1, 2, "<ReasonRequired>1</ReasonRequired>") + "</Orders>");
        // The warnings come from the reply to command 97: beforeCancelWarning is shown on the
        // screen, and a cantOfferWarning blocks the cancel.
        reply("97.xml", "<Info><beforeCancelWarning>Будет штраф</beforeCancelWarning><cantOfferWarning>Нельзя</cantOfferWarning></Info>");
        assertTrue(cancelScreen(9).isFinishing()); // an order that has gone leaves at once, asking nothing
        CancelOrderActivity blocked = cancelScreen();
        waitFor(() -> text(blocked, R.id.messageTextView).equals("Будет штраф"));
        blocked.findViewById(R.id.cancelButton).performClick();
        // The blocking warning appears in a dialog, and after it is dismissed no cancel (command
        // 98) has been sent.
        assertEquals("Нельзя", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(stub.received(98).isEmpty());

        reply("97.xml", "<Info><beforeCancelWarning>Будет штраф</beforeCancelWarning></Info>");
        CancelOrderActivity screen = cancelScreen();
        waitFor(() -> stub.received(97).size() == 2 && screen.findViewById(R.id.cancelButton).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.cancelButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);
        // Without the blocking warning, confirming sends command 98 with the order id in field 23
        // and closes the screen.
        assertEquals(1, stub.received(98).get(0).fields.get(23));

        App.state.load(xml.XmlUtils.parse("<State><AdditionalServices><Service><Id>4</Id><Name>Багаж</Name></Service>"
                + "<Service><Id>5</Id><Name>Кресло</Name></Service><Service><Id>6</Id><Name>Животное</Name></Service></AdditionalServices></State>"));
        // Once the state lists additional services, confirming the cancel first opens the service
        // choice in mode 2.
        CancelOrderActivity offer = cancelScreen();
        waitFor(() -> stub.received(97).size() == 3 && offer.findViewById(R.id.cancelButton).getVisibility() == View.VISIBLE);
        offer.findViewById(R.id.cancelButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent services = shadowOf(offer).getNextStartedActivity();
        assertEquals(SelectAddServicesActivity.class.getName(), services.getComponent().getClassName());
        assertEquals(2, services.getIntExtra("mode", 0));
        SelectAddServicesActivity choice = Robolectric.buildActivity(SelectAddServicesActivity.class, services).setup().get();
        ListView list = choice.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        row.performClick();
        // Two clicks on the same row move the Кресло row to the "Предпочтительно" state; the view
        // is then fetched again, reusing the row, to read the labels it now shows.
        row.performClick();
        row = list.getAdapter().getView(1, row, list);
        assertEquals("Кресло", ((TextView) row.findViewById(R.id.trip_label_summary)).getText().toString());
        assertEquals("Предпочтительно", ((TextView) row.findViewById(R.id.choice_label_state)).getText().toString());
        choice.findViewById(R.id.actionButton).performClick();
        waitFor(choice::isFinishing);
        // Only the chosen service id, 5, goes out in the int array under field 157 of the second
        // cancel.
        assertEquals(5, ((int[]) stub.received(98).get(1).fields.get(157))[0]);
        assertEquals(1, ((int[]) stub.received(98).get(1).fields.get(157)).length);

        reply("99.xml", "<Info><deferredFine>1</deferredFine></Info>");
        CancelOrderActivity reason = cancelScreen();
        reason.findViewById(R.id.reasonButton).performClick();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the item alone does not mark it chosen in the test, so it is also set checked
        // before the dialog is confirmed.
        reasons.getListView().performItemClick(null, 1, 1);
        reasons.getListView().setItemChecked(1, true);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(reason).peekNextStartedActivity() != null);
        // The chosen reason text is sent in field 44 of command 99, and the deferredFine flag from
        // the reply is passed on to AfterCancelOrderActivity.
        assertEquals("Клиент не вышел", stub.received(99).get(0).fields.get(44));
        Intent after = shadowOf(reason).getNextStartedActivity();
        assertEquals(AfterCancelOrderActivity.class.getName(), after.getComponent().getClassName());
        assertTrue(after.getBooleanExtra("deferredFine", false));
    }

    @Test
    public void stopoverListsLockedPointsAndInsertsAStop() throws Exception {
        loginWith("<Orders><Order><Id>1</Id><Status>3</Status><StopoversEnabled>1</StopoversEnabled>"
                + "<ExtraStopsAllowed>1</ExtraStopsAllowed><Route>"
                + "<Point><Address>A</Address><PassedTime>1000</PassedTime></Point>"
                + "<Point><Address>B</Address><PassedTime>2000</PassedTime></Point>"
                + "<Point><Address>C</Address></Point><Point><Address>D</Address></Point></Route></Order></Orders>");
        StopoverActivity screen = Robolectric.buildActivity(StopoverActivity.class, new Intent().putExtra("orderId", 1)).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StopoverAdapter.StopoverItem item = (StopoverAdapter.StopoverItem) list.getAdapter().getItem(i);
            rows += (item.insertion ? "+" + item.index : item.address) + (item.locked ? "L " : " ");
        }
        // The passed points A and B are locked, insertion slots appear only before the unpassed
        // points C and D, and the final point D is locked.
        assertEquals("AL BL +1 C +2 DL ", rows);

        // Inserting a stop needs a location fix: without one, the click only shows a toast.
        list.performItemClick(null, 2, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Местоположение не определено."));
        fix(55.0, 37.0);
        list.performItemClick(null, 2, 0);
        waitFor(screen::isFinishing);
        // With a fix, the click on slot +1 sends command 88 with index 1 in field 140 and true in
        // field 21, then closes the screen.
        assertEquals(1, stub.received(88).get(0).fields.get(140));
        assertEquals(true, stub.received(88).get(0).fields.get(21));
    }

    private QRCodeActivity qrScreen(int orderId) {
        Intent intent = new Intent().putExtra("orderId", Integer.valueOf(orderId)).putExtra("paymentMethod", Integer.valueOf(4));
        return Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
    }

    @Test
    public void qrCodeIsRequestedShownAndCached() throws Exception {
        loginWith("<Orders>" + order(1, 26, "") + order(2, 26, "") + "</Orders>");
        // An .err reply makes the stub answer with an error, which the screen shows as a failure
        // message.
        reply("94.err", "5 Нет связи с банком");
        QRCodeActivity failed = qrScreen(1);
        waitFor(() -> text(failed, R.id.messageText).equals("Ошибка при получении QR кода!"));

        // The error file is deleted so the next request gets the XML reply instead.
        java.nio.file.Files.delete(replies.resolve("94.err"));
        reply("94.xml", "<Payment><PayUrl>https://pay.example/1</PayUrl></Payment>");
        QRCodeActivity screen = qrScreen(1);
        ImageView image = screen.findViewById(R.id.qrImage);
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        // The second request carries the payment method 4 from the intent in field 151, and the
        // URL in the reply is kept in App.state.paymentUrl.
        assertEquals(4, stub.received(94).get(1).fields.get(151));
        assertNotNull(image.getDrawable());
        assertEquals("https://pay.example/1", App.state.paymentUrl);

        // A screen for the same order shows the cached code at once, and the request count staying
        // at two shows that nothing was fetched again.
        QRCodeActivity cached = qrScreen(1);
        assertEquals(View.VISIBLE, cached.findViewById(R.id.qrImage).getVisibility());
        settle();
        assertEquals(2, stub.received(94).size());

        reply("94.xml", "<Payment><PayUrl>https://pay.example/2</PayUrl></Payment>");
        qrScreen(2);
        waitFor(() -> "https://pay.example/2".equals(App.state.paymentUrl));
        // Another order id does not use the cache, and the new request carries order id 2 in field
        // 23.
        assertEquals(2, stub.received(94).get(2).fields.get(23));
    }

    @Test
    public void dispatcherSendsTemplatesTakesRoadsideOrdersAndCalls() throws Exception {
        loginWith("<Messages><Message><Id>3</Id><Text>Еду</Text></Message></Messages>"
                + "<RoadsideOrdersEnabled>1</RoadsideOrdersEnabled><Phone>+79990000009</Phone>");
        Dispatcher screen = Robolectric.buildActivity(Dispatcher.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_gen);
        // Three rows: the template message at position 0, the dispatcher call at 1 and a roadside
        // order at 2.
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        waitFor(() -> "Сообщение отправлено".equals(ShadowToast.getTextOfLatestToast()));
        // Picking the template sends its id, 3, in field 27 of command 13.
        assertEquals(3, stub.received(13).get(0).fields.get(27));

        list.performItemClick(null, 2, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(OrderOverview.class.getName(), started(screen));
        // A roadside order opens OrderOverview with the route request already set to the curb and
        // city options.
        assertEquals("Бордюр", App.state.routeRequest.curbOption.name);
        assertEquals("По городу", App.state.routeRequest.cityOption.name);

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        list.performItemClick(null, 1, 0);
        assertEquals("tel:+79990000009", shadowOf(screen).getNextStartedActivity().getData().toString());

        App.tcpClient.changeOrderStatus(1, 2); // its reply, 16, reads as an accepted cancel here
        waitFor(screen::isFinishing);
        assertEquals("Запрос на отмену заказа принят. Ожидайте ...", ShadowToast.getTextOfLatestToast());
        // The screen finishes on the accepted cancel without starting any other activity.
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }
}
