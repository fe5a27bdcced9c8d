// Stand-in for the AwesomeValidation library's com.basgeekball.awesomevalidation.AwesomeValidation (BASIC style).
// Each rule's view is looked up with activity.findViewById when the rule is added; a view that is not an EditText
// gets no rule. validate() checks every rule: a failing one shows its error with EditText.setError (or runs its
// custom callback), a passing one clears it (or runs its custom reset); it returns whether all passed.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.basgeekball.awesomevalidation.utility.custom.CustomErrorReset;
import com.basgeekball.awesomevalidation.utility.custom.CustomValidation;
import com.basgeekball.awesomevalidation.utility.custom.CustomValidationCallback;
import com.basgeekball.awesomevalidation.utility.custom.SimpleCustomValidation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {
    private final List<ValidationHolder> holders = new ArrayList<>();

    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, String regex, int errMsgId) {
        addValidation(activity, viewId, Pattern.compile(regex), errMsgId);
    }

    public void addValidation(Activity activity, int viewId, Pattern pattern, int errMsgId) {
        add(activity, viewId, errMsgId, holder -> pattern.matcher(holder.getText()).matches(), null, null);
    }

    public void addValidation(Activity activity, int viewId, SimpleCustomValidation validation, int errMsgId) {
        add(activity, viewId, errMsgId, holder -> validation.compare(holder.getText()), null, null);
    }

    public void addValidation(Activity activity, int viewId, CustomValidation validation,
                              CustomValidationCallback callback, CustomErrorReset reset, int errMsgId) {
        add(activity, viewId, errMsgId, validation, callback, reset);
    }

    private void add(Activity activity, int viewId, int errMsgId, CustomValidation check,
                     CustomValidationCallback onFailure, CustomErrorReset onSuccess) {
        View view = activity.findViewById(viewId);
        if (view instanceof EditText) {
            holders.add(new ValidationHolder((EditText) view, activity.getString(errMsgId), check, onFailure, onSuccess));
        }
    }

    public boolean validate() {
        boolean valid = true;
        for (ValidationHolder holder : holders) {
            if (holder.check.compare(holder)) {
                if (holder.onSuccess != null) {
                    holder.onSuccess.reset(holder);
                } else {
                    holder.getView().setError(null);
                }
            } else {
                valid = false;
                if (holder.onFailure != null) {
                    holder.onFailure.execute(holder);
                } else {
                    holder.getView().setError(holder.getErrMsg());
                }
            }
        }
        return valid;
    }
}
