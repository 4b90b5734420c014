/*
 * Lets the user pick a working interval inside a trip's session and shows the sum of per-slot
 * values over that interval as an animated number. onCreate hides the content, reads the limits
 * and the trip's start hour from App.state, and requests details. The type-101 reply fills
 * itemSums through parseItems, and updateView then sizes both pickers and reveals the screen. Each
 * picker change is debounced on the shared handler and then counts the display toward the new sum.
 * Confirming checks the range and passes clock start and end hours to SelectTariffStatusActivity;
 * both pickers hold slot offsets from the trip's start hour, not clock hours.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Dialogs;
import core.Trip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.network.Event;
import app.network.XmlMessage;

import com.braladex.taxi.R;
import com.google.android.material.button.MaterialButton;

import app.util.PluralUtils;
import xml.XmlUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PlannedWorkIntervalActivity extends BaseActivity
{
    View container;
    TextView statusText;
    View statusButton;
    View resultsView;
    TextView totalLabel;
    TextView nameText;
    TextView driversCountText;
    TextView ordersCountText;
    TextView secondCountText;
    ImageView firstIcon;
    ImageView secondIcon;
    MaterialButton confirmButton;
    MaterialButton cancelButton;
    NumberPicker startPicker;
    NumberPicker endPicker;
    TextView intervalValueText;

    /**
     * Minimum number of slots between start and end. It is checked only on confirm.
     */
    private int minHours;
    /**
     * Number of slots the end picker may run beyond the trip's own span; updateView adds it to
     * that picker's maximum.
     */
    private int maxExtraHours;
    /**
     * Trip start hour, set once in onCreate. It is added to every picker value, modulo 24, both
     * for display and for the hours sent on confirm.
     */
    private int startHourOffset;
    /**
     * One sum per slot, in XML order; index i is counted when slot i lies in [start, end). When
     * the list is empty, picker changes are ignored and the totals stay hidden.
     */
    private ArrayList<Integer> itemSums = new ArrayList<Integer>();

    /**
     * Runs both the 200 ms debounce and the 40 ms animation frames, so clearing its callbacks
     * stops both.
     */
    Handler handler = new Handler();
    /**
     * Last value animated to. The next animation starts from it, and the choice of sound compares
     * against it.
     */
    private int currentTarget = 0;
    private ArrayList<Integer> animationQueue = new ArrayList<Integer>();

    /**
     * Shows the head of the queue and, if values remain, schedules itself 40 ms later, so the
     * queue plays out one value per step.
     */
    private void animateNext()
    {
        int count = animationQueue.size();
        if (count == 0)
            return;

        int value = animationQueue.get(0);
        animationQueue.remove(0);
        intervalValueText.setText(Integer.toString(value));

        if (animationQueue.size() > 0)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    animateNext();
                }
            }, 40);
        }
    }

    private void animateTo(int target)
    {
        animationQueue.clear();
        // Uses an integer step so that 24 steps plus the exact target make 25 frames. From 0 to
        // 1000 the step is 40, giving frames 0, 40, …, 920 and then 1000. A change smaller than 25
        // gives a step of 0, so the old value stays until the last frame jumps to the target.
        int diff = (target - currentTarget) / 25;
        for (int i = 0; i < 24; i++)
        {
            int value = currentTarget + i * diff;
            animationQueue.add(value);
        }
        animationQueue.add(target);

        // Both sounds are loaded before either plays. A sound is chosen only when the value
        // changes, so an equal target plays none.
        App.sounds.load(R.raw.less);
        App.sounds.load(R.raw.more);

        if (target < currentTarget)
        {
            App.sounds.play(R.raw.less);
        }
        else if (target > currentTarget)
        {
            App.sounds.play(R.raw.more);
        }

        // Set before the first frame, so an animateTo that interrupts this one starts from this
        // target rather than from the frame on screen.
        currentTarget = target;

        animateNext();
    }

    /**
     * Adds itemSums over the half-open slot range and stops at the list end; an empty or reversed
     * range gives 0. With sums [100, 200, 300], sumRange(1, 5) is 200 + 300 = 500.
     */
    private int sumRange(int start, int end) // [start, end)
    {
        int result = 0;
        for (int i = start; i < end; i++)
        {
            if (i >= itemSums.size())
                break;
            result += itemSums.get(i);
        }
        return result;
    }

    private void onPickerChanged(NumberPicker picker, int oldValue, int newValue)
    {
        if (itemSums.size() == 0)
            return;

        // Computed now from both pickers; the delayed runnables below capture this value.
        int value = sumRange(startPicker.getValue(), endPicker.getValue());

        // Drops any pending debounce and any running animation frames, so only the last change
        // within 200 ms gets animated.
        handler.removeCallbacksAndMessages(null);

        if (picker == startPicker)
        {
            // Если меняется интервал в начале, надо сразу проверить,
            // если ли выход за границы
            // В этом случае надо скорректировать и конец
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The end correction is passed to onPickerChanged directly, which recomputes
                    // the sum with the new end and animates after another 200 ms. A start of 5
                    // over an end of 3 moves the end to 6 and shows itemSums[5]. A start equal to
                    // the end is left alone and sums to 0.
                    if (startPicker.getValue() > endPicker.getValue())
                    {
                        int oldValue = endPicker.getValue();
                        endPicker.setValue(startPicker.getValue() + 1);
                        onPickerChanged(endPicker, oldValue, endPicker.getValue());
                    }
                    else
                    {
                        animateTo(value);
                    }
                }
            }, 200);
        }
        else
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    animateTo(value);
                }
            }, 200);
        }
     }

    /**
     * Reads the picker's private mInputText field by reflection and removes every input filter
     * from it, so typed text is not limited by the picker's own filter.
     */
    private void clearInputFilter(NumberPicker np)
    {
        try
        {
            Class<?> picker = NumberPicker.class;
            Field f = picker.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(np);
            inputText.setFilters(new InputFilter[0]);
        }
        catch(Exception e)
        {
            // ничего не делаем, просто в поля можно ввести целые числа вне желаемого диапазона
        }
    }

    /**
     * Checks run in this order: end before start, then a span below minHours, then a missing trip,
     * which returns without a message.
     */
    private void onConfirmClick()
    {
        if (endPicker.getValue() < startPicker.getValue())
        {
            App.showMessage(getString(R.string.interval_alert_end_before_start));
            return;
        }

        if (endPicker.getValue() - startPicker.getValue() < minHours)
        {
            String form = PluralUtils.plural(minHours, "час", "часа", "часов");
            App.showMessage(String.format(getString(R.string.interval_alert_hours_less_min), minHours, form));
            return;
        }

        if (App.state.currentTrip == null)
            return;

        // Turns slots into clock hours by adding the trip start and wrapping at 24. With a start
        // hour of 22, slots 3 and 10 send 1 and 8.
        int startSelected = (startPicker.getValue() + startHourOffset) % 24;
        int endSelected = (endPicker.getValue() + startHourOffset) % 24;

        Intent intent = new Intent(PlannedWorkIntervalActivity.this, SelectTariffStatusActivity.class);
        intent.putExtra("startHour", startSelected);
        intent.putExtra("endHour", endSelected);
        startActivity(intent);
    }

    /**
     * itemSums is cleared before parsing, so a null root leaves it empty. An exception shows an
     * error and keeps whatever items were added before it.
     */
    private void parseItems(String xml)
    {
        try
        {
            itemSums.clear();

            Element root = XmlUtils.parse(xml);
            if (root != null)
            {
                List<Element> elements = XmlUtils.getElements(root,"I");
                for (Element node : elements)
                {
                    int value = XmlUtils.getInt(node,"Sum");
                    itemSums.add(value);
                }
            }
        }
        catch (Exception e)
        {
            Dialogs.showError(this, "Ошибка при разборе xml с параметрами планируемого времени работы");
        }
    }

    private void showStatusDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View content = inflater.inflate(R.layout.dialog_status_info,null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Статус в смене")
                .setView(content)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).create();
        dialog.show();
    }

    /**
     * Needs itemSums already parsed, since the totals' visibility comes from it. A missing trip
     * closes the screen.
     */
    private void updateView()
    {
        Trip trip = App.state.currentTrip;
        if (trip == null)
        {
            onBackPressed();
            return;
        }

        nameText.setText(trip.title);

        // The counts and their icons are shown only when the count is positive.
        ordersCountText.setVisibility(trip.vacantPremiumCount > 0 ? View.VISIBLE : View.GONE);
        ordersCountText.setText(String.format("%d", trip.vacantPremiumCount));
        secondCountText.setVisibility(trip.vacantVipCount > 0 ? View.VISIBLE : View.GONE);
        secondCountText.setText(String.format("%d", trip.vacantVipCount));
        firstIcon.setVisibility(trip.vacantPremiumCount > 0 ? View.VISIBLE : View.GONE);
        secondIcon.setVisibility(trip.vacantVipCount > 0 ? View.VISIBLE : View.GONE);

        // Если -1 значит нет данных для рисования
        if (trip.driversCount >= 0)
        {
            driversCountText.setText(String.format("Водителей в смене: %d", trip.driversCount));
            driversCountText.setVisibility(View.VISIBLE);
        }
        else
        {
            driversCountText.setVisibility(View.GONE);
        }

        int from = trip.startHour;
        int to = trip.endHour;

        // A session that ends at or before its start crosses midnight. A start of 20 and an end of
        // 6 give to = 30 and a span of 10, and equal hours give a full 24.
        if (from >= to)
            to += 24;

        // The start picker stops at the span, while the end picker may go maxExtraHours beyond it.
        // A span of 10 with 4 extra hours gives ranges 0..10 and 0..14.
        int maxHours = maxExtraHours + (to - from);

        startPicker.setMinValue(0); // Слева 0 всегда
        startPicker.setMaxValue(to - from);
        // Both pickers and the shown number reset to 0 on every details reply.
        startPicker.setValue(0);

        endPicker.setMinValue(0);
        endPicker.setMaxValue(maxHours);
        endPicker.setValue(0);

        intervalValueText.setText("0");

        totalLabel.setVisibility(itemSums.size() > 0 ? View.VISIBLE : View.GONE);
        resultsView.setVisibility(itemSums.size() > 0 ? View.VISIBLE : View.GONE);
        statusText.setVisibility(View.INVISIBLE);
        // Reveals the content and buttons that onCreate kept hidden until details arrived.
        container.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleMessage(Event message)
    {
        // The base handler runs first and its result is returned unchanged; type 102 only
        // re-enables confirm as well.
        boolean result = super.handleMessage(message);

        if (message.type == 102)
            confirmButton.setEnabled(true);

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.planned_work_interval);

        container = findViewById(R.id.containerLayout);
        container.setVisibility(View.INVISIBLE);
        statusText = (TextView)findViewById(R.id.statusText);
        statusText.setVisibility(View.VISIBLE);

        statusButton = findViewById(R.id.statusButton);
        statusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showStatusDialog();
            }
        });

        resultsView = findViewById(R.id.resultsView);
        totalLabel = (TextView)findViewById(R.id.totalText);

        nameText = (TextView)findViewById(R.id.nameText);
        driversCountText = (TextView)findViewById(R.id.driversCountText); driversCountText.setVisibility(View.GONE);
        ordersCountText = (TextView)findViewById(R.id.ordersCountText); ordersCountText.setVisibility(View.GONE);
        secondCountText = (TextView)findViewById(R.id.secondCountText); secondCountText.setVisibility(View.GONE);
        firstIcon = (ImageView)findViewById(R.id.firstIcon); firstIcon.setVisibility(View.GONE);
        secondIcon = (ImageView)findViewById(R.id.secondIcon); secondIcon.setVisibility(View.GONE);

        confirmButton = (MaterialButton)findViewById(R.id.btnSelectInterval);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onConfirmClick();
            }
        });
        confirmButton.setVisibility(View.INVISIBLE);

        cancelButton = (MaterialButton)findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        cancelButton.setVisibility(View.INVISIBLE);

        startPicker = (NumberPicker)findViewById(R.id.startTimePicker);
        startPicker.setWrapSelectorWheel(false);
        // Shows a slot as a clock hour; with a start hour of 22, slot 3 shows 01:00.
        startPicker.setFormatter(new NumberPicker.Formatter()
        {
            @Override
            public String format(int value)
            {
                value += startHourOffset;
                value = value % 24;
                return String.format("%02d", value) + ":00";
            }
        });
        clearInputFilter(startPicker);
        startPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                onPickerChanged(picker, oldVal, newVal);
            }
        });

        endPicker = (NumberPicker)findViewById(R.id.endTimePicker);
        endPicker.setWrapSelectorWheel(false);
        // Uses the same slot-to-hour display as the start picker, so both read in clock time.
        endPicker.setFormatter(new NumberPicker.Formatter()
        {
            @Override
            public String format(int value)
            {
                value += startHourOffset;
                value = value % 24;
                return String.format("%02d", value) + ":00";
            }
        });
        clearInputFilter(endPicker);
        endPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                onPickerChanged(picker, oldVal, newVal);
            }
        });

        intervalValueText = (TextView)findViewById(R.id.timeIntervalValue);

        minHours = App.state.minSessionHours;
        maxExtraHours = App.state.maxAlienSessionHours;
        Trip trip = App.state.currentTrip;
        if (trip == null)
        {
            onBackPressed();
            return;
        }
        startHourOffset = trip.startHour;
        // The reply arrives as a type-101 event handled in onMessage.
        App.tcpClient.requestDetails(trip.sessionDate, trip.sessionType);
    }

    @Override
    protected void onPause()
    {
        // Cancels the pending debounce and any animation frames so they don't run while the screen
        // is paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (App.state.currentTrip == null)
        {
            onBackPressed();
            return;
        }
    }

    @Override
    public void onMessage(Event message)
    {
        super.onMessage(message);
        if (message.type == 101)
        {
            // A type-101 event is taken to be an XmlMessage. Parsing comes before updateView
            // because updateView reads itemSums.
            parseItems(((XmlMessage)message).xml);
            updateView();
            return;
        }
    }
}
