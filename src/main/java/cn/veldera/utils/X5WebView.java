/*
 * WebView subclass that loads every followed link inside itself and injects an external script tag
 * into the page head. The shared client sets mInjection after injecting and clears it in
 * onPageStarted, so each new page gets at most one injection, triggered by its first .js or .css
 * resource load.
 */
package cn.veldera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class X5WebView extends WebView {
    boolean mInjection = false;
    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Loading the URL here and returning true keeps link navigation in this view.
            webView.loadUrl(url);
            return true;
        }
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            if (mInjection) {
                mInjection = false;
            }
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            super.onLoadResource(webView, url);
            if (mInjection)
                return;
            // The test is on the raw URL suffix, so a URL with a query string such as
            // style.css?v=2 does not match.
            if(url.endsWith(".js") || url.endsWith(".css")){
                onJsLocal();
                mInjection = true;
            }
        }
    };
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setWebViewClient(client);

    }
    public X5WebView(Context context) {
        super(context);
        this.setWebViewClient(client);
        // Only this constructor sets a background colour; views inflated from XML keep the
        // default.
        this.setBackgroundColor(85621);
    }
    // Appends the boot-stat script to the head of the current page
    public void onJsLocal(){
        String url = "javascript:var DpxBootJs = document.createElement('script');" +
                "DpxBootJs.src = \"https://file.bootstat-cdn.example/cdnlib/tvBootstat.js\"; " +
                "document.getElementsByTagName('head')[0].appendChild(DpxBootJs);";
        // The result of the script is ignored; evaluateJavascript needs API level 19 or later.
        this.evaluateJavascript(url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }
}
