/*
 * Sorts a list of predictions in place, following the sort preference stored through
 * SessionManager. The key is read once in the constructor, so sortPredictionList uses the
 * preference as it was when the instance was made. A key matching none of the three sort constants
 * leaves the order unchanged. The orders are by route number, by ascending distance, or by
 * ascending vehicle time.
 */
package com.cytario.actransit;

import android.content.Context;
import android.util.Log;

import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.SessionManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SortPredictionsList {
    private static final String TAG = "#SortPredictionsList";
    List<Prediction> predictionArrayList;
    private Context context;
    String key;


    public SortPredictionsList(Context context, List<Prediction> predictionArrayList) {
        this.context = context;
        // The list is held by reference and sorted in place, so the caller's own list is the one
        // reordered.
        this.predictionArrayList = predictionArrayList;
        SessionManager manager = new SessionManager(context);
        key = manager.getStringValue(ActivitySettings.sort_pref);
    }


    /**
     * Exceptions thrown by any comparator are printed and not rethrown, so callers never see a
     * sort failure.
     */
    public void sortPredictionList() {
        try {
            if (key.equals(ActivitySettings.SORT_BY_LINE)) {
                Collections.sort(predictionArrayList, lineSortComparator);
            } else if (key.equals(ActivitySettings.SORT_BY_DISTANCE)) {
                try {
                    Collections.sort(predictionArrayList, new Comparator<Prediction>() {
                        @Override
                        public int compare(Prediction h1, Prediction h2) {
                            // Smaller distance comes first; Double.compare places NaN after every
                            // other value.
                            return Double.compare(h1.getDistance(), h2.getDistance());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (key.equals(ActivitySettings.SORT_BY_TIME)) {
                Collections.sort(predictionArrayList, new CustomComparatorByTime());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // SORT BY LINE Strategy
    static Pattern p = Pattern.compile("^\\d+");

    public Comparator<Prediction> lineSortComparator = new Comparator<Prediction>() {
        @Override
        public int compare(Prediction item1, Prediction item2) {
            // Worked through: "6" against "51A" compares 6 with 51, so "6" comes first. "51A"
            // against "51B" ties at 51 and falls back to string order, so A comes first. If either
            // name has no leading digits, as with "NL" against "6", plain string order applies,
            // and digits come before letters there.
            Matcher m1 = p.matcher(item1.getRoute());
            if (!m1.find())
                return item1.getRoute().compareTo(item2.getRoute());
            // A digit run too long for an int throws NumberFormatException, which
            // sortPredictionList catches.
            Integer i1 = Integer.parseInt(m1.group());
            Matcher m2 = p.matcher(item2.getRoute());
            if (!m2.find())
                return item1.getRoute().compareTo(item2.getRoute());
            Integer i2 = Integer.parseInt(m2.group());
            int comp = i1.compareTo(i2);
            if (comp != 0)
                return comp;
            return item1.getRoute().compareTo(item2.getRoute());
        }
    };


    /**
     * An inner class, so each instance belongs to an enclosing SortPredictionsList.
     */
    public class CustomComparatorByTime implements Comparator<Prediction> {
        @Override
        public int compare(Prediction order1, Prediction order2) {
            Log.e("sor_time", String.format("%s - - %s", order1.getVehicleTime(), order2.getVehicleTime()));
            // Earlier vehicle time comes first; Integer.compare avoids the overflow that
            // subtracting the two values could cause.
            return Integer.compare(order1.getVehicleTime(), order2.getVehicleTime());
        }
    }
}
