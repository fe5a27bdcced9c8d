// Stand-in for the Places SDK com.google.android.libraries.places.widget.AutocompleteActivity (must be declared in
// the manifest). A screen built in code: the content view is a vertical LinearLayout whose first child is an
// EditText where the user types part of a name, and whose second is a ListView of the matching places from the
// small table below that lie inside the Intent's location restriction. Picking one answers RESULT_OK with the Place
// (the fields asked for); back answers RESULT_CANCELED; before Places.initialize it answers RESULT_ERROR with a
// Status.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;

    private static final String[] NAMES = {
            "Lake Merritt", "Jack London Square", "Oakland Coliseum", "Fruitvale BART Station",
            "South Shore Center", "Alameda Point", "Oakland International Airport", "Oakland City Hall",
            "Chabot Space & Science Center", "Downtown Berkeley BART Station"};
    private static final double[][] POINTS = {
            {37.8024, -122.2583}, {37.7955, -122.2789}, {37.7516, -122.2005}, {37.7748, -122.2241},
            {37.7566, -122.2510}, {37.7855, -122.3090}, {37.7126, -122.2197}, {37.8053, -122.2727},
            {37.8186, -122.1806}, {37.8700, -122.2681}};

    private final List<Integer> matches = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Places.isInitialized()) {
            setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS,
                    new Status(CommonStatusCodes.DEVELOPER_ERROR, "Places must be initialized first.")));
            finish();
            return;
        }
        double[] bounds = getIntent().getDoubleArrayExtra(Autocomplete.EXTRA_BOUNDS);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        EditText query = new EditText(this);
        query.setHint("Search");
        query.setSingleLine(true);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim().toLowerCase(Locale.US);
                matches.clear();
                adapter.clear();
                for (int i = 0; i < NAMES.length && !text.isEmpty(); i++) {
                    if (NAMES[i].toLowerCase(Locale.US).contains(text) && inside(bounds, POINTS[i])) {
                        matches.add(i);
                        adapter.add(NAMES[i]);
                    }
                }
            }
        });
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(matches.get(position)));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(query, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);
    }

    // bounds: south, west, north, east; none means anywhere.
    private static boolean inside(double[] bounds, double[] point) {
        return bounds == null || (point[0] >= bounds[0] && point[1] >= bounds[1]
                && point[0] <= bounds[2] && point[1] <= bounds[3]);
    }

    @SuppressWarnings("unchecked")
    private void pick(int index) {
        List<Place.Field> fields = (List<Place.Field>) getIntent().getSerializableExtra(Autocomplete.EXTRA_FIELDS);
        Place place = new Place(fields.contains(Place.Field.ID) ? "place-" + (index + 1) : null,
                fields.contains(Place.Field.NAME) ? NAMES[index] : null,
                fields.contains(Place.Field.LAT_LNG) ? new LatLng(POINTS[index][0], POINTS[index][1]) : null);
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
        finish();
    }
}
