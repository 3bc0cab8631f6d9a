/*
 * Interstitial helper that does nothing: it is always disabled and unloaded, load and show both
 * report false, and destroy releases nothing.
 */
package com.calvaro.dance.monkey;

import android.app.Activity;

/**
 * Does not override getName, so whatever name the base class gives applies.
 */
public final class NullInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean load(Activity activity) {
        return false;
    }

    @Override
    protected final int getTypeId() {
        return AdTypeIds.DEFAULT;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final void destroy() {

    }
}
