/*
 * Screen tests of the main menu MainInet and the screens it leads to, on Robolectric with
 * StubTest's server stub. tap and tapRow click list items and read the next started intent, and
 * each read consumes it. tap returns the class name, the action for an intent without a component,
 * or null when nothing started.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxi.R;

import core.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import support.StubTest;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends StubTest {

    @Before
    public void noStartupNotices() {
        // Pending first-start notices would take the first tap, so they stay off unless a test
        // turns them on.
        App.settings.setStartupDialogPending(false);
        App.settings.setStartupHintPending(false);
    }

    private static MainInet menu() {
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(MainInet.class).setup().get();
    }

    private static ListView list(MainInet menu) {
        return menu.findViewById(R.id.list_view);
    }

    private static View row(MainInet menu, int position) {
        // Builds a fresh row view on each call, so it reflects the state at that moment.
        return list(menu).getAdapter().getView(position, null, list(menu));
    }

    private static ArrayList<String> titles(MainInet menu) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list(menu).getAdapter().getCount(); i++) {
            titles.add(list(menu).getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Taps the item and returns the name of the screen it opened, or null. */
    private static String tap(MainInet menu, String title) {
        list(menu).performItemClick(null, titles(menu).indexOf(title), 0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        // A call intent has no component, so its action is returned instead.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void loginOpensTheMainMenuAndAWrongPasswordStays() {
        // With a wrong stored password, the field already shows taxi id 5 from the settings. The
        // failed login shows the wrong-login toast, opens nothing and clears the login and
        // password.
        App.settings.setPassword("wrong");
        LoginInet login = Robolectric.buildActivity(LoginInet.class).setup().get();
        assertEquals("5", ((EditText) login.findViewById(R.id.taxiIdField)).getText().toString());
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", App.settings.getPassword());
        assertEquals("", App.settings.getLogin());

        ((EditText) login.findViewById(R.id.loginField)).setText("driver");
        ((EditText) login.findViewById(R.id.passwordField)).setText("secret");
        // After typing driver and secret, the next click opens MainInet, turns on auto-login and
        // keeps the password.
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainInet.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(App.settings.isAutoLogin());
        assertEquals("secret", App.settings.getPassword());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainInet plain = menu();
        // The shift item appears only while App.state.shiftsEnabled is set.
        assertFalse(titles(plain).contains("Записаться в смену"));

        App.state.shiftsEnabled = true;
        MainInet menu = menu();
        assertEquals(Regions.class.getName(), tap(menu, "Зарабатывать"));
        assertEquals(ChatsAndMessagesActivity.class.getName(), tap(menu, "Чаты (Сообщения)"));
        assertEquals(Finance.class.getName(), tap(menu, "Финансы"));
        assertEquals(CommonInfo.class.getName(), tap(menu, "Информация"));

        // Server version 7.0.0.4000 opens the old timetable screen; 7.0.0.4022 opens the new one,
        // which also clears App.state.timetable.
        App.state.serverVersion = "7.0.0.4000";
        assertEquals(DriverTimeTableOld.class.getName(), tap(menu, "Записаться в смену"));
        App.state.serverVersion = "7.0.0.4022";
        App.state.timetable = new ArrayList<>();
        assertEquals(DriverTimeTable.class.getName(), tap(menu, "Записаться в смену"));
        assertNull(App.state.timetable);
    }

    private static String order(int id) {
        // A minimal order with status 2, a title and one route address, all derived from the id.
        return "<Order><Id>" + id + "</Id><Status>2</Status><Title>Заказ " + id + "</Title>"
                + "<Route><Point><Address>Ленина, " + id + "</Address></Point></Route></Order>";
    }

    /** Taps a row of a plain list screen and returns the name of the screen it opened. */
    private static String tapRow(android.app.Activity screen, int position) {
        ListView list = screen.findViewById(R.id.list_view);
        list.performItemClick(null, position, 0);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void workFinanceAndTheServerStateOpenTheScreensBehindThem() throws Exception {
        // The reply to command 9 holds a region with one subregion and two orders; the Regions
        // list then reads Мои заказы (2) in row 1.
        reply("9.xml", "<State><RegionInfo><Id>3</Id><Name>Центр</Name><Subregions><Region><Id>4</Id>"
                + "<Name>Вокзал</Name></Region></Subregions></RegionInfo><Orders>" + order(1) + order(2)
                + "</Orders></State>");
        login();
        MainInet menu = menu();
        assertEquals(Regions.class.getName(), tap(menu, "Зарабатывать"));
        waitFor(() -> App.state.regionInfo != null);
        Regions regions = Robolectric.buildActivity(Regions.class).setup().get();
        assertEquals("Мои заказы (2)", ((ListView) regions.findViewById(R.id.list_view)).getAdapter().getItem(1));
        // Rows 0 to 2 open the subregions, the current orders and the driver settings.
        assertEquals(Subregions.class.getName(), tapRow(regions, 0));
        assertEquals(CurrentOrdersActivity.class.getName(), tapRow(regions, 1));
        CurrentOrdersActivity orders = Robolectric.buildActivity(CurrentOrdersActivity.class).setup().get();
        ((ListView) orders.findViewById(R.id.lv_current)).performItemClick(null, 1, 0);
        // Row 1 of the current orders is the second order, so the screen it opens gets orderId 2.
        assertEquals(2, shadowOf(orders).getNextStartedActivity().getIntExtra("orderId", 0));
        assertEquals(DriverCustomSettingsActivity.class.getName(), tapRow(regions, 2));

        Finance finance = Robolectric.buildActivity(Finance.class).setup().get();
        // Finance rows in order: income, transfer, unlimit descriptions, leaderboard.
        Class<?>[] screens = {DriverIncomeActivity.class, Transfer.class, UnlimitDescriptionsActivity.class, Leaderboard.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), tapRow(finance, i));
        }

        settle(); // the status report of the orders screen has had its reply
        // The next reply holds a current order 77 and two new messages.
        reply("9.xml", "<State><CurrentOrder>" + order(77) + "</CurrentOrder><NewMessages><Message><Id>1</Id></Message>"
                + "<Message><Id>2</Id></Message></NewMessages></State>");
        App.tcpClient.sendStatusReport(false);
        waitFor(() -> App.state.newMessages.size() == 2);
        int reports = stub.received(9).size();
        // A second report is sent and answered before the screens started on the application are
        // read.
        App.tcpClient.sendStatusReport(false);
        waitFor(() -> stub.received(9).size() == reports + 1);
        settle();
        org.robolectric.shadows.ShadowApplication app = shadowOf(menu.getApplication());
        // The new messages screen starts before the proposed order, and nothing else is started.
        assertEquals(NewMessages.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals(ProposedOrder.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void chatsItemShowsTheUnreadCountUntilRead() {
        App.state.chatMessageCount = 3;
        MainInet menu = menu();
        // Row 1 is the chats item; three messages with none read show the badge with 3.
        TextView badge = row(menu, 1).findViewById(R.id.badge_counter);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        App.state.readChatMessageCount = 3;
        // Once all three are read, the badge is gone.
        assertEquals(View.GONE, row(menu, 1).findViewById(R.id.badge_counter).getVisibility());
    }

    @Test
    public void callingTheBrigadierNeedsANumberAndThePermission() {
        MainInet menu = menu();
        ShadowAlertDialog.reset();
        // Without a brigadier phone, the item opens nothing and shows no dialog.
        assertNull(tap(menu, "Позвонить бригадиру"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        App.state.brigadierPhone = "+79990001122";
        assertNull(tap(menu, "Позвонить бригадиру"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Для совершения звонков программе требуется разрешение на звонки.", shadowOf(ask).getMessage().toString());
        // Accepting the explanation asks for CALL_PHONE.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // With the permission granted, the same tap starts ACTION_CALL on a tel: URI of the
        // number.
        list(menu).performItemClick(null, titles(menu).indexOf("Позвонить бригадиру"), 0);
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79990001122", call.getData().toString());
    }

    @Test
    public void aCancelledLocationRequestCountsAsDenied() {
        MainInet menu = menu();
        // The menu shows a dialog at start, and its OK asks for fine location.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        // This is handled like a refusal: the warning says the app cannot work without location
        // access.
        menu.onRequestPermissionsResult(7, new String[0], new int[0]); // the platform's answer to a cancelled request
        assertEquals("Работа программы без разрешения доступа к геоданным невозможна.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pendingStartupDialogTakesTheFirstTap() {
        App.settings.setStartupDialogPending(true);
        MainInet menu = menu();
        // The first tap only shows the pending dialog and clears the flag; the second opens
        // Finance.
        assertNull(tap(menu, "Финансы"));
        assertFalse(App.settings.isStartupDialogPending());
        assertEquals(Finance.class.getName(), tap(menu, "Финансы"));
    }

    @Test
    public void backWhileNotAuthorizedOpensTheLogin() {
        MainInet menu = menu();
        // Authorization is dropped after the menu is up, so back leads to the login screen.
        App.session.authorized = false;
        menu.onBackPressed();
        assertEquals(LoginInet.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
