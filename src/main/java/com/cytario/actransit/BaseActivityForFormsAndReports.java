/*
 * Base activity for form screens that explains a permission need in a Yes/No dialog. The form code
 * picks the title: LOST_AND_FOUND gives one title and any other code the feedback title, and both
 * use the same message. Both buttons go to dialogClickListener, whose onClick body is empty, so
 * tapping either only closes the dialog.
 */
package com.cytario.actransit;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivityForFormsAndReports extends AppCompatActivity {

    /**
     * Code value compared in showDialogeForPermissionCheck; any other number selects the feedback
     * wording.
     */
    protected int LOST_AND_FOUND = 1;
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    protected void showDialogeForPermissionCheck(int code)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(code==LOST_AND_FOUND)
        {
            builder.setTitle("Lost And Found");
            builder.setMessage("This form required Storage and Camera permission. Click yes provide permission");
        }
        else
        {
            builder.setTitle("Feedback");
            builder.setMessage("This form required Storage and Camera permission. Click yes provide permission");
        }

        builder.setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

}
