/*
 * Shows the page at the url argument in an embedded WebView with JavaScript and DOM storage on,
 * and sets the bar title from the title argument on each resume. newInstance builds it with both
 * arguments, which onCreateView and onResume read.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarotor.branded.activity.MainActivity;

/**
 * The web screen: shows a URL in a WebView.
 */
public class WebFragment extends BrandedFragment {
    public static WebFragment newInstance(String url, String title) {
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        WebView webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing or empty title becomes null, so MainActivity shows the app name rather than a
        // blank bar.
        String title = getArguments().getString("title");
        ((MainActivity) getActivity()).changeTitle(title == null || title.isEmpty() ? null : title);
    }
}
