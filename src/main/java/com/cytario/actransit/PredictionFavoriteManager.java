/*
 * Keeps favourite predictions in one shared map keyed by AppConstant.createFavoriteKey and
 * persists it with Common.serialize to a file under an external app directory. The map starts
 * null, so loadFavoriteList or getLocalFavoriteList must run before add, remove or the
 * trip-favourite methods. setContext must come before any call that reads resources.
 * loadFavoriteList rereads the map and merges favourites from the older resource-keyed store, and
 * most mutators write the whole map back after each change.
 */
package com.cytario.actransit;

import android.content.Context;
import android.util.Log;

import com.cytario.actransit.adapter.PredictionAdapter;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PredictionFavoriteManager {
    private static PredictionFavoriteManager mInstance;
    private Context context;
    public String TAG = "FavoriteData";
    public static String path = "";
    public HashMap<String, Prediction> favPredictions;

    public HashMap<String, Prediction> getFavPredictions() {
        return favPredictions;
    }

    public void importOldFavorites() {
        // Legacy favourites are read as a list under the fav_prediction_key resource string and
        // merged by recomputed key, overwriting entries with the same key. The map is saved even
        // when nothing was imported.
        List<Prediction> predictionList = (List<Prediction>) Common.deserializeObject(getContext(), getContext().getResources().getString(R.string.fav_prediction_key), new ArrayList<Prediction>());
        if (predictionList == null) {
            predictionList = new ArrayList<Prediction>();
        } else {
            for (int i = 0; i < predictionList.size(); i++) {
                Prediction model = predictionList.get(i);
                String key = AppConstant.createFavoriteKey(model);
                favPredictions.put(key, model);
            }
        }
        saveFavorite();

    }

    /**
     * path is recomputed on every call, not only when the instance is first created.
     */
    public static synchronized PredictionFavoriteManager getInstance() {
        if (mInstance == null) {
            mInstance = new PredictionFavoriteManager();
        }
        path = Common.getExternalDirectoryWithAppName("external_favorites");

        return mInstance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<Prediction> getLocalFavoriteList() {
        // Reloads the map from path on every call and replaces the in-memory map, so unsaved
        // changes are discarded. It returns a fresh list built from the values.
        favPredictions = ((HashMap<String, Prediction>) Common.deSerialize(path));

        if (favPredictions == null) {
            favPredictions = new HashMap<String, Prediction>();
        }
        return new ArrayList<Prediction>(favPredictions.values());
    }

    public void removeNonExistingStop(String stopid) {
        if (getLocalFavoriteList() != null && getLocalFavoriteList().size() > 0) {
            // The loop walks a copy returned by getLocalFavoriteList, so removing from the map
            // does not disturb the iteration. The file is rewritten once per matching entry.
            for (Prediction p : getLocalFavoriteList()) {
                if (p.getStopID().equals(stopid)) {
                    favPredictions.remove(AppConstant.createFavoriteKey(p));
                    saveFavorite();
                }
            }
        }
    }

    public void saveFavorite() {
        Common.serialize(favPredictions, path);
    }

    public void setLocalFavoriteList(List<Prediction> predictionList) {
        // Replaces the whole map; when two predictions share a computed key, only the later one is
        // kept.
        favPredictions = new HashMap<String, Prediction>();
        for (Prediction p : predictionList) {
            favPredictions.put(AppConstant.createFavoriteKey(p), p);
        }
        saveFavorite();
    }

    /**
     * Clears the in-memory map, then empties only the store chosen by IS_FAVORITE_EXTERNAL. It
     * returns true only if that store held at least one entry beforehand; an empty or unreadable
     * store gives false.
     */
    public boolean clear() {
        boolean removed = false;
        if (favPredictions != null) {
            favPredictions.clear();
        }

        if (AppConstant.IS_FAVORITE_EXTERNAL) {
            HashMap<String, Prediction> predictionList = ((HashMap<String, Prediction>) Common.deSerialize(path));
            if (predictionList != null && predictionList.size() > 0) {
                removed = true;
            }
            if (predictionList != null) {
                predictionList.clear();
                Common.serialize(predictionList, path);
            }
        } else {
            List<Prediction> predictionList = (ArrayList<Prediction>) Common.deserializeObject(getContext(), getContext().getResources().getString(R.string.fav_prediction_key), new ArrayList<Prediction>());

            if (predictionList != null && predictionList.size() > 0) {
                removed = true;
            }
            if (predictionList != null) {
                predictionList.clear();
                Common.serializeObject(context, predictionList, context.getResources().getString(R.string.fav_prediction_key));
            }
        }

        return removed;
    }

    public void loadFavoriteList() {
        path = Common.getExternalDirectoryWithAppName("external_favorites");
        // The current map is written to the new path before it is cleared and reread, so in-memory
        // favourites survive the reload.
        if (favPredictions != null) {
            Common.serialize(favPredictions, path);
            favPredictions.clear();
        }
        favPredictions = ((HashMap<String, Prediction>) Common.deSerialize(path));
        if (favPredictions == null) {
            favPredictions = new HashMap<String, Prediction>();
        }

        importOldFavorites();
    }

    /**
     * INSTANCE PATTERN
     */
    private PredictionFavoriteManager() {
    }

    private void updateFavorite(String key, Prediction prediction) {
        // Replaces only an existing entry; an absent key stays absent.
        if (favPredictions.containsKey(key)) {
            favPredictions.put(key, prediction);
        }
    }

    /**
     * Overwrites any previous entry under key and saves at once.
     */
    public void add(String key, Prediction p) {
        favPredictions.put(key, p);
        saveFavorite();
        MyLog.e(TAG, "" + favPredictions.size());
    }

    public void remove(String key) {
        if (favPredictions.containsKey(key)) {
            favPredictions.remove(key);
            saveFavorite();
        }
        MyLog.e(TAG, "" + favPredictions.size());

    }

    public void addPredictionWithFavoriteVehicle(String key, Prediction p, String vid) {
        // When the key already exists, the stored entry is kept, but updateFavorite replaces it
        // with p if the vehicle id is new. A null vehicle list skips that step, and the map is
        // saved either way.
        if ((!favPredictions.containsKey(key))) {
            favPredictions.put(key, p);
        }

        if (p.getFavoriteVehicleID() != null && (!p.getFavoriteVehicleID().contains(vid))) {
            p.setTripFavorite(true);
            p.getFavoriteVehicleID().add(vid);
            updateFavorite(key, p);
        }
        saveFavorite();
    }

    public void addPredictionWithFavoriteScheduleTime(String key, Prediction p, String time) {
        // Same flow as the vehicle variant, keyed on a schedule time; a time already present is
        // not added again.
        if ((!favPredictions.containsKey(key))) {
            favPredictions.put(key, p);
        }

        if (p.getTripFavoriteScheduleTime() != null && (!p.getTripFavoriteScheduleTime().contains(time))) {
            p.setTripFavorite(true);
            p.getTripFavoriteScheduleTime().add(time);
            updateFavorite(key, p);
        }
        saveFavorite();
    }

    public void removeFavoriteScheduleTime(String key, Prediction p, String time, PredictionAdapter adapter) {
        if (p.getTripFavoriteScheduleTime() != null) {


            if (p.getTripFavoriteScheduleTime().contains(time)) {
                p.getTripFavoriteScheduleTime().remove(time);
            }

            // The trip flag reflects whether any schedule times remain; removing the last one sets
            // it false.
            if (p.getTripFavoriteScheduleTime().size() > 0) {
                p.setTripFavorite(true);
            } else {
                p.setTripFavorite(false);
            }

        }
        // If p is still a favourite in either sense, it replaces the entry under key. Otherwise
        // the entry is removed under the key computed from p, which may differ from key.
        if (p.isTripFavorite() || p.isFavorite()) {
            if (favPredictions.containsKey(key)) {
                favPredictions.remove(p);
                favPredictions.put(key, p);
            }
        } else {
            String allKey = AppConstant.createFavoriteKey(p);
            favPredictions.remove(allKey);
        }

        saveFavorite();
    }

    public void setPredictionAsFavourite(String key, Prediction p) {
        // Copies only true favourite and trip-favourite flags from the stored entry onto p; the
        // map is neither changed nor saved.
        if (favPredictions.containsKey(key)) {
            boolean isPredictionFavorite = favPredictions.get(key).isFavorite();
            boolean isFavoriteTripTime = favPredictions.get(key).isTripFavorite();
            Log.e("#match_fav", "prediction-> " + isPredictionFavorite + "\t trip-> " + isFavoriteTripTime);

            if (isFavoriteTripTime) {
                p.setTripFavorite(true);
                int tripFavoriteSize = p.getTripFavoriteScheduleTime().size();
                Log.e("#match_fav", "prediction fav size-> " + tripFavoriteSize);
            }
            if (isPredictionFavorite)
                p.setFavorite(true);
        }
    }

    public void clearInstance() {

        // After clearing, getLocalFavoriteList reloads the map from path, so favPredictions ends
        // up holding the last saved state. Clearing the returned list affects only that copy.
        favPredictions.clear();
        getLocalFavoriteList().clear();
    }


}
