/*
 * Shows a dictionary web page for the word passed in the "word" intent extra. onCreate sets the
 * title, builds the lookup url from the selected dictionary template, and sets up a WebView that
 * stays hidden until a page finishes, then starts loading. A five-second timer hides the progress
 * bar if loading takes longer. The back key steps back through the page history before leaving the
 * activity.
 */
package sr.daiv.bits.nce;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.util.WordFormatter;

public class TransWebViewActivity extends AActivity {
	WebView webView;
	
	/**
	 * Overwritten by buildTranslationUrl before any page is loaded.
	 */
	String url = "http://www.translator.example";
	String word;

	/**
	 * Builds the lookup url from the selected dictionary template and the word.
	 */
	private void buildTranslationUrl() {
		// translatorIndex picks the dictionary template: 1 uses the second key, 2 the third, and any
		// other value the first.
		switch (AppConfig.translatorIndex) {
		case 1:
			url = AppConfig.dictionaryUrls.get(AppConfig.dictKeySecond);
			break;
		case 2:
			url = AppConfig.dictionaryUrls.get(AppConfig.dictKeyThird);
			break;
		default:
			url = AppConfig.dictionaryUrls.get(AppConfig.dictKeyFirst);
			break;
		}
		
		// The word, passed through WordFormatter.encodeSpaces, replaces every {@word@} in the
		// template; word must already have been read from the intent.
		String encodedWord = WordFormatter.encodeSpaces(word);
		url = url.replace("{@word@}", encodedWord);
		System.out.println(url);
	}

	void setupWebView() {
		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		// Kept hidden until onPageFinished, so a partly drawn page is not shown while the progress
		// bar is up.
		webView.setVisibility(View.INVISIBLE);
		settings.setDatabaseEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transweb);
		word = getIntent().getStringExtra("word");
		titleText = word;
		initTitleBar();
		buildTranslationUrl();

		setupWebView();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				WebView webView = (WebView) findViewById(R.id.webview);
				ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
				pb.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps followed links inside this WebView instead of handing them to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(url);
		// hide the progress bar after five seconds if the page is still loading
		CountDownTimer timer = new CountDownTimer(5000, 1000){

			@Override
			public void onTick(long l) {}

			@Override
			public void onFinish() {
				// Only the progress bar is hidden; the WebView stays invisible until
				// onPageFinished runs.
				ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
				if (pb.getVisibility() == View.VISIBLE){
					pb.setVisibility(View.GONE);
				}
			}
		};
		timer.start();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView webView = (WebView) findViewById(R.id.webview);
		// Back goes to the previous page while one exists; otherwise the base handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
