/*
 * Shows a report form for one menu entry type. newInstance stores the MoreModel's click type in
 * the arguments under TYPE, and onCreateView reads it back to inflate the form; all three branches
 * inflate the same activity_passup_form layout. For any type other than lost-and-found and
 * feedback, the fragment registers itself as the host GenericReportActivity's refresh listener, so
 * onRefreshReports later swaps in a new instance through loadFragment. That cast requires the host
 * to be GenericReportActivity.
 */
package com.cytario.actransit.more;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cytario.actransit.R;

public class FragmentGenericReport extends BaseReportFragment implements ReportRefreshListener {
    public static FragmentGenericReport newInstance(MoreModel model) {
        FragmentGenericReport fragmentGenericReport = new FragmentGenericReport();
        Bundle bundle = new Bundle();
        bundle.putString(TYPE, model.getClickType());
        fragmentGenericReport.setArguments(bundle);
        return fragmentGenericReport;
    }

    private View getViewByType(LayoutInflater inflater, ViewGroup container) {
        View view = null;
        // Without arguments the method returns null, so the fragment gets no view.
        if (getArguments() != null) {
            String type = getArguments().getString(TYPE);
            if (type.equals(MoreModel.LOST_FOUND)) {
                view = inflater.inflate(R.layout.activity_passup_form, container, false);
            } else if (type.equals(MoreModel.FEEDBACK)) {
                view = inflater.inflate(R.layout.activity_passup_form, container, false);
            } else {
                view = inflater.inflate(R.layout.activity_passup_form, container, false);
                ((GenericReportActivity) getActivity()).setRefreshListener(this);
            }

        }
        return view;
    }

    /**
     * This static key is set when the class initializes, so newInstance can use it even though it
     * is declared further down.
     */
    private static String TYPE = "type";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getViewByType(inflater, container);
    }

    @Override
    public void onRefreshReports(final MoreModel model) {
        // The toast appears at once; the replacement fragment follows after the delay below.
        Toast.makeText(getActivity(), "onRefreshReports called", Toast.LENGTH_SHORT).show();
        // After 3000 ms a fresh fragment for the same model replaces this one; it must be created
        // on a Looper thread, and nothing is replaced once the fragment has left its activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                FragmentGenericReport fragment = FragmentGenericReport.newInstance(model);
                ((GenericReportActivity) getActivity()).loadFragment(fragment);
            }
        }, 3000);

    }
}
