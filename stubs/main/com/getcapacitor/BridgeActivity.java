/*
 * Stand-in for Capacitor's BridgeActivity, whose Android library can't be built here: a WebView
 * with JavaScript that shows https://localhost/ from the app's assets/public folder.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                if (!"localhost".equals(r.getUrl().getHost())) return null;
                String path = r.getUrl().getPath();
                try {
                    // Every asset is served as text/html here, while Capacitor's local server sets
                    // the MIME type from the file.
                    return new WebResourceResponse("text/html", "UTF-8", getAssets().open("public" + (path == null || path.equals("/") ? "/index.html" : path)));
                } catch (java.io.IOException e) {
                    return null;
                }
            }
        });
        setContentView(web);
        web.loadUrl("https://localhost/");
    }
}
