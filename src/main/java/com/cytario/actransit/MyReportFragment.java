/*
 * Lists the reports saved on external storage, or shows a "no reports" message when there are
 * none. The list is read from the saved file, filtered and sorted, then handed to
 * MyReportAdapterNew. This happens once when the activity is created and again on every later
 * resume. Row taps go to the host activity through the listener interface.
 */
package com.cytario.actransit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.adapter.MyReportAdapterNew;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class MyReportFragment extends Fragment {
    private static final String TAG = "MyReportFragment";

    private TextView permission;
    private LinearLayout llPermission;
    boolean is11PermissionRequired = false;
    private OnListFragmentInteractionListener mListener;
    /**
     * False until the first onResume. That first resume is skipped because onActivityCreated has
     * just loaded the list.
     */
    private boolean isFirstTime = false;
    private RecyclerView reportsList;
    private TextView noReports;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MyReportFragment() {
    }

    public static MyReportFragment newInstance() {
        MyReportFragment fragment = new MyReportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_report_list, container, false);
        permission = view.findViewById(R.id.permission_btn);
        llPermission = view.findViewById(R.id.ll_11_permission);
        noReports = view.findViewById(R.id.no_reports);
        reportsList = view.findViewById(R.id.list);

        // Set the adapter
        Context context = view.getContext();
        reportsList.setLayoutManager(new LinearLayoutManager(context));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unless MyReportAdapterNew.showPassup is set, reports whose type equals the third entry
        // of type_list_value are dropped before display.
        ArrayList<Report> list = (ArrayList<Report>) Common.deSerialize(Common.getExternalDirectoryWithAppName("external_reports"));
        if(!MyReportAdapterNew.showPassup) {
            if (list != null) {
                // Walks backward so that removing an entry does not shift the entries still to be
                // checked. For example, with three entries where the first and last match, index 2
                // is removed, then index 1 is kept, then index 0 is removed.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).getType().equals(getResources().getStringArray(R.array.type_list_value)[2])) {
                        list.remove(i);
                    }
                }
            }
        }
        if (list != null && list.size() > 0) {
            // Sorted with the false option of AppConstant.sortReports before each display.
            AppConstant.sortReports(list, false);
            reportsList.setAdapter(new MyReportAdapterNew(requireContext(), list, mListener));
        } else
            noReports.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes, such as returning from a report page on the back stack, reload the file
        // so that edits saved there appear.
        if (!isFirstTime) {
            isFirstTime = true;
        } else {
            reloadReport();
        }
    }

    public void reloadReport() {
        // Returns early when the fragment is no longer attached.
        if (getContext() == null)
            return; // the screen was left before its delayed reload
            ArrayList<Report> list = (ArrayList<Report>) Common.deSerialize(Common.getExternalDirectoryWithAppName("external_reports"));
        if(!MyReportAdapterNew.showPassup) {
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).getType().equals(getResources().getStringArray(R.array.type_list_value)[2])) {
                        list.remove(i);
                    }
                }
            }
        }
        if (list != null && list.size() > 0) {
                // Unlike the first load, this clears the "no reports" message, which an earlier
                // empty load may have shown.
                noReports.setVisibility(View.GONE);
                AppConstant.sortReports(list, false);
                reportsList.setAdapter(new MyReportAdapterNew(requireContext(), list, mListener));
            } else
                noReports.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Report item);
    }
}
