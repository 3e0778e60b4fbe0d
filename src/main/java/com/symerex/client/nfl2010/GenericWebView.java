/*
 * Shows a web page in an action-bar screen whose back button steps through the page history. When
 * each load finishes, the WebViewClient sets the button's background to the enabled drawable if
 * history exists and to the disabled one otherwise. A tap navigates back only while that history
 * exists. Both drawables are loaded in onCreate and their references are dropped in onDestroy.
 */
package com.symerex.client.nfl2010;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.symerex.client.nfl2010.ui.actionbar.ActionBarActivity;

public class GenericWebView extends ActionBarActivity {

    WebView mWebView;
    Drawable mEnableState;
    Drawable mDisableState;

    ImageButton mBackButton;
    Button mContinueButton;

	public GenericWebView() {
		
		super("generic_web_view");
		
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackButton = (ImageButton) findViewById(R.id.web_back_btn);
        mEnableState = getResources().getDrawable(R.drawable.web_back_btn_selector);
        mDisableState = getResources().getDrawable(R.drawable.btn_webviewback_disabled);

        mWebView = (WebView)findViewById(R.id.web_view_page);
        // Turns on the WebView's built-in zoom handling for all pages shown here.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Evaluated after every finished load, so the background always reflects whether
                // there is an earlier page.
                if (mWebView != null && mWebView.canGoBack()) {
                    mBackButton.setBackgroundDrawable(mEnableState);
                }
                else
                    mBackButton.setBackgroundDrawable(mDisableState);
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecked on each tap, because the history can differ from what it was when the
                // last page finished.
                if (mWebView!=null&&mWebView.canGoBack())
                    mWebView.goBack();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mEnableState = null;
        mDisableState = null;
    }

}
