/*
 * Click callback for a pass-up dialog, passing the AlertDialog, its CardView loader and the
 * clicked view.
 */
package com.cytario.actransit.listeners;

import android.app.AlertDialog;
import android.view.View;

import androidx.cardview.widget.CardView;

public interface IPassUpDialogClickListeenr {
    void onPassDialogueClickListener(AlertDialog alertDialog, CardView loader,View view);
}
