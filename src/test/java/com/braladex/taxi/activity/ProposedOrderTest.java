/*
 * Robolectric tests for the proposed-order flow: a login reply whose state carries order 77 opens
 * ProposedOrder, which shows the order, counts down, and then either takes the order through
 * Interval or drops it when time runs out. Each test writes its replies with reply, named by
 * request number, and reads back what the app sent with stub.received. Replies therefore have to
 * be in place before the action that triggers them. App.state is shared by the screens and the
 * tests, and the tests set fields such as pendingOrderId or currentOrder.status directly to reach
 * a case.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxi.R;

import app.network.Event;
import core.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import support.StubTest;

@RunWith(RobolectricTestRunner.class)
public class ProposedOrderTest extends StubTest {

    /**
     * Only the Id contains 77 and only the title contains вокзалу, so proposeNext can rewrite both
     * by plain string replacement; after login this one order is both the current and the only
     * available order.
     */
    private static final String ORDER = "<Order><Id>77</Id><Status>13</Status><Title>Заказ к вокзалу</Title>"
            + "<Cost>350</Cost><Distance>12.5</Distance><Route><Point><Address>Ленина, 1</Address></Point>"
            + "<Point><Address>Вокзал</Address></Point></Route></Order>";

    /** Logs in with a state that proposes order 77. */
    private void proposeOrder(int seconds) throws Exception {
        // CountdownSeconds sets how long the offer stays open, and the three Intervals become the
        // three rows Interval lists, 5, 10 and 15 minutes.
        reply("2.xml", "<State><SessionId>5</SessionId><UserId>7</UserId><Currency>₽</Currency>"
                + "<CountdownSeconds>" + seconds + "</CountdownSeconds><CurrentOrder>" + ORDER + "</CurrentOrder>"
                + "<AvailableOrders>" + ORDER + "</AvailableOrders><Intervals><I>5</I><I>10</I><I>15</I></Intervals>"
                + "</State>");
        login();
        // The state's proposed order opens its screen over the one in front.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProposedOrder.class.getName(), opened.getComponent().getClassName());
    }

    private static String text(android.app.Activity screen, int id) {
        // The cast throws if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void proposedOrderShowsItsStatusCountsDownAndIsTaken() throws Exception {
        proposeOrder(30);
        ActivityController<ProposedOrder> controller = Robolectric.buildActivity(ProposedOrder.class).setup();
        ProposedOrder screen = controller.get();
        assertEquals("Заказ к вокзалу", text(screen, R.id.titleText));
        assertEquals("Ленина, 1 → Вокзал", text(screen, R.id.addressText));
        assertEquals("350 ₽", text(screen, R.id.priceText));
        assertEquals("12.5 км", text(screen, R.id.distanceText));

        // Statuses 13, 18, 20 and 23 must show these four texts in this order; each status is set
        // on the shared order and shown after an event of type 9 reaches onMessage.
        String[] expected = {"Предварительный заказ", "Заказ предлагается по очереди", "Ко времени",
                "Предварительный заказ\nВы в очереди на заказ"};
        int[] statuses = {13, 18, 20, 23};
        Event refresh = new Event();
        refresh.type = 9;
        for (int i = 0; i < statuses.length; i++) {
            App.state.currentOrder.status = statuses[i];
            screen.onMessage(refresh);
            assertEquals(expected[i], text(screen, R.id.statusText));
        }
        // The countdown starts from 30 seconds, so after two ticks the button reads Взять (28);
        // waitFor polls until the text matches.
        waitFor(() -> text(screen, R.id.performButton).equals("Взять (28)"));

        // Taking the order records 77 as pendingOrderId and moves on to Interval to pick the
        // minutes.
        screen.findViewById(R.id.performButton).performClick();
        assertEquals(77, App.state.pendingOrderId);
        assertEquals(Interval.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Pausing after the take leaves the current order in place, unlike the expired countdown
        // in the next test.
        controller.pause();
        assertEquals(77, App.state.currentOrder.id);
    }

    @Test
    public void countdownRunningOutClosesAndDropsTheOrder() throws Exception {
        // With one second on the clock the countdown ends almost at once, which finishes the
        // screen and clears the current order.
        proposeOrder(1);
        ActivityController<ProposedOrder> controller = Robolectric.buildActivity(ProposedOrder.class).setup();
        waitFor(controller.get()::isFinishing);
        assertNull(App.state.currentOrder);
        controller.pause();
    }


    /** Has the stand-in propose the order numbered id, and waits until it is the current order. */
    private void proposeNext(int id) throws Exception {
        // The reply to request 9, which sendStatusReport triggers here, carries only the new
        // current order; for id 503 the title becomes Заказ к дому 503.
        reply("9.xml", "<State><CurrentOrder>" + ORDER.replace("77", "" + id).replace("вокзалу", "дому " + id)
                + "</CurrentOrder></State>");
        App.tcpClient.sendStatusReport(false);
        waitFor(() -> App.state.currentOrder != null && App.state.currentOrder.id == id);
    }

    @Test
    public void aNewProposalIsShownByTheScreenInFrontAndOpensItsOwnAfterARefusal() throws Exception {
        proposeOrder(30);
        // Refusing the first offer finishes its screen, and pausing it leaves no ProposedOrder in
        // front, so the next proposal has to start a new one from the application.
        ActivityController<ProposedOrder> refused = Robolectric.buildActivity(ProposedOrder.class).setup();
        refused.get().findViewById(R.id.cancelProposedButton).performClick();
        assertTrue(refused.get().isFinishing());
        refused.pause();
        proposeNext(502);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProposedOrder.class.getName(), opened.getComponent().getClassName());

        ActivityController<ProposedOrder> controller = Robolectric.buildActivity(ProposedOrder.class).setup();
        ProposedOrder screen = controller.get();
        // With a ProposedOrder screen now in front, order 503 replaces what that screen shows, and
        // no new screen is started, as the null next activity confirms.
        proposeNext(503);
        waitFor(() -> text(screen, R.id.titleText).equals("Заказ к дому 503"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        screen.findViewById(R.id.performButton).performClick();
        assertEquals(Interval.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        // Choosing the first interval sends request 11, whose field 23 must carry the newest
        // order, 503, not 77 or 502.
        Interval interval = Robolectric.buildActivity(Interval.class).setup().get();
        ((ListView) interval.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        waitFor(() -> !stub.received(11).isEmpty());
        assertEquals(503, stub.received(11).get(0).fields.get(23));
    }
    @Test
    public void intervalSendsTheChosenMinutesAndItsReplyTakesTheOrder() throws Exception {
        // Without a pending order id, Interval finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(Interval.class).create().get().isFinishing());

        proposeOrder(30);
        App.state.pendingOrderId = 77;
        Interval screen = Robolectric.buildActivity(Interval.class).setup().get();
        ListView list = screen.findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("10 мин", list.getAdapter().getItem(1));

        // Row 1 is the 10-minute choice; the tap sets status 1 at once, and the screen opens
        // MainInet only after the replies arrive.
        list.performItemClick(null, 1, 0);
        assertEquals(1, App.state.status);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(10, stub.received(11).get(0).fields.get(24));
        assertEquals(1, stub.received(9).get(0).fields.get(12));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainInet.class.getName(), next.getComponent().getClassName());
        // The taken order moves into orders, and the available list is emptied.
        assertEquals(77, App.state.orders.get(0).id);
        assertEquals(77, App.state.currentOrder.id);
        assertTrue(App.state.availableOrders.isEmpty());
    }

    @Test
    public void intervalErrorWithCode39ReturnsToRegions() throws Exception {
        // The error reply is written before login, so request 11 fails with code 39; that must
        // send the driver to Regions and keep order 77 out of orders.
        reply("11.err", "39 Заказ уже взят другим водителем");
        proposeOrder(30);
        App.state.currentOrder.status = 14;
        App.state.pendingOrderId = 77;
        Interval screen = Robolectric.buildActivity(Interval.class).setup().get();
        ((ListView) screen.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Regions.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(App.state.orders.stream().anyMatch(o -> o.id == 77));
    }
}
