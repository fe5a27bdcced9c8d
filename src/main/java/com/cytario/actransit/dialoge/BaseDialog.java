/*
 * Base for themed dialogs: onCreate runs beforeContent, sets the layout a subclass supplies
 * through getLayout, then runs afterContent. Window features therefore belong in the first hook
 * and view lookups in the second. onClick does nothing here, for subclasses to override. Dialogs
 * can carry one of the type constants, and a helper closes the soft keyboard.
 */
package com.cytario.actransit.dialoge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cytario.actransit.R;

public abstract class BaseDialog extends Dialog implements View.OnClickListener {

    public static int LOGIN_DIALOGUE = 1;
    public static int CODE_DIALOGUE = 2;
    public static int LOGOUT_DIALOGUE = 3;

    private Context mContext;
    public  int type = 0;

    public BaseDialog(Context context) {
        super(context, R.style.authDialogTheme);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android rejects window feature requests once
        // content is set.
        beforeContent(savedInstanceState);
        setContentView(getLayout());
        afterContent(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
    }

    public abstract  int getLayout();
    public void beforeContent(Bundle savedInstanceState) {
    }


    public void afterContent(Bundle savedInstanceState) {
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        // Tries the focused view's token, then the decor view's, so the keyboard is hidden even
        // when nothing has focus.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
