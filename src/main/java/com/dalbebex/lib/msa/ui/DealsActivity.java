/*
 * Shows a deals page. onCreate asks the API client for deals, and the handler takes the first
 * object of the first result's "data" array. It loads that object's "html_url" into a web view and
 * then wires two buttons that open its "app_url" and "web_url" outside the app. mDeals is filled
 * before the buttons get their listener, so a click never reads it unset.
 */
package com.dalbebex.lib.msa.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.io.MsaApiClient;
import com.dalbebex.lib.msa.io.MsaServerResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsActivity extends BaseDetailsActivity {

	/**
	 * Holds the deal object taken from the response; it stays null until the first response with
	 * data arrives.
	 */
	private JSONObject mDeals;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_deals);
		
		Application application = (Application) getApplication();
		MsaApiClient msaApiClient = application.getMsaApiClient();
		try {
			msaApiClient.deals(new Application.StaticHandler() {

						@Override
						public void handleMessage(Message msg) {
							MsaServerResponse response = (MsaServerResponse) msg.obj;
							// A failed request comes without a response and leaves the page empty.
							if (response == null) return;
							
							try {
								JSONArray msaResponseResults = response.getResults();
								// The path is results[0].data[0]; an empty array or a missing key
								// throws JSONException, which is printed and leaves the page
								// without content or button actions.
								JSONArray dataArray = msaResponseResults.getJSONObject(0).getJSONArray("data");
								mDeals = dataArray.getJSONObject(0);
								
								WebView webView = (WebView) findViewById(R.id.webview_deals);
								// Returning true after loadUrl keeps followed links inside this
								// web view instead of handing them to another app.
								webView.setWebViewClient(new WebViewClient() {
									@Override
								    public boolean shouldOverrideUrlLoading(WebView view, String url){
								        view.loadUrl(url);
								        return true;
								    }
								});
								webView.loadUrl(mDeals.getString("html_url"));
								
								// Wiring the buttons only after mDeals is assigned keeps their
								// handlers from reading a null object.
								prepareButtons();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void prepareButtons() {
		View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is attached to just these two buttons, so the final branch is not
				// reached through them. Each button opens its URL with ACTION_VIEW, leaving the
				// choice of app to the system.
				if (v.getId() == R.id.button_download) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mDeals.getString("app_url"))));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (v.getId() == R.id.button_web) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mDeals.getString("web_url"))));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					throw new IllegalArgumentException("view id is not valid");
				}
			}
		};
		
		View downloadButton = findViewById(R.id.button_download);
		downloadButton.setOnClickListener(buttonClickListener);
		
		View webButton = findViewById(R.id.button_web);
		webButton.setOnClickListener(buttonClickListener);
	}

	@Override
	protected String getOASSitepage() {
		return null;
	}

	@Override
	protected void updateDetailsFragment() {
		
	}
}
