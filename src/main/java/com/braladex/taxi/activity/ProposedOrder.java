/*
 * Shows the order held in App.state.currentOrder with a per-second countdown on the perform
 * button, and closes when the countdown runs out, the order is gone, or the user cancels. A Timer
 * thread ticks once a second and posts each decrement to the UI thread; onResume starts it and
 * onPause stops it. Leaving by back clears the current order. The perform button instead sets
 * performing and records pendingOrderId, so onPause keeps the order for the Interval screen. A
 * type-9 event redraws the view from the current order.
 */
package com.braladex.taxi.activity;

import core.App;
import core.AppState;
import core.Dialogs;
import core.Order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.network.Event;

import com.google.android.material.button.MaterialButton;

import ui.DrawableUtil;
import ui.ResourceUtils;
import com.braladex.taxi.R;

import java.util.Timer;
import java.util.TimerTask;

public class ProposedOrder extends BaseActivity
{
    //region Fields

    TextView actionText;
    TextView hintText;
    TextView statusText;
    TextView statusView;
    TextView detailsText;

    TextView titleText;
    TextView addressText;
    TextView priceText;
    TextView priceLabel;
    TextView distanceText;
    TextView distanceLabel;
    TextView extraLabel;
    TextView extraValueText;
    TextView detailsIconView;
    LinearLayout infoLayout;
    TextView footerText;

    ImageView iconA;
    ImageView iconB;
    ImageView photoIcon;
    ImageView startIcon;
    ImageView endIcon;
    ImageView orderPhoto;

    MaterialButton performButton;
    Timer countdownTimer;
    int secondsLeft; // Оставшееся время обратного отсчета в секундах

    /**
     * Set by the perform button so that onPause keeps the current order; cleared on every resume.
     */
    boolean performing = false;
    /**
     * Id of the order last drawn; a different id restarts the countdown.
     */
    int lastOrderId = -1;

    /** True while a ProposedOrder is in front: the App then leaves a new order to its updateView. */
    public static boolean inFront = false;

    //endregion

    private void tickCountdown()
    {
        // Runs on the Timer thread, so the decrement and the button text are posted to the UI
        // thread. With 15 seconds, the first tick runs at once and shows 14. The tick that shows 0
        // is followed a second later by -1, which backs out about 15 seconds after the start.
        performButton.post (new Runnable() {
            public void run()
            {
                secondsLeft--;
                if (secondsLeft < 0)
                    onBackPressed();
                else
                    performButton.setText("Взять (" + secondsLeft + ")");
            }
        });
    }

    private void bindOrderDetails(Order order)
    {
        // The extra value is shown only together with a distance. Without a distance, the extra
        // row and the end icon are hidden and cleared as well.
        if (order.hasDistance())
        {
            distanceLabel.setVisibility(View.VISIBLE);
            distanceText.setVisibility(View.VISIBLE);
            distanceText.setText(order.getDistancePrefix() + order.getDistanceSuffix());

            if (order.extraValue > 0)
            {
                endIcon.setVisibility(View.VISIBLE);
                extraLabel.setVisibility(View.VISIBLE);
                extraValueText.setVisibility(View.VISIBLE);
                extraValueText.setText(Integer.toString(order.extraValue) + " " + App.state.extraUnit);
            }
            else
            {
                endIcon.setVisibility(View.GONE);
                extraLabel.setVisibility(View.GONE);
                extraValueText.setVisibility(View.GONE);
                extraValueText.setText("");
            }
        }
        else
        {
            distanceLabel.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            distanceText.setText("");
            endIcon.setVisibility(View.GONE);
            extraLabel.setVisibility(View.GONE);
            extraValueText.setVisibility(View.GONE);
            extraValueText.setText("");
        }

        // This replaces the full address that updateView wrote into addressText just before the
        // call.
        if (order.hasAddress())
            addressText.setText(order.getAddressLine());
        else
            addressText.setText("");

    }

    /**
     * Backs out when there is no current order. Otherwise it redraws every field, so it can run
     * again on each update.
     */
    private void updateView()
    {
        Order order = App.state.currentOrder;
        if (order == null)
        {
            onBackPressed();
            return;
        }

        statusView.setVisibility(order.isStatusVisible() ? View.VISIBLE : View.GONE);
        // The countdown restarts whenever a different order is shown.
        if (lastOrderId != order.id)
        {
            secondsLeft = App.state.countdownSeconds;
            lastOrderId = order.id;
        }

        if (order.isFinished)
        {
            actionText.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
        }
        else
        {
            actionText.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
            actionText.setText(order.getActionText());
        }

        startIcon.setVisibility(order.startIconType != 0 ? View.VISIBLE : View.GONE);

        // The photo is loaded only when a photo path is set; an empty or null path hides the
        // image.
        if (TextUtils.isEmpty(order.photoPath))
            orderPhoto.setVisibility(View.GONE);
        else
        {
            orderPhoto.setVisibility(View.VISIBLE);
            orderPhoto.setImageDrawable(order.loadPhoto(this));
        }

        titleText.setText(order.getTitle());
        addressText.setText(order.getFullAddress());
        priceText.setText(order.getPrice());

        bindOrderDetails(order);

        priceText.setVisibility(order.hasPrice() ? View.VISIBLE : View.GONE);
        // The label copies the price's visibility, so this must come after the line above.
        priceLabel.setVisibility(priceText.getVisibility());

        // The color is reset first so a highlight from an earlier status does not carry over to a
        // status that sets no color.
        statusText.setTextColor(ResourceUtils.getDefaultTextColor());
        // Maps status codes to status strings. Codes 20 and 18 also take the highlight color, 23
        // stacks two strings on two lines, and any other code leaves the text empty.
        switch (order.status)
        {
            case 13:
                statusText.setText(R.string.statusPreorder);
                break;

            case 20:
                statusText.setText(R.string.statusTime);
                statusText.setTextColor(getResources().getColor(R.color.statusHighlight));
                break;

            case 18:
                statusText.setText(R.string.statusProposedBuilding);
                statusText.setTextColor(getResources().getColor(R.color.statusHighlight));
                break;

            case 23:
                String preorder = getResources().getString(R.string.statusPreorder);
                String inQueue = getResources().getString(R.string.statusInQueue);
                statusText.setText(preorder + '\n' + inQueue);
                break;

            default:
                statusText.setText("");
                break;
        }

        BaseActivity.bindOrderInfo(detailsText, order);

        // These views are hidden on every redraw, whatever the order holds.
        infoLayout.setVisibility(View.GONE);

        iconA.setVisibility(View.GONE);
        iconB.setVisibility(View.GONE);
        detailsIconView.setVisibility(View.GONE);
        photoIcon.setVisibility(View.GONE);
    }

    public void OnCancelButtonClick(View view)
    {
        onBackPressed();
    }

    public void OnPerformButtonClick(View view)
    {
        AppState state = App.state;

        Order order = state.currentOrder;
        if (order == null)
        {
            onBackPressed();
            return;
        }

        // Must be set before the next screen starts: onPause runs then and keeps the order only if
        // performing is true.
        performing = true;
        state.pendingOrderId = order.id;

        Intent intent = new Intent(this, Interval.class);
        startActivity(intent);
    }

    public void startTimer()
    {
        countdownTimer = new Timer();
        TimerTask countdownTask = new TimerTask()
        {
            @Override
            public void run()
            {
                tickCountdown();
            }
        };
        // The first tick runs at once, then one runs every 1000 ms.
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    public void stopTimer()
    {
        // A cancelled Timer cannot be scheduled again, so the field is nulled and startTimer
        // creates a new one.
        if (countdownTimer != null)
            countdownTimer.cancel();
        countdownTimer = null;
    }

    @Override
    public void onBackPressed()
    {
        Dialogs.debug(this, "onBackPressed");
        // Leaving by back always clears the current order, including when the countdown runs out.
        App.state.setCurrentOrder(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proposedOrder);

        hintText = (TextView)findViewById(R.id.hintText);
        actionText = (TextView)findViewById(R.id.actionText);
        titleText = (TextView)findViewById(R.id.titleText);
        addressText = (TextView)findViewById(R.id.addressText);
        priceText = (TextView)findViewById(R.id.priceText);
        priceLabel = (TextView)findViewById(R.id.priceLabel);
        distanceLabel = (TextView)findViewById(R.id.distanceLabel);
        distanceText = (TextView)findViewById(R.id.distanceText);
        extraLabel = (TextView)findViewById(R.id.extraLabel);
        extraValueText = (TextView)findViewById(R.id.extraValueText);
        detailsIconView = (TextView) findViewById(R.id.detailsIconView);
        photoIcon = (ImageView)findViewById(R.id.photoIcon);

        statusView = (TextView)findViewById(R.id.statusView);
        startIcon = (ImageView) findViewById(R.id.startIcon);
        // Both icons get their drawables tinted with theme colors once, at creation.
        startIcon.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.startIcon, ResourceUtils.getThemeColor(R.attr.startIconColor)));
        endIcon = (ImageView)findViewById(R.id.endIcon);
        endIcon.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.endIcon, ResourceUtils.getThemeColor(R.attr.endIconColor)));

        orderPhoto = (ImageView) findViewById(R.id.orderPhoto);

        statusText = (TextView)findViewById(R.id.statusText);
        detailsText = (TextView)findViewById(R.id.detailsText);
        iconA = (ImageView)findViewById(R.id.iconA);
        iconB = (ImageView)findViewById(R.id.iconB);

        // INVISIBLE keeps the space for these views until bindOrderDetails sets them visible or
        // gone.
        distanceLabel.setVisibility(View.INVISIBLE);
        distanceText.setVisibility(View.INVISIBLE);
        extraLabel.setVisibility(View.INVISIBLE);
        extraValueText.setVisibility(View.INVISIBLE);

        performButton = (MaterialButton)findViewById(R.id.performButton);
        infoLayout = (LinearLayout)findViewById(R.id.infoLayout);
        footerText = (TextView)findViewById(R.id.footerText);

        // Draws once at creation; with no current order, this backs out at once.
        updateView();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The timer stops first. The order is cleared only when the screen is left without the
        // perform button.
        stopTimer();
        inFront = false;

        if (!performing)
            App.state.setCurrentOrder(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AppState state = App.state;
        // Every resume restarts the countdown from the full time, including a return from the
        // Interval screen, and clears performing.
        secondsLeft = state.countdownSeconds;
        performing = false;
        inFront = true;
        state.refreshPending = true;

        startTimer();
    } // onResume

    @Override
    public void onMessage(Event message)
    {
        super.onMessage(message);
        // Type 9 redraws from App.state, which closes the screen if the current order is gone.
        if (message.type == 9)
        {
            updateView();
            return;
        }
    }

}
