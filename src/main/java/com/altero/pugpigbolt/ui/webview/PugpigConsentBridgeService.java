/*
 * Exposes consent data and status to WebView JavaScript, reading both from the app-wide consent
 * provider and returning each as a JSON-quoted string literal.
 */
package com.altero.pugpigbolt.ui.webview;

import android.webkit.JavascriptInterface;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONObject;

public class PugpigConsentBridgeService {

    @JavascriptInterface
    public String getConsentData(String rawString){

        String data =   "";
        // With no provider set, the empty default is returned, quoted as two double-quote
        // characters.
        if(App.INSTANCE.consentProvider != null){
            String unstringified = JSONUtils.unstringifyRawString(rawString);
            data = App.INSTANCE.consentProvider.getConsentData(unstringified);
        }
        return JSONObject.quote(data);
    }

    @JavascriptInterface
    public String getConsentStatus(){

        // A missing provider is reported as no_provider rather than failing.
        ConsentProvider.Status status = App.INSTANCE.consentProvider == null ?
                ConsentProvider.Status.no_provider :
                App.INSTANCE.consentProvider.getConsentStatus();
        return JSONObject.quote(status.toString());
    }
}
