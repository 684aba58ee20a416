/*
 * Declares paired callbacks to show and hide a progress indicator.
 */
package com.sollevia.chacondio.interfaces;

public interface ProgressInterface {
    void showProgress();

    void hideProgress();
}
