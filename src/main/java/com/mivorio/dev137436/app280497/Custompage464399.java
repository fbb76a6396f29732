/*
 * Shows a web page inside this activity's WebView, and steers each navigation either to another
 * app or back into the WebView. The start page is chosen in onCreate from an intent extra, then
 * saved state, then a string resource. PageClient decides per URL whether to hand it to a store
 * link handler, a dial or view intent, the external browser, or the WebView itself. ChromeClient
 * grants storage quota and passes geolocation prompts through the runtime location permission,
 * parking the callback in fields that requestPermissions and onRequestPermissionsResult finish
 * using request code 1. The pageLoading and refreshItem fields let the page callbacks and the
 * options menu show the refresh spinner in either order of creation.
 */
package com.mivorio.dev137436.app280497;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage464399 extends MivorioActivity {
	// Checks whether the parent activity is reachable.
	private static MivorioActivity.FeatureChecker parentChecker = new MivorioActivity.FeatureChecker();
	
	// Stored style ID
	int themeStyle = -1;

	/**
	 * The webView object for this page.
	 */
	WebView webView;

    /**
     * Refresh button
     */
    MenuItem refreshItem;

	private int pendingRequestCode = -1;

	/**
	 * When true, shouldOverrideUrlLoading hands every non-asset URL not caught by the store or
	 * scheme checks to BrowserLauncher; when false the WebView loads it in place.
	 */
	private boolean loadExternally = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still gets the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Read both by onCreate (WebView setting) and by ChromeClient; while false, every geolocation
	 * prompt is refused.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Held, together with the origin, while a geolocation prompt waits for the runtime permission;
	 * onRequestPermissionsResult invokes and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Invokes a no-argument WebView method by name via reflection.
     */
	private void invokeWebViewMethod(String methodName) {
		// Does nothing before onCreate has assigned webView.
		if (webView != null) {
			try {
				// Looks up a public no-argument method by name; if it is absent or the call
				// throws, the exception is swallowed and the call silently has no effect.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * A WebChromeClient that can handle geolocation
	 */
	private final class ChromeClient extends WebChromeClient {
		 @Override
	     public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
	             long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		     // Grants twice the page's estimate, e.g. an estimate of 5 MB yields a 10 MB quota,
		     // regardless of the current or total usage.
		     quotaUpdater.updateQuota(estimatedSize * 2);
		 }
		 
	     @Override
	     public void onGeolocationPermissionsShowPrompt(final String origin,
	             final GeolocationPermissions.Callback callback) {
	        if (geolocationEnabled) {
	            // Without the runtime permission the callback is parked and the user asked; with
	            // it, access is granted at once and, as retain is false, the WebView asks again
	            // next time.
	            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage464399.this,
	            		Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            	pendingGeoCallback = callback;
	            	pendingGeoOrigin = origin;
	            	requestPermissions();
		        } else {
		            // Allow access and don't retain the setting.
		            callback.invoke(origin, true, false);
		        }
	        } else {
	            // Geolocation disabled: always reject.
	            callback.invoke(origin, false, false);
	        }
	    }
	}

    /**
     * Triggers the animation on the refresh button in the action bar.
 	 */
    protected final void startRefreshAnimation() {
    	// Null until onCreateOptionsMenu has run, so a page that starts first gets its spinner
    	// from onCreateOptionsMenu instead.
    	if (refreshItem != null) {
    		// Swaps the item's view for the refresh_progress layout; onPageFinished restores it by
    		// setting the action view back to null.
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    	}
	}
	
	/**
	 * A WebViewClient that routes special URLs to external apps.
	 */
	private final class PageClient extends WebViewClient {
		/**
		 * Remembers the last URL this client handled, so an about:blank navigation can reload it
		 * instead.
		 */
		String lastUrl = "";

        @Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
        	pageLoading = true;
            startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
		    if (refreshItem != null) {
		    	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		    }
			// Pushes the session's cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();			
		}

        @Override
       	public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
           	// Defers to the default, so every resource is fetched normally.
           	return super.shouldInterceptRequest(view, url);
		}
			
       	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            
            // A null or empty URL skips the store and scheme checks and goes straight to the
            // external-or-internal decision below.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                
                if (uri != null) {
                	scheme = uri.getScheme();
                }

                // Check for store links.
            	if (StoreLinkUtils.isStoreLink(url)) {
            		// Returns only when openStoreLink reports success; otherwise the URL continues
            		// to the scheme checks.
            		if (StoreLinkUtils.openStoreLink(Custompage464399.this, url)) {
            			// Was a valid store link, and successfully launched the intent.
            			return true;
            		}
            	}
            	
                // Check for special URL types.
                if (scheme != null) {
                    // For example "tel:5551234" opens the dialer with that number filled in; if no
                    // dialer exists a toast is shown and the URL is still consumed, so the WebView
                    // never tries to load it.
                    if (scheme.equals("tel")) {
                    	try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                    	} catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                    	}
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        // some email, location or market intent link.
                        try {
                            // mailto, geo and market links go to any app that views them; if none
                            // can, the WebView loads the URL instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch(Exception e) {
                           	// The webView can load the page
                           	view.loadUrl(url);
                           	lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        // YouTube scheme links follow the same view-intent-then-WebView fallback.
                        try {
                        	// Try to use the YouTube app intent
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch(Exception e) {
                           	// The webView can load the page
                           	view.loadUrl(url);
                           	lastUrl = url;
                            return true;
                        }
                    }
                }
            }
            
            // Hand the URL to another app unless it is an asset URL.
            if (loadExternally) {
	            // The outer catch turns any other failure on this path into a plain in-WebView
	            // load.
	            try {
	                // Asset URLs are loaded by the WebView.
	                if (!URLUtil.isAssetUrl(url)) {
	                	try {
	            			BrowserLauncher.openUrl(view.getContext(), url);
			            	lastUrl = url;
		        			result = true;
	                	} catch (ActivityNotFoundException e) {
	                		// Activity not found exception - the browser object can load the page.
	                		view.loadUrl(url);
	                	  	lastUrl = url;
	                		result = true;
	                	}                		
	                 } else {
	                	// Asset URL: load it in the WebView.
	                   	view.loadUrl(url);
	                   	lastUrl = url;
	                	result = true;
	                }
	            } catch (Exception e) {
	               	// The webView can load the page
	               	view.loadUrl(url);
	               	lastUrl = url;
	                result = true;
	            }            	
            } else {
            	// With external loading off, the webkit asset folder returns false so the WebView
            	// handles it by default; about:blank reloads lastUrl; any other URL is loaded in
            	// place and remembered.
            	if (!url.equals("file:///android_asset/webkit/")) {
            	   	if (!url.equals("about:blank")) {
                       	view.loadUrl(url);
                       	lastUrl = url;
            	   	} else {
            	   		view.loadUrl(lastUrl);            	   		
            	   	}
                	result = true;
                } else {
                	// Let the WebView handle the webkit asset folder itself.
                	result = false;
                }
            }
            // True tells the WebView this client has already handled the navigation.
            return result;
        }
    }

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage464399_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		// Disable custom window color handling
		return false;
	}	

	@Override
	protected boolean isParentReachable() {
		// The result depends entirely on the static checker's answer for the "material" key.
		return parentChecker.isFeatureEnabled(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// Resolve the theme if it has not been set yet.
		if (themeStyle == -1) {
			themeStyle = AppColors.getThemeId(this);
		}

		setToolbarTitle(R.string.Custompage464399_activity_title);

		// Must run before CookieSyncManager.getInstance is used in onPageFinished, onResume and
		// onPause.
		CookieSyncManager.createInstance(this);
		    	
    	webView = (WebView) this.findViewById(R.id.webView1);
        // Clients and settings are all applied before any loadUrl below, so the first page already
        // uses them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            // Allow web viewer to use geolocation
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage sits in a databases folder under the app's own package directory.
        webView.getSettings().setDatabasePath("/data/data/"+this.getPackageName()+"/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, HTTPS pages may load some HTTP content and third-party cookies are
        // accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
  		
        // Plugins are only enabled above SDK 7.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
	        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden; pinch zoom still works whenever zoomEnabled is true.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
   		
        webView.setDownloadListener(new DownloadListener() {
        	public void onDownloadStart(String url, String userAgent, String contentDisposition,
        			String mimeType, long contentLength) {
        		// A download is offered to any app that views its MIME type; if none exists the
        		// URL goes to BrowserLauncher instead.
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.parse(url), mimeType);
        		try {
        			startActivity(intent);

        		} catch (ActivityNotFoundException e) {
        			// No app can view it - open the URL externally.
        			BrowserLauncher.openUrl(webView.getContext(), url);
        		}
        	}});

        // A non-empty extra wins; otherwise saved state restores history; otherwise the default
        // page from resources loads.
        String navigationPage = "";
        Intent intent = getIntent();
        
        if (intent != null) {
        	navigationPage = intent.getStringExtra("com.mivorio.dev137436.app280497.NAVIGATION_PAGE");
        }
        
        // Check for navigation page in the Activity's extras.
        if ((navigationPage == null) || (navigationPage.equals(""))) {
            // Check the saved instance state.
	        if (savedInstanceState != null) {
	            webView.restoreState(savedInstanceState); 
	        } else {
	        	// Go to the app's default index page.
	        	webView.loadUrl(getString(R.string.Custompage464399_webview_content));
	        }	        	
        } else {
        	webView.loadUrl("file:///android_asset/Custompage464399" + navigationPage);
        }    	
        
       	// Set up the ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
       	// The ad is set up in the layout's ad container with the NONE placement.
       	AdLoader.setupAd(this, adLayout, AdConfig.AdPlacement.NONE, false);
    }
	
	@Override
	protected void onStart() {
	    super.onStart();
	}

    @Override
    protected void onResume() {
    	super.onResume();
        // Resumes the WebView by reflection and restarts cookie syncing; onPause reverses both.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
    	super.onPause();
 		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {    	
    	super.onDestroy();
    }
    
	@Override
	protected void setContentView() {
	    setContentView(R.layout.webview_main);
	}    

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Stores the WebView's history into the bundle that onCreate later passes to restoreState.
	    webView.saveState(outState);
	}    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can start and stop the spinner on this item.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed gets its spinner here.
        if (pageLoading) {
        	startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
        // Back first walks the WebView's own history; only at its start does the activity receive
        // the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
	        result = true;
	    } else {
	        // If it wasn't the Back key or there's no web page history, bubble up to the default
    	    // system behavior (probably exit the activity)
		    result = super.onKeyDown(keyCode, event);
		}
	    return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Refresh reloads the current page; the page callbacks then drive the spinner.
	        case R.id.refresh:
		        if (webView != null) {
		            webView.reload();
		        }
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 is the one requestPermissions uses for location.
			case 1: {

				if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
					// Only index 0 is checked because location is the single permission requested.
					boolean allowGeoLocation = (grantResults.length > 0)
							&& (grantResults[0] == PackageManager.PERMISSION_GRANTED);

					// If the response is empty, permission was denied.
					pendingGeoCallback.invoke(pendingGeoOrigin, allowGeoLocation, false);
					// Cleared so a later result for code 1 does not invoke the same callback
					// twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					return;
				}
				// No pending geolocation request: fall through to the default handling.
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	void requestPermissions() {
		// When a rationale is due, a dialog explains it first: OK triggers the system request with
		// code 1, Cancel or dismissing the dialog refuses the pending prompt directly; otherwise
		// the system request is made at once.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.ACCESS_FINE_LOCATION)) {
			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
							ActivityCompat.requestPermissions(Custompage464399.this, permissions, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
					}
				}
			};

			String request = getString(R.string.location_permission_request);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setMessage(request).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		      public void onCancel(DialogInterface dialog) {
		  	     	  // Dialog cancelled: deny geolocation.
		  	     	 pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
		    	  }
		      });
			builder.create().show();
		} else {
			// The direct request uses the same code 1 that onRequestPermissionsResult matches.
			String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
			ActivityCompat.requestPermissions(Custompage464399.this, permissions, 1);
		}		
	}
}
