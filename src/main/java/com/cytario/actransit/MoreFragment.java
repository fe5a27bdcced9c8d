/*
 * Shows the "More" list of page titles read from the more_list array and the app's version name. A
 * tapped row sends its title text to the host activity, which maps it to a page. On creation the
 * fragment also sends the text "More" through the same callback, and the activity ignores that
 * value.
 */
package com.cytario.actransit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoreFragment extends Fragment {
    TextView versionName;
    private OnListFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_list, container, false);
        // onAttach has already run, so mListener is set here. The host receives "More" through the
        // row callback.
        setTitle("More");
        versionName = view.findViewById(R.id.version_name);
        // Handles both layouts, one whose root is the RecyclerView and one that holds it under the
        // id list. Both branches fill it the same way.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            List<String> urlList = new ArrayList<>();
            Collections.addAll(urlList, getResources().getStringArray(R.array.more_list));
            // Each row click forwards only the row's text and drops its position.
            recyclerView.setAdapter(new MoreAdapter((ArrayList<String>) urlList, context, (position, text) -> mListener.onListFragmentInteraction(text)));
        }else{
            Context context = view.getContext();
            RecyclerView recyclerView = view.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            List<String> urlList = new ArrayList<>();
            Collections.addAll(urlList, getResources().getStringArray(R.array.more_list));
            recyclerView.setAdapter(new MoreAdapter((ArrayList<String>) urlList, context, (position, text) -> mListener.onListFragmentInteraction(text)));
        }
        try {
            // Formats the version string resource with the installed package's versionName. If the
            // package lookup fails, the version text is not set.
            versionName.setText(String.format(getString(R.string.version), requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    private void setTitle(String title) {
        if (mListener != null) {
            mListener.onListFragmentInteraction(title);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callback interface; attaching to any other context
        // throws at once.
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
        // Cleared so that no callbacks reach a detached activity.
        mListener = null;
    }


    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(String url);

    }
}
