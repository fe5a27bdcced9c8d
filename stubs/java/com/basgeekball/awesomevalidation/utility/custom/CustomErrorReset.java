// Stand-in for the AwesomeValidation library's com.basgeekball.awesomevalidation.utility.custom.CustomErrorReset.
package com.basgeekball.awesomevalidation.utility.custom;

import com.basgeekball.awesomevalidation.ValidationHolder;

public interface CustomErrorReset {
    void reset(ValidationHolder validationHolder);
}
