// Stand-in for the AwesomeValidation library's com.basgeekball.awesomevalidation.utility.custom.CustomValidationCallback.
package com.basgeekball.awesomevalidation.utility.custom;

import com.basgeekball.awesomevalidation.ValidationHolder;

public interface CustomValidationCallback {
    void execute(ValidationHolder validationHolder);
}
