/*
 * Dialog that lists bus stops in a RecyclerView, with a search box that reruns the adapter's
 * filter on every edit. Results go through the optional ILocationOKCallback: OK passes the
 * adapter's selected stops, and the search-cancel button clears the box and reports a cancel. The
 * cancel button instead resets the shared LocalBusStops data and closes the dialog without calling
 * back. setCallback must be called before the buttons are tapped for anything to be reported.
 */
package com.cytario.actransit.dialoge;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.R;
import com.cytario.actransit.adapter.BusStopAdapter;
import com.cytario.actransit.model.BusStop;
import com.cytario.actransit.utils.LocalBusStops;

import java.util.List;

public class SearchByBusStopIDDialoge extends BaseDialog {
    private TextView mCancelBtn;
    private TextView mOkBtn , mSearchCancelBtn;

    private RecyclerView mRecyclerView;
    private ILocationOKCallback callback;
    List<BusStop> stops;
    BusStopAdapter adapter = null;
    private EditText searchEdt;

    public SearchByBusStopIDDialoge(Context context, List<BusStop> mStops) {
        super(context);
        stops = mStops;
    }


    @Override
    public void beforeContent(Bundle savedInstanceState) {
        super.beforeContent(savedInstanceState);
        // Done in beforeContent because window features must be requested before setContentView;
        // the transparent background removes the default window frame so only the layout's own
        // views show.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

    }

    @Override
    public void afterContent(Bundle savedInstanceState) {
        super.afterContent(savedInstanceState);

        mRecyclerView = findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(SearchByBusStopIDDialoge.this.getContext());

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mCancelBtn = findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(this);

        mOkBtn = findViewById(R.id.ok_btn);
        mOkBtn.setOnClickListener(this);

        mSearchCancelBtn = findViewById(R.id.search_cancel_btn);
        mSearchCancelBtn.setOnClickListener(this);



        // Built after the content exists and before the watcher is added, so afterTextChanged
        // always finds an adapter.
        adapter = new BusStopAdapter(SearchByBusStopIDDialoge.this.getContext(), stops);
        mRecyclerView.setAdapter(adapter);

        searchEdt = findViewById(R.id.search_edt);
        searchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // Runs after every edit, including the clear done by the search-cancel button, so
                // the list follows the box.
                adapter.getFilter().filter(arg0.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.cancel_btn:
                // Resets the shared stop data before closing; the callback is not told.
                LocalBusStops.getInstance().resetData();
                this.dismiss();
                break;
            case R.id.ok_btn:
                if (callback != null) {
                    // Does not dismiss; closing after OK is left to the callback.
                    callback.busStopDialogueOkListener(adapter.getSelectedLocation());
                }
                break;
            case R.id.search_cancel_btn:{
                // Setting empty text fires the watcher, which requests an empty-query filter
                // before the callback is told.
                searchEdt.setText("");
                if (callback != null) {
                    this.callback.busStopDialogueCancelListener();
                }
            }
            break;
        }


    }

    public void setCallback(ILocationOKCallback callback) {
        this.callback = callback;
    }


    @Override
    public int getLayout() {
        return R.layout.dig_search_by_bus_stop_id_layout_new;
    }

    public interface ILocationOKCallback {
        void busStopDialogueCancelListener();
        void busStopDialogueOkListener(List<BusStop> location);
    }
}
