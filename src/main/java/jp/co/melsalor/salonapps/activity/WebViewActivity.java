/*
 * Displays the page whose address arrives in the url extra inside a WebView, with a toolbar and a
 * footer of back, forward, open-in-browser and reload buttons. Each footer handler acts on the
 * shared webView field after checking it for null. The WebViewClient repaints the back and forward
 * icons whenever a page starts, finishes or changes history. Links with file, http or https
 * schemes stay in the WebView, while other schemes are handed to the system. The hardware back key
 * and the toolbar arrow both close the screen with the same slide animation instead of stepping
 * back through page history.
 */
package jp.co.melsalor.salonapps.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import jp.co.melsalor.salonapps.R;

public class WebViewActivity extends BaseActivity {
	
	private WebView 	webView;
	private String 		mUrl;
	private ImageView 	backButton , nextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		Fabric.with(this, new Crashlytics());

		// ブラウザアイコンのチェック
		Boolean isHide = getIntent().getBooleanExtra("INVISIBLE_BROWSER", false);

		// When the INVISIBLE_BROWSER extra is true, the open-in-browser button is hidden with
		// INVISIBLE, so it keeps its space in the footer; a missing extra counts as false.
		if(isHide == true) {
			View view = findViewById(R.id.footerBrouse);
			view.setVisibility(View.INVISIBLE);
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

		// Assign back button and hanlde back event
		backButton = findViewById(R.id.footerBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( webView != null && webView.canGoBack() ){
                    Crashlytics.log("WebViewActivity : backButton");
					webView.goBack();
				}
			}
		});
		
		// Assign next button and hanlde go next event
		nextButton = findViewById(R.id.footerNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( webView != null && webView.canGoForward() ){
                    Crashlytics.log("WebViewActivity : nextButton");
					webView.goForward();
				}
			}
		});
		
		// Assign web browse button and hanlde open web in browser event
		findViewById(R.id.footerBrouse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( webView != null ){
                    Crashlytics.log("WebViewActivity : footerBrouse");
					// Uses the page currently shown, which can differ from mUrl after navigation,
					// and opens it in whichever app handles ACTION_VIEW.
					Uri uri = Uri.parse(webView.getUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		
		
		// Assign update button and hanlde reload event
		findViewById(R.id.footerUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( webView != null ){
                    Crashlytics.log("WebViewActivity : footerUpdate");
					webView.reload();
				}
			}
		});
		
		// init global value for webview
		Intent data = getIntent();
		mUrl = data.getStringExtra("url");
		
		webView = findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, pages loaded over HTTPS may not load HTTP subresources; earlier
			// versions keep the platform default.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebViewClient(){
			// The same icon refresh is repeated in onPageStarted, onPageFinished and
			// doUpdateVisitedHistory so that the _on images follow canGoBack and canGoForward at
			// each of those points.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(webView.canGoForward()){
					nextButton.setImageResource(R.drawable.webview_btn_next_on);
				}else{
					nextButton.setImageResource(R.drawable.webview_btn_next);
				}
				if(webView.canGoBack()){
					backButton.setImageResource(R.drawable.webview_btn_back_on);
				}else{
					backButton.setImageResource(R.drawable.webview_btn_back);
				}
			}
			public void onPageFinished(WebView view, String url) {
				if(webView.canGoForward()){
					nextButton.setImageResource(R.drawable.webview_btn_next_on);
				}else{
					nextButton.setImageResource(R.drawable.webview_btn_next);
				}
				if(webView.canGoBack()){
					backButton.setImageResource(R.drawable.webview_btn_back_on);
				}else{
					backButton.setImageResource(R.drawable.webview_btn_back);
				}
			}
			public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
				if(webView.canGoForward()){
					nextButton.setImageResource(R.drawable.webview_btn_next_on);
				}else{
					nextButton.setImageResource(R.drawable.webview_btn_next);
				}
				if(webView.canGoBack()){
					backButton.setImageResource(R.drawable.webview_btn_back_on);
				}else{
					backButton.setImageResource(R.drawable.webview_btn_back);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning the superclass result lets the WebView load these schemes itself.
				if( url.startsWith("file:") || url.startsWith("http:") || url.startsWith("https:") ){
					return super.shouldOverrideUrlLoading(view, url);
				}

				// Any other scheme, such as tel: or mailto:, is stopped here and offered to
				// another app. If no app can handle it, the exception is logged and nothing opens.
				// Returning true tells the WebView not to load the URL itself.
				webView.stopLoading();

				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
                    Crashlytics.logException(e);
					System.out.println(e);
				}
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(mUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back closes the screen even when the WebView has history; after finish(), false is
			// returned, reporting the key as not handled.
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				return false;
			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Pause and resume are passed on so the WebView suspends and restarts its page processing
		// along with the activity.
		webView.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	
	@Override
	public void onDestroy() {
		// destroy() releases the WebView's resources. Setting the field to null makes the footer
		// handlers' null checks skip any later click.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

}
