/*
 * A WebView subclass with the two constructors used from code and from layout inflation; it adds
 * no behaviour.
 */
package com.prinetor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the EULA dialog (layout eula), which loads the licence page from the assets.
 */
public class EulaWebView extends WebView {

    public EulaWebView(Context context) {
        super(context);
    }

    public EulaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
