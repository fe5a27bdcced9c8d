// Stand-in for the AwesomeValidation library's com.basgeekball.awesomevalidation.utility.custom.SimpleCustomValidation.
package com.basgeekball.awesomevalidation.utility.custom;

public interface SimpleCustomValidation {
    boolean compare(String input);
}
