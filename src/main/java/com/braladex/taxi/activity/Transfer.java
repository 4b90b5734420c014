/*
 * Walks the user through sending money to another driver in steps held in state: enter a phone
 * number, confirm the driver name the server returns, enter a sum with a commission preview, then
 * send. Button clicks send server requests or advance the step, and replies arriving in onMessage
 * move the step on and fill the views. refreshUi redraws the views for the current step and runs
 * on every text change in the phone and sum fields, so the action button's enabled state follows
 * the input. Back returns from the confirm or sum step to phone entry, and the step and field
 * texts are saved and restored when the activity is recreated.
 */
package com.braladex.taxi.activity;

import core.App;

import app.network.BalanceMessage;
import app.network.DriverNameMessage;
import app.network.Event;

import com.braladex.taxi.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public class Transfer extends BaseActivity {

    EditText phoneInput;
    TextView driverNameView;
    EditText sumInput;

    TextView phoneLabel;
    TextView driverNameLabel;
    TextView sumLabel;
    TextView commissionView;
    TextView feeLabel;
    TextView balanceView;
    MaterialButton actionButton;

    /**
     * Only onMessage, the action button and back change the step; WaitSum is reached only by
     * confirming in WaitConfirm.
     */
    TransferState state = TransferState.WaitDriverPhone;

    enum TransferState {
        WaitDriverPhone,
        WaitConfirm,
        WaitSum,
        Done
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);
        // With transfers turned off the screen closes before any view is looked up or refreshUi
        // runs.
        if (!App.state.transfersEnabled) {
            this.onBackPressed();
            return;
        }
        phoneInput = (EditText) findViewById(R.id.phoneInput);
        // textWatcher is a field initializer, so it already exists here even though it is declared
        // further down.
        phoneInput.addTextChangedListener(textWatcher);
        driverNameView = (TextView) findViewById(R.id.driverName);
        sumInput = (EditText) findViewById(R.id.sumInput);
        sumInput.addTextChangedListener(textWatcher);
        phoneLabel = (TextView) findViewById(R.id.phoneLabel);
        driverNameLabel = (TextView) findViewById(R.id.driverNameLabel);
        sumLabel = (TextView) findViewById(R.id.sumLabel);
        commissionView = (TextView) findViewById(R.id.commission);
        feeLabel = (TextView) findViewById(R.id.feeLabel);
        balanceView = (TextView) findViewById(R.id.balance);
        actionButton = (MaterialButton) findViewById(R.id.actionButton);
        refreshUi();
    }

    /**
     * Only onTextChanged is used; every keystroke redraws the whole current step.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshUi();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void refreshUi() {
        boolean canProceed;
        switch (state) {
            case WaitDriverPhone:
                phoneInput.setEnabled(true);
                phoneLabel.setVisibility(View.GONE);
                driverNameView.setVisibility(View.GONE);
                feeLabel.setVisibility(View.GONE);
                balanceView.setVisibility(View.GONE);
                sumLabel.setVisibility(View.GONE);
                sumInput.setVisibility(View.GONE);
                commissionView.setVisibility(View.GONE);

                actionButton.setText("Далее");
                // The button is enabled only once a phone number has been typed.
                canProceed = phoneInput.getText().length() > 0;
                actionButton.setEnabled(canProceed);
                break;
            case WaitConfirm:
                phoneInput.setEnabled(false);
                phoneLabel.setVisibility(View.VISIBLE);
                driverNameView.setVisibility(View.VISIBLE);
                feeLabel.setVisibility(View.GONE);
                balanceView.setVisibility(View.GONE);
                sumLabel.setVisibility(View.GONE);
                sumInput.setVisibility(View.GONE);
                commissionView.setVisibility(View.GONE);

                actionButton.setText("Подтвердить");
                actionButton.setEnabled(true);
                break;
            case WaitSum:
                phoneInput.setEnabled(false);
                phoneLabel.setVisibility(View.VISIBLE);
                driverNameView.setVisibility(View.VISIBLE);
                feeLabel.setVisibility(View.VISIBLE);
                balanceView.setVisibility(View.VISIBLE);
                sumLabel.setVisibility(View.VISIBLE);
                sumInput.setVisibility(View.VISIBLE);
                commissionView.setVisibility(View.VISIBLE);
                String commissionText = "Комиссия ";
                // The label shows the percentage when one is set and falls back to the fixed
                // amount otherwise.
                if (App.state.commissionPercent != 0)
                    commissionText += App.state.commissionPercent + "%";
                else
                    commissionText += App.state.commissionFixed + App.state.currency;

                canProceed = false;
                if (sumInput.getText().length() > 0) { // есть сумма
                    int sum = Integer.parseInt(sumInput.getText().toString());
                    // A negative percentage or fixed amount counts as an unknown commission, so
                    // the full sum is shown as credited.
                    if (App.state.commissionPercent >= 0 && App.state.commissionFixed >= 0) { //комиссия определена
                        if (App.state.commissionPercent != 0) { // комиссия процентная
                            // The commission is rounded up and taken from the sum; the long cast
                            // keeps the product from overflowing int before the division. Example:
                            // 5% of 250 is 12.5, rounded up to 13, so 237 is shown.
                            int amount = (int) (sum - Math.ceil(App.state.commissionPercent * (long) sum / 100.0));
                            commissionText += ", будет зачислено " + amount + App.state.currency;
                            canProceed = true;
                        } else { // комиссия фиксированная
                            // Example with a fixed commission of 30: a sum of 20 blocks the
                            // transfer, while a sum of 100 shows 70 as credited.
                            if (sum < App.state.commissionFixed) { // сумма меньше фиксированной комиссии
                                canProceed = false;
                                commissionText += ". Введённая сумма меньше комиссии";
                            } else {
                                int amount = sum - App.state.commissionFixed;
                                commissionText += ", будет зачислено " + amount + App.state.currency;
                                canProceed = true;
                            }
                        }
                    } else { // комиссия не определена
                        commissionText += ", будет зачислено " + sum + App.state.currency;
                        canProceed = true;
                    }
                }
                commissionView.setText(commissionText);

                actionButton.setText("Перевести");
                actionButton.setEnabled(canProceed);
                break;
            default:
                // Done, and any other step, leaves through the base back handling, skipping this
                // class's own back override.
                super.onBackPressed();
        }

    }

    public void OnStatusButtonClick(View view) {
        switch (state) {
            case WaitDriverPhone:
                // The step doesn't change here; it moves to WaitConfirm only when the driver name
                // reply arrives, and the balance reply fills balanceView, which stays hidden until
                // WaitSum.
                App.tcpClient.requestBalance();
                App.tcpClient.findDriver(phoneInput.getText().toString());
                return;
            case WaitConfirm:
                state = TransferState.WaitSum;
                refreshUi();
                return;
            case WaitSum:
                // The step stays WaitSum until the success reply moves it to Done; the amount sent
                // is the entered sum, not the credited amount shown.
                App.tcpClient.transfer(phoneInput.getText().toString(), Integer.parseInt(sumInput.getText().toString()));
                return;
            default:
                super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        switch (state) {
            case WaitDriverPhone:
                super.onBackPressed();
                return;
            case WaitConfirm:
            case WaitSum:
                // Returning to phone entry keeps the typed phone and sum text, so the steps can be
                // redone with another number.
                state = TransferState.WaitDriverPhone;
                refreshUi();
                return;
            case Done:
            default:
                super.onBackPressed();
                return;
        }
    }

    @Override
    public void onMessage(Event msg) {
        super.onMessage(msg);
        switch (msg.type) {
            case 3:
                // A type 3 reply is cast to BalanceMessage and shown whatever step is active.
                int balance = ((BalanceMessage) msg).balance;
                balanceView.setText(balance + App.state.currency);
                break;
            case 46:
                DriverNameMessage m = (DriverNameMessage) msg;
                driverNameView.setText(m.driverName);
                // The driver name reply is what moves phone entry on to confirmation.
                state = TransferState.WaitConfirm;
                refreshUi();
                break;
            case 47:
                // Done is set before the dialog so that its OK button, which calls onBackPressed,
                // leaves the screen instead of stepping back.
                state = TransferState.Done;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String message = "Перевод успешно выполнен ";
                // The summary uses the name and sum still shown in the views when the reply
                // arrives.
                message += "\nПолучатель: " + driverNameView.getText().toString();
                message += "\nСписано: " + sumInput.getText().toString() + App.state.currency;
                builder.setTitle("Перевод")
                        .setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_info);

                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Transfer.this.onBackPressed();
                            }
                        });
                builder.show();
                break;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is Serializable, so the step can be stored in the bundle next to the texts.
        outState.putSerializable("state", state);
        outState.putString("phone", phoneInput.getText().toString());
        outState.putString("driverName", driverNameView.getText().toString());
        outState.putString("sum", sumInput.getText().toString());
        outState.putString("balance", balanceView.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate, so the views already exist; any failure is printed
        // and the screen keeps what onCreate set up.
        try {
            state = (TransferState) savedInstanceState.getSerializable("state");
            phoneInput.setText(savedInstanceState.getString("phone"));
            driverNameView.setText(savedInstanceState.getString("driverName"));
            sumInput.setText(savedInstanceState.getString("sum"));
            balanceView.setText(savedInstanceState.getString("balance"));
            // The setters above already redraw through textWatcher while some fields still hold
            // old text, so one more redraw runs with every field restored.
            refreshUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
