/*
 * Shows a dialog that lists LineModel entries in a RecyclerView, narrows them as the user types,
 * and reports the result through ILineDialogueListener. The layout comes from getLayout,
 * beforeContent makes the window untitled and transparent, and afterContent looks up the views,
 * wires the three buttons to onClick and builds the SearchByLineAdapter from the list and type
 * given to the constructor. The adapter field stays null until afterContent runs, so OK clicks,
 * filtering and clear() all rely on that setup having happened first.
 */
package com.cytario.actransit.dialoge.line;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import com.cytario.actransit.dialoge.BaseDialog;

import java.util.List;
import java.util.Objects;

public class SearchByLineDialogue extends BaseDialog {
    private TextView mOkBtn,mSearchCancelBtn;
    private TextView mCancelBtn;
    private TextView textView;
    private ILineDialogueListener callback;

    private RecyclerView mRecyclerView;
    private EditText searchEdt;
    List<LineModel> dataList;
    /**
     * Created in afterContent and null before that, so calling clear() before the content is built
     * would throw.
     */
    SearchByLineAdapter adapter = null;
    private String titleTxt;
    /**
     * Passed to the adapter; the three-argument constructor leaves it as an empty string.
     */
    private String type = "";

    public SearchByLineDialogue(Context context, List<LineModel> datalist,String title) {
        super(context);
        this.dataList = datalist;
        titleTxt = title;
    }

    public  SearchByLineDialogue(Context context, List<LineModel> datalist,String title,String type) {
        super(context);
        this.dataList = datalist;
        titleTxt = title;
        this.type = type;
    }
    public void setCallback(ILineDialogueListener callback) {
        this.callback = callback;
    }

    @Override
    public int getLayout() {
        return R.layout.dig_search_by_bus_stop_id_layout_new;
    }

    @Override
    public void beforeContent(Bundle savedInstanceState) {
        super.beforeContent(savedInstanceState);
        // requestWindowFeature has to run before the content view is set, which is why it is
        // called here and not in afterContent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the layout's own drawing show; requireNonNull
        // throws at once if the dialog has no window.
        Objects.requireNonNull(this.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    public void afterContent(Bundle savedInstanceState) {
        super.afterContent(savedInstanceState);

        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mOkBtn = findViewById(R.id.ok_btn);
        mOkBtn.setOnClickListener(this);
        mCancelBtn = findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(this);
        mSearchCancelBtn = findViewById(R.id.search_cancel_btn);
        mSearchCancelBtn.setOnClickListener(this);
        textView = findViewById(R.id.textView);
        textView.setText(titleTxt);
        adapter = new SearchByLineAdapter(getContext(),dataList,type);
        mRecyclerView.setAdapter(adapter);
        searchEdt = findViewById(R.id.search_edt);

        searchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit sends the whole current text, not just the changed part, to the
                // adapter's filter.
                adapter.getFilter().filter(s.toString());
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        // OK reports the selection but leaves the dialog open; only Cancel dismisses it, and it
        // dismisses even when no callback is set.
        switch (v.getId()) {
            case R.id.ok_btn:
                if (callback != null) {
                    callback.OnOkClick(adapter.getSelectedLocation());
                }
                break;
            case R.id.cancel_btn:
                if (callback != null) {
                    callback.OnCancelClick();
                }
                dismiss();
                break;

            case R.id.search_cancel_btn:
                // The search field is emptied only when a callback is set; with no callback this
                // button has no effect.
                if (callback != null) {
                    searchEdt.setText("");
                    callback.OnSearchCancelClick();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Empties dataList in place and refreshes the adapter.
     */
    public void clear() {
        // clear will set new data to reset search
        dataList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Implemented by the caller; OnOkClick receives whatever list the adapter returns from
     * getSelectedLocation.
     */
    public interface ILineDialogueListener {
        void OnOkClick(List<LineModel> selectedBusStop);

        void OnCancelClick();
        void OnSearchCancelClick();
    }
}
