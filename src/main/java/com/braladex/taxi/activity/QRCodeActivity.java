/*
 * Shows a QR code for an order's payment link. onCreate reads the order id and payment method from
 * the intent. It either shows a link cached in App.state for the same order or requests a new one.
 * The type-94 reply is parsed, cached with the order id and drawn. Once the order can no longer be
 * found in App.state, a type-9 event closes the screen and every other event is ignored.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.network.Event;
import app.network.XmlMessage;

import xml.XmlUtils;

import com.braladex.taxi.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.w3c.dom.Element;

public class QRCodeActivity  extends BaseActivity
{
    boolean pending = false;
    int orderId = 0;
    int paymentMethod = 0;

    ImageView qrImage;
    TextView messageText;

    /**
     * Swaps the waiting text for the image, then draws the code.
     */
    private void showQrCode(String url)
    {
        qrImage.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        renderQr(url);
    }

    private void renderQr(String url)
    {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // The code is a square five sixths of the shorter screen side; a 1080 by 1920 screen gives
        // 900.
        int width = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;
        width = width * 5 / 6;
        int height = width;

        try
        {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height);
            // The encoder's matrix may differ from the requested size, so its own dimensions set
            // the bitmap size.
            int actualWidth = matrix.getWidth();
            int actualHeight = matrix.getHeight();

            int[] pixels = new int[actualWidth * actualHeight];
            for (int y = 0; y < actualHeight; y++)
            {
                // Fills the pixels in row-major order, one per matrix cell, black where the bit is
                // set and white elsewhere.
                int offset = y * actualWidth;
                for (int x = 0; x < actualWidth; x++)
                {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, actualWidth, 0, 0, actualWidth, actualHeight);

            ImageView imageView = (ImageView)findViewById(R.id.qrImage);
            imageView.setImageBitmap(bitmap);
        }
        catch (WriterException e)
        {
            // On an encoding failure the image is left as it was and no message is shown.
            e.printStackTrace();
        }
    }


    @Override
    public boolean handleMessage(Event message)
    {
        boolean result = super.handleMessage(message);
        // After the base handler, a type-94 event writes the failure text into messageText.
        if (message.type == 94)
            messageText.setText("Ошибка при получении QR кода!");
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrCode);

        messageText = (TextView)findViewById(R.id.messageText);
        messageText.setVisibility(View.VISIBLE);
        qrImage = (ImageView)findViewById(R.id.qrImage);
        qrImage.setVisibility(View.GONE);

        Intent intent = getIntent();
        // Both extras must be present as Integer, because a missing one fails when unboxed.
        orderId = (Integer)intent.getSerializableExtra("orderId");
        paymentMethod = (Integer)intent.getSerializableExtra("paymentMethod");

        // A URL cached by an earlier response for this order is shown without a new request.
        if (!TextUtils.isEmpty(App.state.paymentUrl) && App.state.paymentUrlOrderId == orderId)
        {
            showQrCode(App.state.paymentUrl);
        }
        else
        {
            // The reply comes back as a type-94 event handled in onMessage.
            App.tcpClient.requestPayment(orderId, paymentMethod);
        }
    }

    @Override
    public void onMessage(Event message)
    {
        super.onMessage(message);

        // заказ, для которого показывается QR код, не найден
        if (App.state.findOrder(orderId) == null)
        {
            if (message.type == 9)
                finish(); // если заказ выполнился или отменился, то отменить изображение QR кода
            return;
        }

        if (message.type == 94)
        {
            String payUrl = null;
            try
            {
                // A parse failure shows an error and leaves both the cache and the screen
                // unchanged.
                Element root = XmlUtils.parse(((XmlMessage)message).xml);
                payUrl = XmlUtils.getString(root, "PayUrl");
            }
            catch(Exception e)
            {
                Dialogs.showError(this, "Ошибка при разборе xml с платежной ссылкой");
                return;
            }

            // Cached together with the order id, so a later screen for the same order shows the
            // link without a new request.
            App.state.paymentUrl = payUrl;
            App.state.paymentUrlOrderId = orderId;
            showQrCode(payUrl);
        }
    }

}
