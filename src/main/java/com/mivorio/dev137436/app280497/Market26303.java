package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * Opens this item's store link in whichever store the app was built for.
 */
public class Market26303 {
    public void runIntent(Context context) {
    	Context appContext = context.getApplicationContext();
    	Resources res = appContext.getResources();
    	String linkSub = res.getString(R.string.Market26303_sublink);
    	if(StoreLinkUtils.isAmazon()) {
    		String appId = StoreLinkUtils.getAmazonAppId(linkSub);
    		// Amazon needs an app ID taken from the sublink. Without one, a toast is shown
    		// instead.
    		if(appId.length() > 0) {
    			StoreLinkUtils.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
    		} else {
    			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    		}
    	} else if(StoreLinkUtils.isAlternateStore()) {
        	String codeListUrl = StoreLinkUtils.getAlternateStoreUrl(context, linkSub);
        	// A null or empty alternate-store URL opens nothing.
        	if(!(codeListUrl == null || codeListUrl.equals(""))) {
        		StoreLinkUtils.openLink(context, codeListUrl, codeListUrl);
        	}
        } else {
	        String whiteMarketLink = "http://play.google.com/store/apps/";
	        if(linkSub.startsWith("details?") || linkSub.startsWith("developer?")) whiteMarketLink += linkSub;
	        else if(linkSub.startsWith("dev?")) whiteMarketLink = "https://play.google.com/store/apps/" + linkSub;
	        else whiteMarketLink = "http://play.google.com/store/" + linkSub;
	        StoreLinkUtils.openLink(context, "market://" + linkSub, whiteMarketLink);
        }
    }
}
