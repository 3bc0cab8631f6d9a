/*
 * Interstitial helper named "appbrain" that reports itself disabled and never loaded; its load and
 * show calls return false without acting, and destroy has nothing to release.
 */
package com.calvaro.dance.monkey;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
  @Override
  public final String getName() {
    return "appbrain";
  }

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
    // Uses the shared default type id rather than one of its own.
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
