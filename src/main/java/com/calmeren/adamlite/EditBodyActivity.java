/*
 * Edits a post body in a WebView that loads a bundled HTML editor page and moves text across the
 * JavaScript bridge in both directions. The incoming "value" extra is adapted and sent to the
 * page's setText once the page has loaded. Saving, Back and the unknown-key case call the page's
 * getText. The page's reply comes back through the bridge's showToast method, which compares the
 * edited text with the original and returns it as the "result" extra after the user confirms.
 * Neither the save button nor Back closes the screen directly.
 */
package com.calmeren.adamlite;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calmeren.adamlite.Apps.App;

public class EditBodyActivity extends Activity {

    WebView webview;
    /**
     * Holds the text as passed to the page and later the edited text returned by the page, while
     * input keeps the original for the comparison.
     */
    String value;
    Context context;
    String input;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_body);
        webview = (WebView) findViewById(R.id.webview);
        final MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(this);
        // Page scripts reach this object as AndroidFunction. Only its @JavascriptInterface methods
        // can be called from them.
        webview.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);

        Bundle b = getIntent().getExtras();
        // The "value" extra must be present, because a missing extra gives null and the toString
        // call fails.
        value = b.getString("value").toString();
        input = b.getString("value").toString();
        context = this;
        App.Log(value);
        // Escape the text so it can be passed into the page's JavaScript
        value = value.replace("<br/>", "<br>").replace("'", "@!@!").replace("\n", "<br>");

        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loads every link inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource (WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                App.Log("load finished1:" + value);
                // This runs after the editor page has finished loading, so setText is called only
                // once the page's script exists.
                webview.loadUrl("javascript:setText('"+ jsStringContent(value) + "',true)");
            }
        });
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/tiny.html");
        webview.setVerticalScrollBarEnabled(false);
    }

    private static String jsStringContent(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '\\' || c == '\'' || c == '"'
                    || c == '%' || c == '<' || c == '>' || c == '&') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void preventFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public class MyJavaScriptInterface {

        Context mContext;
        /** Instantiate the interface and set the context */
        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void refreshWebview(){
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                 // Sends the current text to the page again, here with false as the second
                 // argument instead of true.
                 webview.loadUrl("javascript:setText('"+ jsStringContent(value) + "',false)");
                }});
        }

        @JavascriptInterface
        public void showToast(final String toast) {
            // Like refreshWebview, this is called off the UI thread, so the work is posted to it.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // The page's <br> tags are turned back into <br/> before the comparison, so
                    // text whose only change is that tag form counts as unchanged and returns
                    // RESULT_CANCELED.
                    value = toast;
                    value = value.replace("<br>", "<br/>");
                    if (!value.equals(input)){
                        App.ConfirmBox(context, getString(R.string.confirm_save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("result", value);
                                setResult(RESULT_OK, returnIntent);
                                finish();

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent returnIntent = new Intent();
                                setResult(RESULT_CANCELED, returnIntent);
                                finish();
                            }
                        });

                    }else{
                        Intent returnIntent = new Intent();
                        setResult(RESULT_CANCELED, returnIntent);
                        finish();
                    }
                }});
        }
    }

    public void saveButtonOnClick(View v) {
        // Only asks the page for its text. The activity finishes later, inside showToast.
        webview.loadUrl("javascript:getText();");
    }

    @Override
    public void onBackPressed() {
        App.Log("Back");
        // super is not called, so Back never closes the screen directly. Closing waits for the
        // page's text to reach showToast.
        webview.loadUrl("javascript:getText();");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_UNKNOWN:
                Toast.makeText(this,"Down clicked..",Toast.LENGTH_SHORT).show();
                webview.loadUrl("javascript:getText();");

                break;
        }
        // The event is still passed on after the text request.
        return super.dispatchKeyEvent(event);
    }


}
