/*
 * Lets a driver cancel an order or report why it was cancelled, depending on flags read from the
 * order and App.state. onCreate works out which of the two buttons may appear, hides both and asks
 * the server for cancel info. Event 97 then fills the warning texts, and updateButtons reveals the
 * allowed buttons. The cancel path runs a confirmation, then offerCancelOrder, which either sends
 * the cancel at once or hands off to SelectAddServicesActivity. Event 98 closes the screen and
 * event 99 opens AfterCancelOrderActivity with the deferredFine flag.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.network.Event;
import app.network.XmlMessage;

import ui.DrawableUtil;
import ui.ResourceUtils;
import util.AlertUtils;
import xml.XmlUtils;

import com.braladex.taxi.R;
import com.google.android.material.button.MaterialButton;

import org.w3c.dom.Element;

public class CancelOrderActivity extends BaseActivity {

    MaterialButton reasonButton;
    MaterialButton cancelButton;
    LinearLayout buttonsLayout;
    TextView messageView;

    /**
     * Id from the "orderId" extra; the order itself is looked up again in App.state each time, so
     * an order removed meanwhile is noticed.
     */
    int orderId = 0;
    /**
     * Which buttons the order permits; if both stay false, onCreate leaves the screen at once.
     */
    boolean showCancelButton = false, showReasonButton = false;
    /**
     * Starts as true, so if the event 99 payload cannot be parsed the next screen still receives
     * true, while a missing deferredFine element reads as 0 and gives false.
     */
    boolean deferredFine = true; //Если придет событие 99, то этот флаг уточнится

    /**
     * Texts from the event 97 response: beforeCancelWarning is shown in messageView, and a
     * non-empty cantOfferWarning replaces the cancel confirmation with a warning.
     */
    String beforeCancelWarning = "", cantOfferWarning = "";

    /**
     * Offers a fixed list of reasons in a single-choice dialog and sends the chosen one with
     * sendCancelReason, but only if the order still exists.
     */
    private void showReasonDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Укажите причину отмены");
        final String[] possibleReasons = new String[] {
                "Клиент не отвечает на звонок",
                "Клиент не вышел",
                "Клиент передумал",
                "Водитель отказался везти клиента"
        };
        // No item is preselected (-1), which is why OK starts disabled below.
        builder.setSingleChoiceItems(possibleReasons, -1, null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterf, int whichButton) {
                AlertDialog alertDialog = (AlertDialog) dialogInterf;
                ListView listView = alertDialog.getListView();
                switch(whichButton)
                {
                    case AlertDialog.BUTTON_POSITIVE:
                        // The checked position is bounds-checked, so pressing OK with nothing
                        // chosen sends nothing.
                        int checked = listView.getCheckedItemPosition();
                        if (checked < 0 || checked >= possibleReasons.length)
                            return;
                        String reason = possibleReasons[checked];
                        Order order = App.state.findOrder(orderId);
                        if (order != null)
                            App.tcpClient.sendCancelReason(order, reason);
                        break;
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton only returns the button once the dialog exists, so OK is disabled after show()
        // rather than on the builder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View item, int position, long id) {
                // Tapping a row only enables OK; the reason is sent when OK is pressed.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(position != ListView.INVALID_POSITION);
            }
        });
    }

    /**
     * A non-empty cantOfferWarning shows only that warning and returns, so the cancel request is
     * never offered; otherwise a yes/no dialog leads to offerCancelOrder.
     */
    private void showCancelConfirmation()
    {
        if (! TextUtils.isEmpty(cantOfferWarning)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.titleWarning)
                    .setMessage(cantOfferWarning)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Ok", null)
                    .show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131820856).setMessage(R.string.cancelConfirmPrompt).setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(2131820857, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterf, int whichButton) {
                offerCancelOrder();
            }
        });
        builder.setNegativeButton(2131820645, null);
        builder.show();
    }

    /**
     * If the order is gone, the screen just closes. With no additional services in App.state, the
     * cancel is sent directly with null services; otherwise SelectAddServicesActivity gets the
     * order id so services can be offered first.
     */
    private void offerCancelOrder()
    {
        Order order = App.state.findOrder(orderId);
        if (order == null)
        {
            onBackPressed();
            return;
        }
        if (App.state.additionalServices.size() == 0)
            App.tcpClient.sendCancelOrder(order.id, null);
        else {
            //Предложим добавить услуги
            Intent intent = new Intent(CancelOrderActivity.this, SelectAddServicesActivity.class);
            intent.putExtra("mode", 2);//2-отмена
            intent.putExtra("orderId", orderId);
            startActivity(intent);
        }
    }

    /**
     * Applies the flags and warnings to the views. Example: an empty beforeCancelWarning clears
     * ALIGN_PARENT_BOTTOM (subject 0) and centres the buttons; a non-empty one drops the centring
     * and pins them to the bottom, leaving room for the message.
     */
    private void updateButtons()
    {
        reasonButton.setVisibility(showReasonButton ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
        if (TextUtils.isEmpty(beforeCancelWarning))
        {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        else
        {
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        if (! TextUtils.isEmpty(cantOfferWarning))
        {
            // When cancelling is refused, the cancel button gets a danger-tinted alert icon, since
            // tapping it will only show the warning.
            cancelButton.setIcon(DrawableUtil.getTintedDrawable(R.drawable.alert_circle_32px, ResourceUtils.getThemeColor(R.attr.iconDangerColor)));
        }

        // The rules were changed on the existing params object, so it is set back to make the
        // layout apply them.
        buttonsLayout.setLayoutParams(layoutParams);
    }

    /**
     * Resolves a theme attribute to its string value, or null when the theme cannot resolve it;
     * used for the button labels so each theme supplies its own text.
     */
    private String resolveStringAttribute(int id){
        Resources.Theme theme = getTheme();
        TypedValue tv = new TypedValue();
        boolean isValid = theme.resolveAttribute(id, tv, true);
        if (!isValid)
            return null;
        return (String) tv.string;
    }

    protected
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancelorder);

        orderId = (Integer) getIntent().getSerializableExtra("orderId");
        Order order = App.state.findOrder(orderId);
        // Without the order both flags stay false, so the check below closes the screen before
        // requestCancelInfo could run with a null order.
        if (order != null) {
            showReasonButton = order.reasonRequired;
            // Cancelling needs both the global cancelEnabled switch and an order that is not
            // blocked.
            showCancelButton = App.state.cancelEnabled && ! order.cancelBlocked;
        }
        if (! (showReasonButton || showCancelButton)) {
            onBackPressed();
            return;
        }

        buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);

        cancelButton = (MaterialButton) findViewById(R.id.cancelButton);
        // Labels are parsed as HTML, so the themed strings may carry markup.
        cancelButton.setText(Html.fromHtml(resolveStringAttribute(R.attr.actionCancelOrderLabel)));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCancelConfirmation();
            }
        });
        cancelButton.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);

        reasonButton = (MaterialButton) findViewById(R.id.reasonButton);
        reasonButton.setText(Html.fromHtml(resolveStringAttribute(R.attr.actionReasonLabel)));
        reasonButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showReasonDialog();
            }
        });
        updateButtons();

        // The loading text stays until event 97 replaces it with beforeCancelWarning.
        messageView = findViewById(R.id.messageTextView);
        messageView.setText(R.string.loadingInfo);
        messageView.setVisibility(View.VISIBLE);
        reasonButton.setVisibility(View.INVISIBLE);//Сначала скрываем его, а потом отменим, если надо показать
        cancelButton.setVisibility(View.INVISIBLE);
        // The answer comes back as event 97; its updateButtons call restores the visibility chosen
        // from the flags above.
        App.tcpClient.requestCancelInfo(order);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Order o = App.state.findOrder(orderId);
        if (o == null)
            onBackPressed(); //Если  за время ухода на паузу заказ исчез, то выйдем из окна
    }

    @Override
    public void onMessage(Event event) {
        super.onMessage(event);
        // The order is looked up on every event, because it may disappear while the screen is
        // open.
        Order o = App.state.findOrder(orderId);
        if (o == null)
        {
            // With the order gone, only event 9 closes the screen, and only after event 99 has set
            // deferredFine to false; with the initial true the screen stays.
            if (! deferredFine && event.type == 9)
                onBackPressed();
            return;
        }
        switch (event.type)
        {
            case 98:
                onBackPressed();
                break;
            case 97:
                    // Both texts are reset first, so a malformed response leaves them empty and
                    // the plain confirmation path is used.
                    beforeCancelWarning =cantOfferWarning = "";
                    try {
                        XmlMessage data = (XmlMessage) event;
                        Element responseEl = XmlUtils.parse(data.xml);
                        beforeCancelWarning = XmlUtils.getString(responseEl, "beforeCancelWarning", "");
                        cantOfferWarning = XmlUtils.getString(responseEl, "cantOfferWarning", "");
                    } catch (Exception ex){
                        AlertUtils.logException(ex);
                    }

                    messageView.setText(beforeCancelWarning);
                    messageView.setVisibility(View.VISIBLE);
                    updateButtons();
                break;
            case 99: //Штраф за отмену заказа
                try {
                    XmlMessage data = (XmlMessage) event;
                    Element responseEl = XmlUtils.parse(data.xml);
                    // Any non-zero deferredFine counts as true; a missing element defaults to 0,
                    // which gives false.
                    deferredFine = XmlUtils.getIntOrDefault(responseEl, "deferredFine", 0) != 0;
                } catch (Exception ex){
                    AlertUtils.logException(ex);
                }
                Intent intent=new Intent(this,AfterCancelOrderActivity.class);
                intent.putExtra("deferredFine", deferredFine);
                startActivity(intent);
                break;
        }
    }

}
