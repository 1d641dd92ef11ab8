/*
 * Shows a bundled HTML asset named by the fileName extra, with a header title picked from that
 * name. JavaScript is on, and links open inside the view. Back first steps through the page
 * history. Once none is left, or when the header's back button is pressed, the user returns to
 * MainActivity and this activity finishes.
 */
package com.valnebex.master;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ImageView backButton;
    private TextView headerTitle;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.webView);
        backButton = findViewById(R.id.back_button);
        headerTitle = findViewById(R.id.header_title);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links inside this WebView rather than handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        String fileName = getIntent().getStringExtra("fileName");
        // Set header title based on the provided filename
        if ("about.html".equals(fileName)) {
            headerTitle.setText("About");
        } else if ("protocols.html".equals(fileName)) {
            headerTitle.setText("Protocols");
        } else {
            // Default title
            headerTitle.setText("ValneBex");
        }

        // With no fileName the header is still set but the view stays blank.
        if (fileName != null) {
            webView.loadUrl("file:///android_asset/" + fileName);
        }

        backButton.setOnClickListener(new DialogWebClickListener(this, 1));
    }

    /**
     * CLEAR_TOP brings an existing MainActivity to the front and removes the activities above it.
     * finish then closes this one.
     */
    static void onBackClick(WebViewActivity activity, View v) {
            // Navigate back to MainActivity explicitly
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
    }

    @Override
    public void onBackPressed() {
        // Page history is used up before the activity leaves.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Navigate back to MainActivity explicitly
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
