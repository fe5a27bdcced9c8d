/*
 * Empty Fragment base class that FragmentGenericReport extends.
 */
package com.cytario.actransit.more;

import androidx.fragment.app.Fragment;

public class BaseReportFragment extends Fragment {
    public BaseReportFragment() {
    }
}
