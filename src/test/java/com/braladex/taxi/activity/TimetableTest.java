/*
 * Robolectric tests for shift planning, covering four screens. DriverTimeTable requests and lists
 * sessions, ChooseTimeTableActionActivity acts on a pair of sessions, PlannedWorkIntervalActivity
 * picks hours within a session, and SelectTariffStatusActivity sends the request. The screens pass
 * their work through App.state fields such as firstTrip, secondTrip and currentTrip and through
 * intent extras, so a test either opens the timetable to fill them or sets them by hand. Error
 * replies are files in replies named after the request; deleting one lets the next identical
 * request succeed, so one test can check both the failure and the success path.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.braladex.taxi.R;
import com.google.android.material.tabs.TabLayout;

import core.App;
import core.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import support.StubTest;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest extends StubTest {

    /** Session i: enabled unless it is one of the last two; status 1 from session 2 on, one in a pair. */
    private static String session(int i) {
        // Sessions 3, 4 and 5 get status 1, so pair 0 (sessions 0 and 1) has no signed session,
        // pair 1 (sessions 2 and 3) has one, and pair 2 (sessions 4 and 5) has both.
        int status = i == 3 || i == 4 || i == 5 ? 1 : 0;
        // Sessions 0 to 13 are enabled and 14 and 15 are disabled; SessionDate 1000 + i gives each
        // session its own date, and SessionType alternates between 0 and 1.
        return "<Session><DateString>День " + i + "</DateString><DayOfWeek>1</DayOfWeek>"
                + "<SessionDate>" + (1000 + i) + "</SessionDate><SessionType>" + (i % 2) + "</SessionType>"
                + "<SessionStartH>8</SessionStartH><SessionEndH>20</SessionEndH>"
                + "<Enabled>" + (i < 14 ? 1 : 0) + "</Enabled><DriverStatus>" + status + "</DriverStatus></Session>";
    }

    private DriverTimeTable openTimetable() throws Exception {
        StringBuilder xml = new StringBuilder("<TimeTable><MinSessionWorkHours>4</MinSessionWorkHours>"
                + "<MaxAlienSessionHours>2</MaxAlienSessionHours>");
        // Sixteen sessions make seven enabled pairs and one disabled pair.
        for (int i = 0; i < 16; i++) {
            xml.append(session(i));
        }
        reply("100.xml", xml.append("</TimeTable>").toString());
        // shiftsEnabled is turned on before login; waitFor then holds until the list has an
        // adapter, which shows that the timetable reply has been applied.
        App.state.shiftsEnabled = true;
        login();
        DriverTimeTable screen = Robolectric.buildActivity(DriverTimeTable.class).setup().get();
        ListView list = screen.findViewById(R.id.timetable_lv);
        waitFor(() -> list.getAdapter() != null);
        return screen;
    }

    private static View row(ListView list, int position) {
        // Builds a new row view on each call, so colors and texts are read as the adapter would
        // draw them now.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void timetableIsRequestedAndShownInPairsPerTab() throws Exception {
        DriverTimeTable screen = openTimetable();
        ListView list = screen.findViewById(R.id.timetable_lv);

        assertEquals(1, stub.received(100).size());
        assertEquals(4, App.state.minSessionHours);
        assertEquals(2, App.state.maxAlienSessionHours);
        // Fourteen enabled sessions, shown two per row, make seven rows on the first tab.
        assertEquals(7, list.getAdapter().getCount());
        TextView verdict0 = row(list, 0).findViewById(R.id.trip_label_verdict);
        TextView verdict1 = row(list, 1).findViewById(R.id.trip_label_verdict);
        TextView verdict2 = row(list, 2).findViewById(R.id.trip_label_verdict);
        // Each verdict follows the statuses in its pair: no signed session gives Свободно, one
        // gives Выберите смену, and both give Вы записаны.
        assertEquals("Свободно", verdict0.getText().toString());
        assertEquals("Выберите смену", verdict1.getText().toString());
        assertEquals("Вы записаны", verdict2.getText().toString());
        // Rows on the enabled tab are fully opaque at alpha 255, while the disabled row on tab 1
        // is drawn at alpha 96.
        assertEquals(255, verdict0.getCurrentTextColor() >>> 24);

        TabLayout tabs = screen.findViewById(R.id.timetable_tl);
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(1, list.getAdapter().getCount());
        TextView dimmed = row(list, 0).findViewById(R.id.trip_label_summary);
        assertEquals(96, dimmed.getCurrentTextColor() >>> 24);
        // Tab 1 holds the single pair of sessions 14 and 15, and its summary starts with the first
        // session's DateString and a line break.
        assertTrue(dimmed.getText().toString().startsWith("День 14\n"));
    }

    @Test
    public void tappingAnEnabledPairOpensTheChooserAndADisabledPairNothing() throws Exception {
        DriverTimeTable screen = openTimetable();
        ListView list = screen.findViewById(R.id.timetable_lv);

        // Row 1 is the pair of sessions 2 and 3, so the chooser receives those same objects as
        // firstTrip and secondTrip.
        list.performItemClick(null, 1, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChooseTimeTableActionActivity.class.getName(), opened.getComponent().getClassName());
        assertSame(App.state.timetable.get(2), App.state.firstTrip);
        assertSame(App.state.timetable.get(3), App.state.secondTrip);

        TabLayout tabs = screen.findViewById(R.id.timetable_tl);
        tabs.selectTab(tabs.getTabAt(1));
        // The disabled pair on tab 1 ignores taps and starts nothing.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Every trip here runs from 22 to 6, across midnight; in the chooser test, notifyType 0 leads
     * to planning and 1 to a change request.
     */
    private static Trip trip(int status, long date, int type) {
        Trip trip = new Trip();
        trip.title = "Смена";
        trip.active = true;
        trip.notifyType = status;
        trip.sessionDate = date;
        trip.sessionType = type;
        trip.startHour = 22;
        trip.endHour = 6;
        return trip;
    }

    @Test
    public void chooserPlansAFreeSessionAndConfirmsAChangeOfAnother() throws Exception {
        login();
        App.state.firstTrip = trip(0, 1000, 1);
        App.state.secondTrip = trip(1, 2000, 2);
        ChooseTimeTableActionActivity screen = Robolectric.buildActivity(ChooseTimeTableActionActivity.class).setup().get();
        View first = screen.findViewById(R.id.firstActionButton);
        View second = screen.findViewById(R.id.secondActionButton);

        // The first trip, with notifyType 0, opens PlannedWorkIntervalActivity and becomes
        // currentTrip.
        first.performClick();
        assertEquals(PlannedWorkIntervalActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertSame(App.state.firstTrip, App.state.currentTrip);

        // With the error reply in place, the confirmed change disables the button while request
        // 102 is out and enables it again when the request fails; the body marks session 2000 of
        // type 2 as removed.
        reply("102.err", "5 Смена заполнена");
        second.performClick();
        confirm();
        assertFalse(second.isEnabled());
        waitFor(second::isEnabled);
        String body = (String) stub.received(102).get(0).fields.get(40);
        assertTrue(body.contains("<SessionDate>2000</SessionDate><SessionType>2</SessionType><IsRemoved>1</IsRemoved>"));

        // Without the error file the same request succeeds: the question dialog gives way to
        // Заявка принята., and confirming that dialog finishes the chooser.
        java.nio.file.Files.delete(replies.resolve("102.err"));
        second.performClick();
        AlertDialog question = confirm();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Заявка принята.", shadowOf(done).getMessage().toString());
        confirm();
        assertTrue(screen.isFinishing());

        App.state.secondTrip = null;
        // With no second trip, the chooser finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(ChooseTimeTableActionActivity.class).setup().get().isFinishing());
    }

    /** Answers the dialog in front with its positive button. */
    private static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper after the click runs the dialog's handlers before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not call the change listener, so pick calls it by hand with
        // the old and new values to make the screen recalculate.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void plannedIntervalTotalsTheChosenHoursAndChecksTheSpan() throws Exception {
        // Four sums come back for request 101; the first three add up to 600.
        reply("101.xml", "<Items><I><Sum>100</Sum></I><I><Sum>200</Sum></I><I><Sum>300</Sum></I>"
                + "<I><Sum>400</Sum></I></Items>");
        login();
        App.state.minSessionHours = 4;
        App.state.maxAlienSessionHours = 2;
        App.state.currentTrip = trip(0, 5000, 3);
        PlannedWorkIntervalActivity screen = Robolectric.buildActivity(PlannedWorkIntervalActivity.class).setup().get();
        View container = screen.findViewById(R.id.containerLayout);
        // The container becomes visible once the reply to request 101 arrives; that request
        // carries the session date 5000 in field 10 and the type 3 in field 65.
        waitFor(() -> container.getVisibility() == View.VISIBLE);
        assertEquals(5000L, stub.received(101).get(0).fields.get(10));
        assertEquals(3, stub.received(101).get(0).fields.get(65));

        NumberPicker start = screen.findViewById(R.id.startTimePicker);
        NumberPicker end = screen.findViewById(R.id.endTimePicker);
        // From 22 to 6 the session spans 8 hours, the start picker's maximum, while the end picker
        // reaches 10.
        assertEquals(8, start.getMaxValue());
        assertEquals(10, end.getMaxValue());

        // Moving end to 3 gives a total of 600, that is 100 + 200 + 300 from the first three
        // items; the two-second idle lets the screen's posted update run.
        pick(end, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("600", ((TextView) screen.findViewById(R.id.timeIntervalValue)).getText().toString());

        View confirm = screen.findViewById(R.id.btnSelectInterval);
        // A 3-hour span is under the 4-hour minimum, so the confirm is rejected.
        confirm.performClick();
        assertEquals("Интервал должен быть не меньше 4 часа.", ShadowToast.getTextOfLatestToast());
        // Start 5 lies after end 3, so the confirm is rejected as ending before it begins.
        start.setValue(5);
        confirm.performClick();
        assertEquals("Конец интервала раньше начала.", ShadowToast.getTextOfLatestToast());

        // Start 1 and end 6 are offsets from hour 22, so the extras are 22 + 1 = 23 and (22 + 6) %
        // 24 = 4.
        start.setValue(1);
        end.setValue(6);
        confirm.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectTariffStatusActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(23, next.getIntExtra("startHour", -1));
        assertEquals(4, next.getIntExtra("endHour", -1));

        // The error reply makes the sign screen's first send fail: the button is disabled during
        // the request and enabled again afterwards, and the toast shows the error text without its
        // leading code 5.
        reply("102.err", "5 Смена заполнена");
        screen.onPause();
        SelectTariffStatusActivity sign = Robolectric.buildActivity(SelectTariffStatusActivity.class, next).setup().get();
        View send = sign.findViewById(R.id.actionButton);
        send.performClick();
        assertFalse(send.isEnabled());
        waitFor(send::isEnabled);
        assertEquals("Смена заполнена", ShadowToast.getTextOfLatestToast());
        // Once the error file is gone, the second request 102 carries hours 23 and 4 with
        // IsRemoved 0, and confirming the success dialog returns to DriverTimeTable.
        java.nio.file.Files.delete(replies.resolve("102.err"));
        send.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(((String) stub.received(102).get(1).fields.get(40)).contains("<SessionDate>5000</SessionDate>"
                + "<SessionType>3</SessionType><IsRemoved>0</IsRemoved><StartWorkH>23</StartWorkH><EndWorkH>4</EndWorkH>"));
        assertEquals("Заявка принята.", shadowOf(confirm()).getMessage().toString());
        assertEquals(DriverTimeTable.class.getName(), shadowOf(sign).getNextStartedActivity().getComponent().getClassName());
    }
}
