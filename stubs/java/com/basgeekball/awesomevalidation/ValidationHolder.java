// Stand-in for the AwesomeValidation library's com.basgeekball.awesomevalidation.ValidationHolder: one rule on one
// EditText, with its error text.
package com.basgeekball.awesomevalidation;

import android.widget.EditText;

import com.basgeekball.awesomevalidation.utility.custom.CustomErrorReset;
import com.basgeekball.awesomevalidation.utility.custom.CustomValidation;
import com.basgeekball.awesomevalidation.utility.custom.CustomValidationCallback;

public class ValidationHolder {
    private final EditText view;
    private final String errMsg;
    final CustomValidation check;
    final CustomValidationCallback onFailure;
    final CustomErrorReset onSuccess;

    ValidationHolder(EditText view, String errMsg, CustomValidation check, CustomValidationCallback onFailure,
                     CustomErrorReset onSuccess) {
        this.view = view;
        this.errMsg = errMsg;
        this.check = check;
        this.onFailure = onFailure;
        this.onSuccess = onSuccess;
    }

    public EditText getView() {
        return view;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getText() {
        return view.getText().toString();
    }
}
