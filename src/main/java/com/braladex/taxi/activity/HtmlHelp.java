/*
 * Shows an HTML page in a WebView. Each static launcher stores the markup in a shared static field
 * and then starts this activity, and onCreate reads that field back. If the field was never set,
 * the activity closes at once. readAssetText loads a whole asset file as UTF-8 text for the
 * launchers that show bundled pages.
 */
package com.braladex.taxi.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.InputStream;

import com.braladex.taxi.R;
import util.AlertUtils;

@SuppressLint("DefaultLocale")
public class HtmlHelp extends BaseActivity {
    private WebView webView;
    /**
     * Hands the markup from the static launchers to onCreate. It is never cleared, so a later
     * start of this activity without a launcher shows the last page again.
     */
    private static String htmlContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_help);

        webView = (WebView) findViewById(R.id.web_view);
        if (htmlContent == null) {
            super.onBackPressed();
        } else {
            // Relative links and images in the markup resolve against the app's html asset folder.
            webView.loadDataWithBaseURL("file:///android_asset/html/", htmlContent, "text/html", "utf-8", null);
        }

    }

    public static void showHtml(Context context, String html) {
        htmlContent = html;
        Intent intent = new Intent(context, HtmlHelp.class);
        context.startActivity(intent);
    }

    public static void showYookassaAcquiringDesc(Context context) {
        htmlContent = readAssetText("html/YookassaAcquiringDesc.html", context);
        Intent intent = new Intent(context, HtmlHelp.class);
        context.startActivity(intent);
    }

    public static void showSberbankAcquiringDesc(Context context) {
        htmlContent = readAssetText("html/SberbankAcquiringDesc.html", context);
        Intent intent = new Intent(context, HtmlHelp.class);
        context.startActivity(intent);
    }

    public static String readAssetText(String fileName, Context context) {
        try (InputStream is = context.getAssets().open(fileName)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            return new String(buffer, "utf-8");
        } catch (Exception e) {
            AlertUtils.logException(e);
            // Any read failure yields an empty string rather than null, so the screen opens blank
            // instead of closing.
            return "";
        }
    }

}
