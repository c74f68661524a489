package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's native ad renderer: a plain empty view.
 */
public class NativeAdView {

    public enum Type {HEIGHT_300}

    public static View render(Context context, NativeAd nativeAd, Type type) {
        return new View(context);
    }
}
