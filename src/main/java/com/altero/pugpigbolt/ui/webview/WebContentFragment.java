package com.altero.pugpigbolt.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;

/** Shows the configured timeline (or storefront) with the consent bridge open to its scripts. */
public class WebContentFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PugpigConsentBridgeService(), "PugpigConsentBridge");
        webView.loadUrl(App.getConfig().timelineOrStorefront().url);
        return webView;
    }
}
