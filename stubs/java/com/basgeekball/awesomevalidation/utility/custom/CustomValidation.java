// Stand-in for the AwesomeValidation library's com.basgeekball.awesomevalidation.utility.custom.CustomValidation.
package com.basgeekball.awesomevalidation.utility.custom;

import com.basgeekball.awesomevalidation.ValidationHolder;

public interface CustomValidation {
    boolean compare(ValidationHolder validationHolder);
}
