/*
 * Opens the store page named by this class's own sublink resource. The branches are the same as
 * the other market link classes: Amazon via its app id, an alternate store URL, or a market URI
 * with a Google Play web fallback.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.widget.Toast;

public class Market64361 {
    public void runIntent(Context context) {
    	String linkSub = context.getApplicationContext().getResources().getString(R.string.Market64361_sublink);
    	if(StoreLinkUtils.isAmazon()) {
    		String appId = StoreLinkUtils.getAmazonAppId(linkSub);
    		// The Amazon branch needs a non-empty id taken from the sublink, and shows a toast
    		// otherwise.
    		if(appId.length() > 0) {
    			StoreLinkUtils.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
    		} else {
    			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    		}
    	} else if(StoreLinkUtils.isAlternateStore()) {
        	String alternateStoreUrl = StoreLinkUtils.getAlternateStoreUrl(context, linkSub);
        	if(!(alternateStoreUrl == null || alternateStoreUrl.equals(""))) {
        		StoreLinkUtils.openLink(context, alternateStoreUrl, alternateStoreUrl);
        	}
        } else {
	        String webLink = "http://play.google.com/store/apps/";
	        if(linkSub.startsWith("details?") || linkSub.startsWith("developer?")) webLink += linkSub;
	        else if(linkSub.startsWith("dev?")) webLink = "https://play.google.com/store/apps/" + linkSub;
	        else webLink = "http://play.google.com/store/" + linkSub;
	        StoreLinkUtils.openLink(context, "market://" + linkSub, webLink);
        }
    }
}
