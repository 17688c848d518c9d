/*
 * Shows web pages in an embedded WebView, starting from the URL passed in the intent, and lets
 * page JavaScript subscribe to podcasts. The view is created lazily in getContentView and loads
 * its start URL only after the service connects, since the Subscriber bridge uses the service.
 * Links open inside the same view, load errors appear as alerts, and Escape goes back through the
 * page history.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.xui.XScreenManager;

public class PodcastBrowser extends StandardPtScreen {
	private MyWebView web;
	private PodcatcherService service;
	private String startUrl;

	public static Intent createIntent(Context context, String url) {
		Intent i = new Intent().setClass(context, PodcastBrowser.class);
		i.putExtra("url", url);
		return i;
	}


	/**
	 * Exposed to page scripts as PodTrapperSubscriber; subscribe passes the URL, this screen and
	 * the service to Podcast.addMany.
	 */
	public class Subscriber {
		@android.webkit.JavascriptInterface
		public void subscribe(String url) {
			Podcast.addMany(PodcastBrowser.this,  service, url);
		}

		@android.webkit.JavascriptInterface
		public int getSubscribeStyle() {
			return 3;
		}
	}


	public static class MyWebView extends WebView implements FieldWrapper {
		public MyWebView(Context context) {
			super(context);
			getSettings().setJavaScriptEnabled(true);
			setWebViewClient(new MyWebViewClient());
		}

		@Override
		public View getRealField() {
			return this;
		}


		private class MyWebViewClient extends WebViewClient {


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this same view and is not handed to another app; returning
				// true tells WebView the navigation is handled here.
				loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The error description is shown to the user as an alert, after the default
				// handling.
				XScreenManager.doAlert(getContext(), description);
			}	

		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectToService();
	}

	@Override
	protected void onServiceConnected(PodcatcherService service) {
		this.service = service;
		startUrl = getIntent().getStringExtra("url");
		super.onServiceConnected(service);
		// Creates the WebView if needed, since web is used just below.
		getContentView();
		web.loadUrl(startUrl);
		web.requestFocus();
	}



	@Override
	protected FieldWrapper getContentView() {
		if (web == null) {
			web = new MyWebView(this);
			web.addJavascriptInterface(new Subscriber(), "PodTrapperSubscriber");

		}

		return web;
	}

	// Escape (27) steps back in the web history when possible
	protected boolean onKeyDown(int keyCode, int time, int character, boolean alt,
			boolean shift, KeyEvent e) {
		boolean status = false;
		if (character == 27  && web != null && web.canGoBack()) {
			web.goBack();
			status = true;
		} else { 
			status = super.onKeyDown(keyCode, time, character, alt, shift, e);
		}
		return status;
	}




}
