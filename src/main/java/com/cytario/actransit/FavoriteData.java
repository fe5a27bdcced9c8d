/*
 * Keeps one shared in-memory list of favorite predictions and saves it through Common, either to a
 * file under the app's external directory or as an object stored under a string-resource key
 * through a Context, as AppConstant.IS_FAVORITE_EXTERNAL selects. The singleton needs setContext
 * before any method that uses the internal store, and loadFavoriteList or getLocalFavoriteList
 * must fill favPredictions before the add, remove and lookup methods run. Most mutators write the
 * whole list back through saveFavorite right after changing it. The loop-based methods match
 * entries by stop ID, route and route direction, while add and remove rely on Prediction.equals.
 */
package com.cytario.actransit;

import android.content.Context;

import com.cytario.actransit.adapter.PredictionAdapter;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

public class  FavoriteData
{
    public String TAG = "FavoriteData";
    private static FavoriteData mInstance;
    public List<Prediction> favPredictions;
    private Context context;
    /**
     * Static, and assigned by the constructor; the constructor is private and called only from
     * getInstance, so it is set once.
     */
    public static String path = "";

    private FavoriteData() {
        path= Common.getExternalDirectoryWithAppName("external_favorites");

    }

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized FavoriteData getInstance() {
        if (mInstance == null) {
            mInstance = new FavoriteData();
        }
        return mInstance;
    }
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Re-reads the stored list on every call and replaces favPredictions with it, so unsaved
     * in-memory changes are discarded. The external branch keeps whatever Common.deSerialize
     * returns, with no null fallback such as loadFavoriteList has.
     */
    public List<Prediction> getLocalFavoriteList() {
        if(AppConstant.IS_FAVORITE_EXTERNAL)
            favPredictions = (ArrayList<Prediction>) Common.deSerialize(path);
        else
            favPredictions= (ArrayList<Prediction>) Common.deserializeObject(getContext(), getContext().getResources().getString(R.string.fav_prediction_key), new ArrayList<>());

        return favPredictions;
    }

    /**
     * An entry matches when its stop ID, route and direction all equal those of pre, and each
     * removal is saved at once.
     */
    public void removePrediction(Prediction pre)
    {

        if(favPredictions!=null&&favPredictions.size()>0)
        {
            for (int k = 0; k < favPredictions.size(); k++) {
                if (pre.getStopID().equals(favPredictions.get(k).getStopID()) && pre.getRoute().equals(favPredictions.get(k).getRoute()) &&pre.getRouteDirection().equals(favPredictions.get(k).getRouteDirection())) {

                    MyLog.e(TAG, "Remove StopID: " + pre.getStopID() + "RouteID: \t" + pre.getRoute());
                    favPredictions.remove(k);
                    saveFavorite();
                }

            }
        }
    }

    /**
     * Removes every entry whose stop ID equals stopId, and rewrites the store after each removal,
     * so three matching entries cause three saves.
     */
    public void removeNonExistingStop(String stopId)
    {
        if(favPredictions!=null&&favPredictions.size()>0)
        {
            for (int j = 0; j < favPredictions.size(); j++) {
                if (favPredictions.get(j).getStopID().equals(stopId)) {
                    favPredictions.remove(j);
                    // stay on the same index, the next element has moved into it
                    j--;
                    saveFavorite();
                }
            }
        }
    }

    /**
     * Walks the whole list, so when several entries match, the last one decides the result and the
     * copied fields. From the match, prediction receives the stored vehicle IDs and trip-favorite
     * flag. The result is true when the stored entry is a favorite or is not a trip favorite; for
     * example, isFavorite false with isTripFavorite true gives false. favPredictions must be
     * loaded first.
     */
    public boolean isPredictionInFavouriteList(Prediction prediction) {
        boolean isContainPrediction = false;
        for (int j = 0; j < favPredictions.size(); j++) {
            if (prediction.getStopID().equals(favPredictions.get(j).getStopID()) && prediction.getRoute().equals(favPredictions.get(j).getRoute())&& prediction.getRouteDirection().equals(favPredictions.get(j).getRouteDirection())) {
                prediction.setFavoriteVehicleID(favPredictions.get(j).getFavoriteVehicleID());
                isContainPrediction = favPredictions.get(j).isFavorite()||!favPredictions.get(j).isTripFavorite();
                prediction.setTripFavorite(favPredictions.get(j).isTripFavorite());
            }
        }
        return isContainPrediction;
    }

    /**
     * Matching uses Prediction.equals through contains, and the store is written only when
     * something was removed.
     */
    public void remove(Prediction prediction)
    {
        if (favPredictions.contains(prediction)) {
            favPredictions.remove(prediction);
            saveFavorite();
        }
        MyLog.e(TAG, "" + favPredictions.size());
    }

    /**
     * Writes the current in-memory list to the store the flag selects; the internal store needs a
     * Context set.
     */
    public void saveFavorite() {

        if(AppConstant.IS_FAVORITE_EXTERNAL)
            Common.serialize(favPredictions, path);
        else
            Common.serializeObject(getContext(), favPredictions, getContext().getResources().getString(R.string.fav_prediction_key));

    }

    /**
     * Saves the given list without touching favPredictions, so memory and storage can differ until
     * the next load.
     */
    public void setLocalFavoriteList(List<Prediction> predictions) {
        if(AppConstant.IS_FAVORITE_EXTERNAL)
            Common.serialize(predictions, path);
        else
            Common.serializeObject(getContext(), predictions, getContext().getResources().getString(R.string.fav_prediction_key));
    }

    /**
     * Empties the in-memory list, then reads the stored list, clears it and writes the empty list
     * back, so both copies end up empty.
     */
    public void clear() {
        if(favPredictions!=null)
            favPredictions.clear();
        if(AppConstant.IS_FAVORITE_EXTERNAL)
        {
            List<Prediction> predictions = (ArrayList<Prediction>) Common.deSerialize(path);
            predictions.clear();
            Common.serialize(predictions, path);

        }
        else
        {
            List<Prediction> predictions = (ArrayList<Prediction>) Common.deserializeObject(getContext(), getContext().getResources().getString(R.string.fav_prediction_key), new ArrayList<>());
            predictions.clear();
            Common.serializeObject(getContext(), predictions, getContext().getResources().getString(R.string.fav_prediction_key));
        }

    }


    /**
     * Counts the stored list, not favPredictions; the initial empty list is replaced by the value
     * that is read.
     */
    public int getPredictionsSize() {
        List<Prediction> predictions = new ArrayList<>();
        if(AppConstant.IS_FAVORITE_EXTERNAL)
            predictions = (ArrayList<Prediction>) Common.deSerialize(path);
        else
            predictions= (ArrayList<Prediction>) Common.deserializeObject(getContext(), getContext().getResources().getString(R.string.fav_prediction_key), new ArrayList<>());

        return predictions.size();
    }

    /**
     * Clearing before reassignment also empties any list reference that callers got earlier from
     * this object.
     */
    public void loadFavoriteList() {
        if(favPredictions!=null)
            favPredictions.clear();

        if(AppConstant.IS_FAVORITE_EXTERNAL)
            favPredictions = (ArrayList<Prediction>) Common.deSerialize(path);
        else
            favPredictions= (ArrayList<Prediction>) Common.deserializeObject(getContext(), getContext().getResources().getString(R.string.fav_prediction_key), new ArrayList<>());
        // Ensures favPredictions is non-null after loading, even when nothing was stored.
        if (favPredictions == null)
            favPredictions = new ArrayList<>();
    }

    public void add(Prediction prediction) {
        if (!favPredictions.contains(prediction)) {
            favPredictions.add(prediction);
            saveFavorite();
        }
        MyLog.e(TAG, "" + favPredictions.size());
    }

    /**
     * Adds the prediction if it is not already present by equals. When its vehicle ID list exists
     * and lacks vUnique, it records vUnique there and marks the prediction a trip favorite. The
     * list is saved even when nothing changed.
     */
    public void addPredictionWithFavoriteVehicle(Prediction prediction, String vUnique) {
        if (!favPredictions.contains(prediction)) {

            favPredictions.add(prediction);

        }
        if (prediction.getFavoriteVehicleID() != null && !prediction.getFavoriteVehicleID().contains(vUnique)) {
            prediction.setTripFavorite(true);
            prediction.getFavoriteVehicleID().add(vUnique);
        }

        saveFavorite();
    }

    /**
     * Drops vUnique from the prediction's vehicle IDs and sets the trip-favorite flag to whether
     * any IDs remain; adapter is not read here.
     */
    public void removePredictionVehicle(Prediction
                                                prediction ,String vUnique , PredictionAdapter adapter) {

        if(prediction.getFavoriteVehicleID()!=null)
        {
            if(prediction.getFavoriteVehicleID().contains(vUnique))
            prediction.getFavoriteVehicleID().remove(vUnique);
            if(prediction.getFavoriteVehicleID().size()>0)
            {
                prediction.setTripFavorite(true);
            }else
            {
                prediction.setTripFavorite(false);
            }
        }


        // A prediction that is neither a favorite nor a trip favorite leaves the list. Otherwise,
        // if it is present, it is removed and re-added, which moves it to the end.
        if(!prediction.isTripFavorite()&&!prediction.isFavorite())
            favPredictions.remove(prediction);
        else
        {
            if (favPredictions.contains(prediction))
            {
                {
                    favPredictions.remove(prediction);
                    favPredictions.add(prediction);
                }

            }
        }


        saveFavorite();
    }

}
