/*
 * Shows a driver's income for one day, picked from a calendar covering today and the 30 days
 * before. onCreate defaults App.state.selectedDate to the start of today, labels it and calls
 * requestIncome. requestIncome shows the loading text and asks App.tcpClient for that day. The
 * reply, an event of type 96, carries XML that showIncome turns into a total and a list of name
 * and value rows. The refresh button opens the calendar, and picking an accepted day stores it,
 * hides the calendar and requests again.
 */
package com.braladex.taxi.activity;

import core.App;

import ui.IncomeAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.network.Event;
import app.network.XmlMessage;

import com.braladex.taxi.R;

import util.AlertUtils;
import utils.DateUtils;

import xml.XmlUtils;

import data.NameValue;

import ui.DrawableUtil;

import com.braladex.taxi.gui.CalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

public class DriverIncomeActivity extends BaseActivity {

    TextView loadingText;
    View contentView;
    View refreshButton;
    CalendarView calendarView;
    IncomeAdapter incomeAdapter;


    /**
     * onDateSelected ignores picks while this is true; showCalendar sets it back to false each
     * time the calendar opens.
     */
    boolean locked = false;

    /**
     * Counts whole days between the day starts of the date and today, so a future date gives a
     * negative number. Example: a date two days ago at 18:00 is moved to its midnight, giving 48
     * hours of difference, which divides to 2.
     */
    private int daysBefore(Date date) {
        Date today = DateUtils.startOfDay(Calendar.getInstance().getTime());
        long diff = today.getTime() - DateUtils.startOfDay(date).getTime();
        return (int)(diff/(24*3600*1000));
    }

    private void showCalendar() {
        contentView.setVisibility(View.INVISIBLE);
        calendarView.setVisibility(View.VISIBLE);
        locked = false;
    }

    CalendarView.OnEventClickedListener dateSelectListener ;

    private void setupCalendar() {
        Calendar today = Calendar.getInstance();
        calendarView.setCurrentDate(today);
        long todayMs = DateUtils.startOfDay(Calendar.getInstance().getTime()).getTime();
        // Mark the last 30 days as selectable
        for(long offset = 0; offset <= 30; offset++) {
            // Offsets 0 through 30 mark 31 days, today included, which matches the range
            // onDateSelected accepts. Each step is 86400000 ms, one day.
            calendarView.addEvent(todayMs - offset * 86400000L);
        }
        dateSelectListener = new CalendarView.OnEventClickedListener() {
            @Override
            public void onEventClicked(final Calendar dateClicked) {
                // Only the date fields are passed on, because onDateSelected rebuilds the time as
                // midnight.
                final int year = dateClicked.get(Calendar.YEAR);
                final int month = dateClicked.get(Calendar.MONTH);
                final int day = dateClicked.get(Calendar.DAY_OF_MONTH);
                onDateSelected(year,month,day);
            }
        };
        calendarView.setOnEventClickedListener(dateSelectListener);
    }

    private void requestIncome() {
        loadingText.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.INVISIBLE);
        App.tcpClient.requestIncome(App.state.selectedDate.getTime());
    }

    private void updateDateLabel() {
        // Two-digit day, the month's short name in the default locale, and a four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
        String dateDisplay = format.format(App.state.selectedDate);

        int daysBefore = daysBefore(App.state.selectedDate);
        // Today and yesterday get a word in front with the date in parentheses; older days show
        // the date alone.
        if(daysBefore==0) {
            dateDisplay = "Сегодня ("+dateDisplay+")";
        }else if(daysBefore==1) {
            dateDisplay = "Вчера ("+dateDisplay+")";
        }

        TextView dateText = findViewById(R.id.income_date_caption);
        dateText.setText(dateDisplay);
    }

    private void showIncome(XmlMessage xmlMessage){
        try {
            Element root = XmlUtils.parse(xmlMessage.xml);

            // Any exception while parsing or reading these fields jumps to the catch, which logs
            // it and leaves the loading text showing with the content hidden.
            int income = XmlUtils.getInt(root, "Income");
            int declCount = XmlUtils.getInt(root, "ExecutedDeclCount");
            int canceledDeclCount = XmlUtils.getInt(root, "CanceledDeclCount");
            int declCostSum = XmlUtils.getInt(root, "DeclCostSum");
            int commissionSum = XmlUtils.getInt(root, "CommissionSum");
            int startSessionCommissionSum = XmlUtils.getInt(root, "SessionCommissionSum");
            int compensationSum = XmlUtils.getInt(root, "CompensationSum");
            int rentSum  = XmlUtils.getInt(root, "RentSum");
            int fineSum = XmlUtils.getInt(root, "FineSum");

            TextView incomeText = findViewById(R.id.income_summary_text);
            incomeText.setText(Integer.toString(income) + " " + App.state.currency);

            ArrayList<NameValue> items = new ArrayList<>();
            items.add(new NameValue("Выполнено заказов", Integer.toString(declCount)));
            items.add(new NameValue("Отменено заказов", Integer.toString(canceledDeclCount)));
            items.add(new NameValue("Общая стоимость заказов", Integer.toString(declCostSum) + " " + App.state.currency));
            items.add(new NameValue("Комиссия за заказы", Integer.toString(commissionSum) + " " + App.state.currency));
            // The first four rows always appear. The session, rent, fine and compensation rows
            // appear only when non-zero, and compensation carries a leading plus.
            if(startSessionCommissionSum!=0)
                items.add(new NameValue("За начало смены", Integer.toString(startSessionCommissionSum) + " " + App.state.currency));
            if(rentSum!=0)
                items.add(new NameValue("Аренда", Integer.toString(rentSum) + " " + App.state.currency));
            if(fineSum!=0)
                items.add(new NameValue("Штрафы", Integer.toString(fineSum) + " " + App.state.currency));
            if(compensationSum!=0)
                items.add(new NameValue("Компенсации и доплаты", "+"+Integer.toString(compensationSum) + " " + App.state.currency));

            incomeAdapter = new IncomeAdapter(this, items);
            ListView incomeList = findViewById(R.id.lv_gen);
            incomeList.setAdapter(incomeAdapter);

            loadingText.setVisibility(View.INVISIBLE);
            contentView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AlertUtils.logException(ex);
        }
    }

    @Override
    public boolean handleMessage(Event msg) {
        boolean isHandled = super.handleMessage(msg);
        if(msg.type==96)
            onBackPressed();

        return isHandled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_income);

        loadingText = findViewById(R.id.tv_loading);
        contentView = findViewById(R.id.income_view);

        loadingText.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.INVISIBLE);

        refreshButton = findViewById(R.id.income_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showCalendar();
            }
        });

        // Kept in App.state, so a date picked earlier is still selected when the screen is opened
        // again.
        if(App.state.selectedDate==null)
            App.state.selectedDate = DateUtils.startOfDay(Calendar.getInstance().getTime());

        calendarView = findViewById(R.id.calendarView);
        // Hidden here, not in the layout: the month view inside would take a "gone" from there.
        calendarView.setVisibility(View.GONE);
        setupCalendar();
        ImageView dateImage = findViewById(R.id.income_date_icon);
        dateImage.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.ic_calendar, getResources().getColor(R.color.icon_tint)));

        updateDateLabel();
        requestIncome();
    }

    @Override
    public void onMessage(Event msg) {
        super.onMessage(msg);
        switch (msg.type) {
            case 96:
                showIncome((XmlMessage) msg);
                break;
        }
    }

    public void onDateSelected(int year, int month, int day) {
        if(locked)
            return;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Example: a day 31 days back gives 31 and is refused as too old. Today gives 0 and is
        // accepted, while tomorrow gives -1 and is refused as not yet available.
        int daysBefore = daysBefore(cal.getTime());
        if(daysBefore<0) {
            App.showMessage("Данные за указанный день ещё не доступны");
        } else if(daysBefore>30) {
            App.showMessage("Данные за указанный день недоступны.\nВыберите день не ранее чем за 30 дней до текущей даты");
        } else {
            // Only an accepted day gets here; a refused one leaves the calendar open for another
            // pick.
            App.state.selectedDate = cal.getTime();
            updateDateLabel();
            calendarView.setVisibility(View.GONE);
            requestIncome();
        }
    }
}
