// Stand-in for the AwesomeValidation library's com.basgeekball.awesomevalidation.ValidationStyle: only BASIC
// (errors shown with EditText.setError) is used.
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
