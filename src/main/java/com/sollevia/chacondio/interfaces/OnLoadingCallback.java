/*
 * Declares start and stop callbacks that bracket a loading phase.
 */
package com.sollevia.chacondio.interfaces;

public interface OnLoadingCallback {
    public void onStartLoading();

    public void onStopLoading();
}
