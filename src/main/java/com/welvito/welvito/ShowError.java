/*
 * Shows a modal alert whose single OK button only dismisses it; show does not block, so callers
 * carry on at once.
 */
package com.welvito.welvito;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class ShowError {

    public static void Show(String title, String message, Context context) {

        // The context must be able to host a dialog, such as an activity that is still showing.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
