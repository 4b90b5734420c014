/*
 * Drives the money screens on a Robolectric device against the stubbed dispatch server: the
 * transfer flow from driver lookup through commission to sending, the daily income report with its
 * date picker, and the unlimit list. Each test first sets the replies the stub will give and logs
 * in, then sets fields of App.state directly, because the screens read the currency and commission
 * settings from there. After a click that goes to the server, the tests wait with waitFor, then
 * check both the screen and the requests the stub recorded.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxi.R;

import core.App;
import data.NameValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import support.StubTest;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest extends StubTest {

    /**
     * Reads a view's text as a plain String, so assertEquals can compare it with a literal rather
     * than with a CharSequence.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Typing into the sum field makes the commission label recalculate at once, with no looper
     * idle, so the label can be read straight after setText.
     */
    private static String commissionFor(Transfer screen, String sum) {
        ((EditText) screen.findViewById(R.id.sumInput)).setText(sum);
        return text(screen, R.id.commission);
    }

    @Test
    public void transferFindsTheDriverCountsTheCommissionAndSends() throws Exception {
        // With no login yet, the transfer screen finishes during create instead of showing its
        // form.
        assertTrue(Robolectric.buildActivity(Transfer.class).create().get().isFinishing());

        reply("3.xml", "<Reply><Balance>500</Balance></Reply>");
        reply("46.xml", "<Reply><DriverName>Петров П.</DriverName></Reply>");
        login();
        App.state.transfersEnabled = true;
        App.state.currency = "₽";
        App.state.commissionPercent = 5;
        Transfer screen = Robolectric.buildActivity(Transfer.class).setup().get();
        Button action = screen.findViewById(R.id.actionButton);
        assertEquals("Далее", action.getText().toString());
        // The action button stays disabled until a phone number is entered.
        assertFalse(action.isEnabled());
        ((EditText) screen.findViewById(R.id.phoneInput)).setText("+79990001122");
        assertTrue(action.isEnabled());

        action.performClick();
        // The lookup is asynchronous, so the test waits for the button to move to the confirm step
        // rather than asserting at once.
        waitFor(() -> "Подтвердить".contentEquals(action.getText()));
        assertEquals("Петров П.", text(screen, R.id.driverName));
        // The typed phone number is sent as field 4 of command 46.
        assertEquals("+79990001122", stub.received(46).get(0).fields.get(4));
        // Back from the confirm step returns to the phone step, and a second lookup must reach the
        // confirm step again.
        screen.onBackPressed();
        assertEquals("Далее", action.getText().toString());
        action.performClick();
        waitFor(() -> "Подтвердить".contentEquals(action.getText()));

        action.performClick();
        assertEquals("Перевести", action.getText().toString());
        assertEquals("500₽", text(screen, R.id.balance));
        // 5% of 250 is 12.5, and the credited 237 shows that the 237.5 left after it is cut down
        // to whole units.
        assertEquals("Комиссия 5%, будет зачислено 237₽", commissionFor(screen, "250"));
        App.state.commissionPercent = 7;
        // The percentage is read again on every edit: with 7%, 300 − 21 = 279.
        assertEquals("Комиссия 7%, будет зачислено 279₽", commissionFor(screen, "300"));
        commissionFor(screen, "12345678901");
        // An eleven-digit sum is cut to its first nine digits, so the field never holds more than
        // 123456789.
        assertEquals("123456789", text(screen, R.id.sumInput));
        App.state.commissionPercent = 0;
        App.state.commissionFixed = 30;
        // A fixed commission of 30 against a sum of 20 shows the shortfall notice in place of an
        // amount, and the send button is disabled.
        assertEquals("Комиссия 30₽. Введённая сумма меньше комиссии", commissionFor(screen, "20"));
        assertFalse(action.isEnabled());
        assertEquals("Комиссия 30₽, будет зачислено 70₽", commissionFor(screen, "100"));
        App.state.commissionFixed = -1;
        // With a fixed value of −1, the label still prints −1₽ but the whole 100 is credited, and
        // the button is enabled again.
        assertEquals("Комиссия -1₽, будет зачислено 100₽", commissionFor(screen, "100"));
        assertTrue(action.isEnabled());

        action.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The entered sum of 100 goes out as field 40 of command 47, and completion is shown in a
        // dialog that names the recipient.
        assertEquals(100, stub.received(47).get(0).fields.get(40));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(done).getMessage().toString().contains("Получатель: Петров П."));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the handler posted by the dialog button, and that handler is
        // what finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomeShowsTheDayAndChecksTheChosenDay() throws Exception {
        reply("96.xml", "<Income><Income>1500</Income><ExecutedDeclCount>7</ExecutedDeclCount>"
                + "<CommissionSum>150</CommissionSum><CompensationSum>40</CompensationSum></Income>");
        login();
        App.state.currency = "₽";
        DriverIncomeActivity screen = Robolectric.buildActivity(DriverIncomeActivity.class).setup().get();
        View content = screen.findViewById(R.id.income_view);
        waitFor(() -> content.getVisibility() == View.VISIBLE);

        Calendar today = Calendar.getInstance();
        // The first report asks for today, sent as the start-of-day time in field 50 of command
        // 96.
        assertEquals(utils.DateUtils.startOfDay(today.getTime()).getTime(), stub.received(96).get(0).fields.get(50));
        assertEquals("1500 ₽", text(screen, R.id.income_summary_text));
        assertTrue(text(screen, R.id.income_date_caption).startsWith("Сегодня ("));
        ListView rows = screen.findViewById(R.id.lv_gen);
        // The report has five rows, and the last one shows the compensation sum with a plus sign.
        assertEquals(5, rows.getAdapter().getCount());
        NameValue last = (NameValue) rows.getAdapter().getItem(4);
        assertEquals("Компенсации и доплаты", last.name);
        assertEquals("+40 ₽", last.value);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        screen.findViewById(R.id.income_refresh_button).performClick();
        // The refresh button reveals the calendar, and picking a day through dateSelectListener
        // sends a second request for that day.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.calendarView).getVisibility());
        screen.dateSelectListener.onEventClicked(yesterday);
        waitFor(() -> stub.received(96).size() == 2);
        assertTrue(text(screen, R.id.income_date_caption).startsWith("Вчера ("));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A future day is refused with a toast and sends nothing.
        screen.onDateSelected(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        assertEquals("Данные за указанный день ещё не доступны", ShadowToast.getTextOfLatestToast());
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -31);
        // A day 31 days back is refused as well, with a different toast.
        screen.onDateSelected(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Данные за указанный день недоступны."));
        // settle lets any pending work run, so the count of two proves that neither refused date
        // sent a request.
        settle();
        assertEquals(2, stub.received(96).size());
    }

    @Test
    public void unlimitsListTheVisibleOnesOrTheNotice() throws Exception {
        // Of the three unlimits, those with visibility 1 and 3 are listed and the one with
        // visibility 2 is left out, so the list has two rows.
        reply("1.xml", "<State><UnlimitDescriptions>"
                + "<Unlimit><Id>1</Id><Name>Город</Name><Description>Сутки</Description><Visibility>1</Visibility></Unlimit>"
                + "<Unlimit><Id>2</Id><Name>Скрытый</Name><Description>-</Description><Visibility>2</Visibility></Unlimit>"
                + "<Unlimit><Id>3</Id><Name>Межгород</Name><Description>Неделя</Description><Visibility>3</Visibility></Unlimit>"
                + "</UnlimitDescriptions></State>");
        login();
        UnlimitDescriptionsActivity screen = Robolectric.buildActivity(UnlimitDescriptionsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Each row shows the name and the description on two lines.
        assertEquals("Межгород\nНеделя", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        reply("1.xml", "<State><UnlimitDescriptions/></State>");
        // Resuming the screen reloads the list; an empty reply then leaves a single notice row
        // instead of an empty list.
        screen.onPause();
        screen.onResume();
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0).toString().contains("недоступна"));

        // A freshly created screen also shows the notice for the empty reply, so the notice does
        // not depend on a reload.
        UnlimitDescriptionsActivity again = Robolectric.buildActivity(UnlimitDescriptionsActivity.class).setup().get();
        ListView againList = again.findViewById(R.id.listView);
        waitFor(() -> againList.getAdapter().getItem(0).toString().contains("недоступна"));
        again.onPause();

        // Clicking this view finishes the screen.
        screen.findViewById(2131296375).performClick();
        assertTrue(screen.isFinishing());
    }
}
