/*
 * Shows one full-size WebView inside a given container for a URL, with JavaScript on, and hands
 * every link the page follows to an external app. The view is created on the UI thread, closed by
 * the back key or close(), and may be shown again only after closing.
 */
package om;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import main.SBPWebViewControllerBase;

public class SBPWebViewController extends SBPWebViewControllerBase
{
    private final FrameLayout container;
    private final Activity activity;
    private WebView webView;

    public SBPWebViewController(Activity activity, FrameLayout container)
    {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void triggerShow(String url)
    {
        // Views must be touched on the UI thread, so showing is posted there from any caller
        // thread.
        activity.runOnUiThread(() -> show(url));
    }

    private void show(String url)
    {
        // Only one WebView at a time; a second call while showing is ignored.
        if (container == null || webView != null)
        {
            return;
        }
        webView = new WebView(activity);
        webView.setWebViewClient(new CustomWebClient());
        setWebViewSettings();

        container.addView(webView);
        // loadUrl itself does not pass through shouldOverrideUrlLoading, so the first page loads
        // in place.
        webView.loadUrl(url);
        addWebViewKeyListener();
    }

    private void setWebViewSettings()
    {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
    }

    private void addWebViewKeyListener()
    {
        webView.setOnKeyListener((v, keyCode, event) ->
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            {
                close();
                return true;
            }
            return false;
        });

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Focus is needed for the view to receive the back key.
        webView.requestFocus();
    }

    public void close()
    {
        if (webView != null)
        {
            // Removed before destroy, then nulled so that show can create a new view.
            container.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    // Hands every navigation to an external app instead of loading it in the WebView
    private static class CustomWebClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(intent);
            } catch (Exception e)
            {
                Toast.makeText(view.getContext(), "Приложение не поддерживает переход", Toast.LENGTH_SHORT).show();
            }
            // Returning true stops the WebView from loading the URL itself, even when no app could
            // open it.
            return true;
        }
    }
}
