/*
 * STAND-IN for the AlertDialogPro library, which no registry serves: its Builder is appcompat's
 * AlertDialog.Builder, which shows the title, the view and the buttons.
 */
package com.alertdialogpro;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public final class AlertDialogPro {

    private AlertDialogPro() {
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
