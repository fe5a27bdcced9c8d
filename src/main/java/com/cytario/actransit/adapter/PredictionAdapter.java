/*
 * Binds a list of Prediction objects into a RecyclerView, where each row shows route, direction
 * and stop text, a horizontally scrolling strip with one cell per Vehicle, a favorite heart and
 * the first matching service notice. onBindViewHolder picks between a stop-only layout and a full
 * route layout. It then calls setVehicles to inflate the vehicle cells and setServiceNotice or
 * setServiceNoticeForStopID to look up notices in AppConstant's shared maps, and finally restores
 * the row's saved horizontal scroll offset. Taps go out through the listener fields the host sets,
 * or open VehicleTrackingActivity, notice activities, web pages and alert dialogs. The adapter
 * changes the caller's own list in place, and trip favorites go through PredictionFavoriteManager
 * before every row is rebound with notifyDataSetChanged.
 */
package com.cytario.actransit.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.ActivityFavorite;
import com.cytario.actransit.ActivityMap;
import com.cytario.actransit.AppConstant;
import com.cytario.actransit.BusStopInfoActivity;
import com.cytario.actransit.Constants;
import com.cytario.actransit.PredictionFavoriteManager;
import com.cytario.actransit.R;
import com.cytario.actransit.ScheduleNoticeActivity;
import com.cytario.actransit.ScheduleNoticesActivity;
import com.cytario.actransit.SortPredictionsList;
import com.cytario.actransit.VehicleTrackingActivity;
import com.cytario.actransit.listeners.IBusScheduleLinkListener;
import com.cytario.actransit.listeners.IFavoriteListener;
import com.cytario.actransit.listeners.IOptionsListener;
import com.cytario.actransit.listeners.IRegisterFavorite;
import com.cytario.actransit.listeners.IVehicleUIUpdateListener;
import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.model.VehicleStatus;
import com.cytario.actransit.utils.DateDiff;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.ObservableHorizontalScrollView;
import com.cytario.actransit.utils.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PredictionAdapter extends RecyclerView.Adapter<PredictionAdapter.ViewHolder> {

    /**
     * The caller's list, held by reference. refreshEvents and sortPredictionsList clear and refill
     * this same object, so the caller sees those changes too, and getItemCount reads its size
     * directly.
     */
    private List<Prediction> list;
    private Context context;
    private AppCompatActivity activity;
    private LayoutInflater inflater;
    /**
     * Scratch views that setVehicles reassigns for every vehicle cell it inflates. Between binds
     * they point at whichever cell was built last.
     */
    private View cell;
    private TextView txtView;
    private ImageView loadImgView, vehicleFavorite;

    private Resources stringRes;
    /**
     * Three localized words loaded once in the constructor, in the order arriving, arrived, min.
     * They are handed to AppConstant.getVehicleArrivingStatusWithRespectoTime, which turns a
     * numeric minute prediction into the text of a cell.
     */
    private String msg[] = new String[3];
    private static String TAG = "#Vehicle#";

    /**
     * Used only by stop-only rows, where the schedule icon passes the stop ID here. Full route
     * rows open a schedule web page instead.
     */
    private IBusScheduleLinkListener busScheduleLinkListener;
    /**
     * Receives taps on the pass-up icon through ViewHolder.bindOptions, always with the row's
     * first vehicle.
     */
    IOptionsListener optionListener;

    public void setBusScheduleLinkListener(IBusScheduleLinkListener listener) {
        busScheduleLinkListener = listener;
    }

    public void setiOptionsListener(IOptionsListener listener) {
        optionListener = listener;
    }

    /**
     * Told about row-level heart toggles. When it is null, unmarking only swaps the icon and
     * leaves the prediction flagged as favorite, while marking still sets the flag to true.
     */
    private IFavoriteListener iFavoriteListener;

    public void setiFavoriteListener(IFavoriteListener iFavoriteListener) {
        this.iFavoriteListener = iFavoriteListener;
    }

    /**
     * Called with the row's favorite flag after a trip heart is unmarked. That call has no null
     * check, so the host must set this before trip hearts can be tapped.
     */
    private IVehicleUIUpdateListener iVehicleUIUpdateListener;

    public void setiVehicleUIUpdateListener(IVehicleUIUpdateListener iVehicleUIUpdateListener) {
        this.iVehicleUIUpdateListener = iVehicleUIUpdateListener;
    }

    //    This Interface used when the User marks as a Favorite
    private IRegisterFavorite onfavorieAndUnfavoriteListener;

    public IRegisterFavorite getOnfavorieAndUnfavoriteListener() {
        return onfavorieAndUnfavoriteListener;
    }

    /**
     * Called with the prediction after every trip heart tap, whether it adds or removes. Neither
     * call is guarded against null, so the host must set this listener first.
     */
    public void setOnfavorieAndUnfavoriteListener(IRegisterFavorite onfavorieAndUnfavoriteListener) {
        this.onfavorieAndUnfavoriteListener = onfavorieAndUnfavoriteListener;
    }

    /**
     * Caches the resources and the three status words so that binding does not look them up for
     * each cell. The context is also used to start activities and build dialogs, and showAlertMsg
     * casts it to Activity.
     */
    public PredictionAdapter(Context context, List<Prediction> list) {
        this.context = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        stringRes = context.getResources();
        msg[0] = stringRes.getString(R.string.arriving);
        msg[1] = stringRes.getString(R.string.arrived);
        msg[2] = stringRes.getString(R.string.min);
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public PredictionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates row_favourites, because there is only one view type. The row is
        // attached to the parent later by RecyclerView, not here.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_favourites, parent, false);
        return new PredictionAdapter.ViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
        // Reads the row through getAdapterPosition instead of the position argument. The click and
        // scroll lambdas below capture this Prediction object, and taps change its favorite and
        // scroll fields directly.
        Prediction prediction = list.get(viewHolder.getAdapterPosition());

        Log.e("time_schedule", "time: " + prediction.getScheduleTime() + "- with- " + AppConstant.createFavoriteKey(prediction));
        // A row is stop-only when its stop ID, route or direction is an empty string. It then
        // hides the route header and the vehicle strip. All three getters must be non-null here,
        // because equals is called on their results.
        if (prediction.getStopID().equals("") || prediction.getRoute().equals("") || prediction.getRouteDirection().equals("")) {
            viewHolder.top_route_and_direction_view.setVisibility(View.GONE);
            viewHolder.horizontal_container.setVisibility(View.GONE);
            String strStopType = "Stop: ";
            String strStopID = prediction.getStopID();
            // For stop ID 50123 the text reads "Stop:  ( 50123 )", with two spaces, because "Stop:
            // " is joined to " ( 50123 )".
            String msgStopAppend = " ( " + strStopID + " )";

            strStopType = strStopType + msgStopAppend;

            viewHolder.description_txt.setText(strStopType);

            // The bold font is loaded from assets again on each bind of a stop-only row.
            Typeface myboldFont = Typeface.createFromAsset(context.getAssets(), "fonts/MuseoSans_900.otf");
            viewHolder.description_txt.setTypeface(myboldFont);
            viewHolder.description_txt_two.setVisibility(View.VISIBLE);
            viewHolder.busScheduleImg.setOnClickListener(v -> {
                if (busScheduleLinkListener != null) {
                    busScheduleLinkListener.onBusScheduleLinkClick(prediction.getStopID());
                }
            });

        } else {
            viewHolder.description_txt_two.setVisibility(View.GONE);

            viewHolder.top_route_and_direction_view.setVisibility(View.VISIBLE);

            // Sets the heart icon and its spoken description from the saved flag before the click
            // handler is attached.
            setFavorite(prediction.isFavorite(), viewHolder);
            String strStopAppend = stringRes.getString(R.string.appendStop);

            String strStopID = prediction.getStopName() + " ( " + prediction.getStopID() + ")";

            // appendStop is a format string with one placeholder. A stop named Main St with ID
            // 1234 fills it with "Main St ( 1234)".
            String msgStopAppend = String.format(strStopAppend, strStopID);
            // Rows flagged by isForcly get a second line with the no-prediction schedule message
            // added to the stop text.
            if (prediction.isForcly()) {
                String msg = "\n" + context.getResources().getString(R.string.no_prediction_bus_schedule_msg_old);
                msgStopAppend += msg;
            }

            viewHolder.route_no_txt.setText(prediction.getRoute());
            viewHolder.title_txt.setText(prediction.getRouteDirection());

            viewHolder.description_txt.setText(msgStopAppend);

            // The vehicle strip is rebuilt from scratch on every bind. Without this clear, the
            // cells from an earlier bind would stack up in front of the new ones.
            viewHolder.parent_container.removeAllViews();

            // A null vehicle list hides the strip. An empty but non-null list shows the strip with
            // no cells.
            if (prediction.getVehicles() != null) {
                viewHolder.horizontal_container.setVisibility(View.VISIBLE);
                setVehicles(prediction, viewHolder);
            } else {
                viewHolder.horizontal_container.setVisibility(View.GONE);
            }

            // When isFavouriteVisible returns true the heart is hidden. Otherwise it is shown and
            // toggles on tap.
            if (prediction.isFavouriteVisible()) {
                viewHolder.fav_img.setVisibility(View.GONE);
            } else {
                viewHolder.fav_img.setVisibility(View.VISIBLE);
                // The toggle swaps the icon and spoken text first, then flips the prediction's
                // flag, and passes the new value to the listener.
                viewHolder.fav_img.setOnClickListener(view -> {

                    if (prediction.isFavorite()) {
                        viewHolder.fav_img.setContentDescription(context.getResources().getString(R.string.voice_fav_btn_unselected));
                        viewHolder.fav_img.setImageResource(R.drawable.ic_favourite);

                        if (iFavoriteListener != null) {
                            prediction.setFavorite(false);
                            iFavoriteListener.onPredictionFavorite(prediction, prediction.isFavorite());
                        }
                    } else {
                        viewHolder.fav_img.setContentDescription(context.getResources().getString(R.string.voice_fav_btn_selected));
                        viewHolder.fav_img.setImageResource(R.drawable.ic_favourite_fill);
                        prediction.setFavorite(true);

                        //mark favorite on main predictions
                        if (iFavoriteListener != null) {
                            iFavoriteListener.onPredictionFavorite(prediction, prediction.isFavorite());

                        }
                    }
                });
            }
            viewHolder.busScheduleImg.setOnClickListener(v -> {
                // Spaces in the direction become %20 so the direction can sit in the query. The
                // link combines the route, a To parameter and an On parameter taken from
                // AppConstant.setParameterValueForBusScheduleUrl.
                String direction = prediction.getRouteDirection().replace(" ", "%20");
                String scheduleUrl = "https://actransit.org/bus-lines-schedules/"
                        + prediction.getRoute() + "?To=" + direction + "&On=" + AppConstant.setParameterValueForBusScheduleUrl();
                Constants.openURL(context, scheduleUrl);
            });
        }

        // Alternates row colors by adapter position: rows 0 and 2 are white, rows 1 and 3 use
        // colorPrimaryDark.
        setBGcolor(viewHolder.getAdapterPosition(), viewHolder);

        // Notices come from the stop-only map only when the route or direction is empty. A row
        // whose only empty field is the stop ID gets the stop-only layout but still uses the route
        // lookup.
        if (prediction.getRoute().equals("") || prediction.getRouteDirection().equals("")) {
            setServiceNoticeForStopID(prediction, viewHolder);
        } else {
            setServiceNotice(prediction, viewHolder);
        }

        // Saves the strip's offset both in the AppConstant map for the host activity type, keyed
        // by adapter position, and on the prediction itself. Only positive offsets are stored, so
        // scrolling back to the start keeps the last positive value.
        viewHolder.horizontalScrollView.setOnScrollListener(new ObservableHorizontalScrollView.OnScrollListener() {
            @Override
            public void onEndScroll(ObservableHorizontalScrollView view) {

            }

            @Override
            public void onScrollChanged(ObservableHorizontalScrollView v, int l, int t, int oldl, int oldt) {
                if (l > 0) {
                    if (context instanceof ActivityMap) {
                        AppConstant.scrollingPositionsActMap.put(viewHolder.getAdapterPosition(), l);
                        prediction.setScrollXposition(l);
                    } else if (context instanceof ActivityFavorite) {
                        AppConstant.scrollingPositionsActFavorite.put(viewHolder.getAdapterPosition(), l);
                        prediction.setScrollXposition(l);
                    } else if (context instanceof BusStopInfoActivity) {
                        AppConstant.scrollingPositionsActBusInfo.put(viewHolder.getAdapterPosition(), l);
                        prediction.setScrollXposition(l);
                    }
                }
            }
        });
        // The no-argument Handler posts to the current thread's looper. The 300 ms delay gives the
        // newly added cells time to be laid out before the saved offset is applied.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            viewHolder.horizontalScrollView.setScrollX(prediction.getScrollXposition());
        }, 300);

        // The distance text is always hidden. The pass-up icon is changed only while the static
        // MyReportAdapterNew.showPassup flag is true, and otherwise keeps whatever visibility the
        // layout gives it.
        viewHolder.distance_txt.setVisibility(View.GONE);
        if(MyReportAdapterNew.showPassup) {
            if (prediction.getVehicles() != null) {
                if (prediction.getVehicles().size() > 0) {
                    viewHolder.busPassupImg.setVisibility(View.VISIBLE);
                    viewHolder.busPassupImg.setOnClickListener(v -> viewHolder.bindOptions(prediction, prediction.getVehicles().get(0), optionListener));
                } else {
                    viewHolder.busPassupImg.setVisibility(View.GONE);
                }
            } else {
                viewHolder.busPassupImg.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Both branches give list.size(), so an empty list reports 0 rows.
        return list.size() > 0 ? list.size() : 0;
    }

    /**
     * Keeps the defaults: no stable IDs and a single view type, which matches the one layout in
     * onCreateViewHolder.
     */
    @Override
    public long getItemId(int id) {
        return super.getItemId(id);
    }

    @Override
    public int getItemViewType(int viewtype) {
        return super.getItemViewType(viewtype);
    }

    /**
     * Even positions get white and odd positions get colorPrimaryDark, giving striped rows.
     */
    private void setBGcolor(int position, ViewHolder viewHolder) {
        if (position % 2 == 0) {
            viewHolder.item_parent.setBackgroundColor(Color.WHITE);
        } else {
            viewHolder.item_parent.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }
    }

    /**
     * Sets only the icon and spoken text of the row heart; the prediction's flag is not changed
     * here.
     */
    private void setFavorite(boolean isFavourite, ViewHolder viewHolder) {
        if (isFavourite) {
            viewHolder.fav_img.setImageResource(R.drawable.ic_favourite_fill);
            viewHolder.fav_img.setContentDescription(context.getString(R.string.voice_fav_btn_selected));
        } else {

            viewHolder.fav_img.setImageResource(R.drawable.ic_favourite);
            viewHolder.fav_img.setContentDescription(context.getString(R.string.voice_fav_btn_unselected));
            viewHolder.fav_img.setContentDescription(context.getString(R.string.voice_fav_btn_unselected));
        }
    }

    /**
     * mutate gives this drawable its own state, so the color filter does not spread to other views
     * that use the same resource. SRC_IN keeps the icon's shape and replaces its pixels with
     * newColor.
     */
    public static Drawable changeDrawableColor(Context context, int icon, int newColor) {
        Drawable mDrawable = ContextCompat.getDrawable(context, icon).mutate();

        mDrawable.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN));
        return mDrawable;
    }

    /**
     * Builds one prediction_time_view_layout cell per vehicle, in list order. The first cell has a
     * filled green background and the rest have a border with green text, and a trip's dyn code
     * may then override that style. Any exception ends the loop: cells already added stay, while
     * the failing vehicle and the ones after it are not shown.
     */
    private void setVehicles(Prediction prediction, ViewHolder mViewHolder) {
        try {
            for (int pos = 0; pos < prediction.getVehicles().size(); pos++) {
                Vehicle vehicle = prediction.getVehicles().get(pos);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(15, 0, 15, 0);

                // Inflated without a parent, so the root's layout attributes are not applied. The
                // margin params built above are set on txtView at the end of the loop instead.
                cell = inflater.inflate(R.layout.prediction_time_view_layout, null);
                txtView = cell.findViewById(R.id.txt);

                TextView willNotStopTxt = cell.findViewById(R.id.willnotstop_txt);
                loadImgView = cell.findViewById(R.id.load_img_view);
                loadImgView.setVisibility(View.INVISIBLE);
                vehicleFavorite = cell.findViewById(R.id.vehicleFavorite);
                // The tag keeps the vehicle's index so the heart's click handler can find the same
                // Vehicle in prediction.getVehicles().
                vehicleFavorite.setTag(pos);

                // A trip heart is filled only when the prediction's list of favorite schedule
                // times contains this vehicle's schedule time string. A null or empty list shows
                // an outlined heart and leaves the vehicle's own favorite flag unchanged.
                if (prediction.getTripFavoriteScheduleTime() == null) {
                    vehicleFavorite.setImageResource(R.drawable.ic_favourite);
                    vehicleFavorite.setContentDescription(context.getString(R.string.voice_trip_not_favorite));
                } else {
                    if (prediction.getTripFavoriteScheduleTime().size() == 0) {
                        vehicleFavorite.setImageResource(R.drawable.ic_favourite);
                        vehicleFavorite.setContentDescription(context.getString(R.string.voice_trip_not_favorite));
                    } else {
                        boolean isFavoriteMarked = prediction.getTripFavoriteScheduleTime().contains(vehicle.getScheduleTime());
                        Log.e(TAG, "isFavoriteMarked: " + isFavoriteMarked);
                        if (isFavoriteMarked) {
                            vehicle.setFavoriteVehicle(true);
                            vehicleFavorite.setImageResource(R.drawable.ic_favourite_fill);
                            vehicleFavorite.setContentDescription(context.getString(R.string.voice_trip_favorite));
                        } else {
                            vehicle.setFavoriteVehicle(false);
                            vehicleFavorite.setImageResource(R.drawable.ic_favourite);
                            vehicleFavorite.setContentDescription(context.getString(R.string.voice_trip_not_favorite));
                        }
                    }
                }


                LinearLayout containerLayout = cell.findViewById(R.id.border_container);

                // The first cell starts green and filled; later cells get a border and green text.
                // Both can be replaced by the dyn styles below.
                if (pos == 0) {
                    containerLayout.setBackgroundResource(R.drawable.button_green_background);
                } else {
                    containerLayout.setBackgroundResource(R.drawable.button_border_with_bg);
                    txtView.setTextColor(ContextCompat.getColor(context, R.color.green));
                }

                // Crowding is shown only for vehicle IDs found in
                // AppConstant.vehicleStatusHashMap. The spoken description is "<time text>.
                // <crowding phrase>", and CROWDED also shows willNotStopTxt.
                if (AppConstant.vehicleStatusHashMap.containsKey(vehicle.getVehicleID())) {
                    VehicleStatus vehicleStatus = AppConstant.vehicleStatusHashMap.get(vehicle.getVehicleID());
                    String vehicleMsgTime = "";

                    if (vehicleStatus != null) {
                        Date createdDate = DateUtility.convertStringFormatsToDate((vehicle.getPredictionTime()), "yyyyMMdd HH:mm");

                        Date currentDat = DateUtility.convertStringFormatsToDate(DateDiff.getCurrentDate(), "yyyyMMdd HH:mm");

                        int diff = (int) DateUtility.getDateDifferenceInMinutes(DateUtility.convertStringFormatsToDate(DateDiff.getCurrentDate(), "yyyyMMdd HH:mm"), DateUtility.convertStringFormatsToDate((vehicle.getPredictionTime()), "yyyyMMdd HH:mm"));
                        // A numeric prdctdn is parsed as a float and turned into minute text.
                        // Anything else goes to getVehicleStatus together with the type and delay
                        // flag.
                        if (AppConstant.isNumber((vehicle.getPrdctdn()))) {
                            vehicleMsgTime = AppConstant.getVehicleArrivingStatusWithRespectoTime(Float.parseFloat(vehicle.getPrdctdn()), msg, false);
                            txtView.setText(vehicleMsgTime);
                        } else {
                            String msgSpecialRules = AppConstant.getVehicleStatus(vehicle.getPrdctdn(), vehicle.getType(), vehicle.isDly(), context);
                            txtView.setText(msgSpecialRules);
                        }

                        if (vehicleStatus.getStatus().equals(VehicleStatus.CROWDED)) {
                            loadImgView.setVisibility(View.VISIBLE);
                            loadImgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.persons));
                            willNotStopTxt.setVisibility(View.VISIBLE);

                            String voiceMsg = String.format("%s. %s", vehicleMsgTime, context.getResources().getString(R.string.voice_crowded));
                            containerLayout.setContentDescription(voiceMsg);

                        } else if (vehicleStatus.getStatus().equals(VehicleStatus.NOT_CROWDED)) {
                            loadImgView.setVisibility(View.VISIBLE);
                            loadImgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.not_crowded));

                            String voiceMsg = String.format("%s. %s", vehicleMsgTime, context.getResources().getString(R.string.voice_not_crowded));
                            containerLayout.setContentDescription(voiceMsg);

                        } else if (vehicleStatus.getStatus().equals(VehicleStatus.SOME_CROWDING)) {
                            loadImgView.setVisibility(View.VISIBLE);
                            loadImgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.some_crowded));

                            String voiceMsg = String.format("%s. %s", vehicleMsgTime, context.getResources().getString(R.string.voice_some_crowded));
                            containerLayout.setContentDescription(voiceMsg);

                        } else {
                            loadImgView.setVisibility(View.INVISIBLE);
                            loadImgView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_img));
                            willNotStopTxt.setVisibility(View.INVISIBLE);

                            String voiceMsg = String.format("%s. %s", vehicleMsgTime, context.getResources().getString(R.string.voice_load_not_available));
                            containerLayout.setContentDescription(voiceMsg);
                        }
                    } else {
                        loadImgView.setVisibility(View.INVISIBLE);
                    }

                }

                // The time text is computed again for every vehicle, whether or not a crowding
                // status was found. The dyn cases below read it.
                String vehicleMsgTime = "";
                if (AppConstant.isNumber((vehicle.getPrdctdn()))) {
                    vehicleMsgTime = AppConstant.getVehicleArrivingStatusWithRespectoTime(Float.parseFloat(vehicle.getPrdctdn()), msg, false);
                } else {
                    vehicleMsgTime = AppConstant.getVehicleStatus(vehicle.getPrdctdn(), vehicle.getType(), vehicle.isDly(), context);
                }

                // The lambdas need an effectively final copy of the loop index.
                int finalPos = pos;
                // The trip's dyn code decides the cell style and what a tap on it shows
                switch (vehicle.getDyn()) {
                    // Codes 0 and 8 keep the base style and show the time or status text. A tap
                    // opens VehicleTrackingActivity with the whole prediction and this vehicle's
                    // index.
                    case "0":
                    case "8":
                        Date createdDate = DateUtility.convertStringFormatsToDate((vehicle.getPredictionTime()), "yyyyMMdd HH:mm");
                        Date currentDat = DateUtility.convertStringFormatsToDate(DateDiff.getCurrentDate(), "yyyyMMdd HH:mm");

                        if (AppConstant.isNumber((vehicle.getPrdctdn()))) {
                            txtView.setText(vehicleMsgTime);
                        } else {
                            String msgSpecialRules = AppConstant.getVehicleStatus(vehicle.getPrdctdn(), vehicle.getType(), vehicle.isDly(), context);
                            txtView.setText(msgSpecialRules);
                        }

                        containerLayout.setOnClickListener(v -> {
                            Intent intent = new Intent(context, VehicleTrackingActivity.class);
                            intent.putExtra("prediction", prediction);
                            intent.putExtra("pos", finalPos);
                            context.startActivity(intent);
                        });

                        break;
                    // Code 1 replaces the cell with a red background and the cancelled text in
                    // white, and hides the load icon and label. Its dialog only closes and does
                    // not navigate.
                    case "1":
                        willNotStopTxt.setVisibility(View.INVISIBLE);
                        loadImgView.setVisibility(View.INVISIBLE);
                        containerLayout.setBackgroundResource(R.drawable.button_red_background);
                        txtView.setTextColor(Color.WHITE);

                        txtView.setText(stringRes.getString(R.string.my_bus_cancelled));
                        containerLayout.setOnClickListener(view -> okDialogue(stringRes.getString(R.string.my_bus_cancelled), stringRes.getString(R.string.bus_cancelled), false, null, 0));
                        break;
                    // Codes 3, 4, 13 and 14 follow one pattern: a colored background and a dialog
                    // reading "<schedule time label> <time as hh:mm a>" with the reason on a
                    // second line, whose OK button opens tracking. A numeric prediction keeps the
                    // time text and adds a colored label underneath; otherwise the label's text
                    // replaces the time and the load icon is hidden.
                    case "3":
                        loadImgView.setVisibility(View.VISIBLE);
                        containerLayout.setBackgroundResource(R.drawable.button_orange_background);
                        String scheduleTimeShifted = String.format("%s %s\n%s", context.getString(R.string.schedule_time), DateUtility.convertDateToString(vehicle.getScheduleTime(), "HH:mm", "hh:mm a"), stringRes.getString(R.string.bus_shifted));
                        containerLayout.setOnClickListener(view -> okDialogue(stringRes.getString(R.string.schedule_changed), scheduleTimeShifted, true, prediction, finalPos));

                        String scheduleTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                        if (AppConstant.isNumber((vehicle.getPrdctdn()))) {
                            txtView.setTextColor(Color.WHITE);
                            txtView.setText(vehicleMsgTime);
                            willNotStopTxt.setVisibility(View.VISIBLE);
                            willNotStopTxt.setTextColor(ContextCompat.getColor(context, R.color.color_orange));
                            willNotStopTxt.setText(stringRes.getString(R.string.schedule_changed));
                        } else {
                            txtView.setTextColor(Color.WHITE);
                            txtView.setText(stringRes.getString(R.string.schedule_changed));
                            loadImgView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case "4":
                        loadImgView.setVisibility(View.VISIBLE);
                        containerLayout.setBackgroundResource(R.drawable.button_red_background);

                        String scheduleTimeExpressed = String.format("%s %s\n%s", context.getString(R.string.schedule_time), DateUtility.convertDateToString(vehicle.getScheduleTime(), "HH:mm", "hh:mm a"), stringRes.getString(R.string.bus_expressed));
                        containerLayout.setOnClickListener(view -> okDialogue(stringRes.getString(R.string.my_bus_may_not), scheduleTimeExpressed, true, prediction, finalPos));

                        scheduleTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                        if (AppConstant.isNumber((vehicle.getPrdctdn()))) {
                            txtView.setTextColor(Color.WHITE);
                            txtView.setText(vehicleMsgTime);
                            willNotStopTxt.setVisibility(View.VISIBLE);
                            willNotStopTxt.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                            willNotStopTxt.setText(stringRes.getString(R.string.my_bus_may_not));
                        } else {
                            txtView.setTextColor(Color.WHITE);
                            txtView.setText(stringRes.getString(R.string.my_bus_may_not));
                            loadImgView.setVisibility(View.INVISIBLE);
                        }

                        break;
                    case "13":
                        loadImgView.setVisibility(View.VISIBLE);
                        containerLayout.setBackgroundResource(R.drawable.button_blue_background);

                        String scheduleTimeUnscheduled = String.format("%s %s\n%s", context.getString(R.string.schedule_time), DateUtility.convertDateToString(vehicle.getScheduleTime(), "HH:mm", "hh:mm a"), stringRes.getString(R.string.bus_unscheduled));
                        containerLayout.setOnClickListener(view -> okDialogue(stringRes.getString(R.string.unscheduled_Stop), scheduleTimeUnscheduled, true, prediction, finalPos));

                        scheduleTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                        if (AppConstant.isNumber((vehicle.getPrdctdn()))) {
                            txtView.setTextColor(Color.WHITE);
                            txtView.setText(vehicleMsgTime);
                            willNotStopTxt.setVisibility(View.VISIBLE);
                            willNotStopTxt.setTextColor(ContextCompat.getColor(context, R.color.color_dark_blue));
                            willNotStopTxt.setText(stringRes.getString(R.string.unscheduled_Stop));
                        } else {
                            txtView.setTextColor(Color.WHITE);
                            txtView.setText(stringRes.getString(R.string.unscheduled_Stop));
                            loadImgView.setVisibility(View.INVISIBLE);
                        }

                        break;
                    case "14":
                        loadImgView.setVisibility(View.VISIBLE);
                        containerLayout.setBackgroundResource(R.drawable.button_purple_background);
                        String scheduleTimeUnscheduledDelayed = String.format("%s %s\n%s", context.getString(R.string.schedule_time), DateUtility.convertDateToString(vehicle.getScheduleTime(), "HH:mm", "hh:mm a"), stringRes.getString(R.string.bus_delayed));
                        containerLayout.setOnClickListener(view -> okDialogue(stringRes.getString(R.string.delayed), scheduleTimeUnscheduledDelayed, true, prediction, finalPos));

                        scheduleTime = DateUtility.convertDateToString(vehicle.getScheduleTime(), "yyyMMdd hh:mm", "hh:mm a");
                        if (AppConstant.isNumber((vehicle.getPrdctdn()))) {
                            txtView.setTextColor(Color.WHITE);
                            txtView.setText(vehicleMsgTime);
                            willNotStopTxt.setVisibility(View.VISIBLE);
                            willNotStopTxt.setTextColor(ContextCompat.getColor(context, R.color.color_purple));
                            willNotStopTxt.setText(stringRes.getString(R.string.delayed));
                        } else {
                            txtView.setTextColor(Color.WHITE);
                            txtView.setText(stringRes.getString(R.string.delayed));
                            loadImgView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    // Any other code hides the label and the load icon, keeps the base style and
                    // leaves the cell without a click handler.
                    default:
                        Log.e(TAG, "setVehicles:");
                        willNotStopTxt.setVisibility(View.INVISIBLE);
                        loadImgView.setVisibility(View.INVISIBLE);

                }
                // Applies the 15-pixel left and right margins to the text view of this cell.
                txtView.setLayoutParams(param);
                // When favorites are stored externally on devices older than API 30, the storage
                // permission must be granted first. If it is missing, the prompt is shown and the
                // tap ends without toggling.
                vehicleFavorite.setOnClickListener(view -> {
                    if (AppConstant.IS_FAVORITE_EXTERNAL) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            if (!checkPermission(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.galleryPermissionRequestCode)) {
                                return;
                            }
                        }
                    }
                    // Reads the Vehicle again from the prediction by the tag, instead of using the
                    // loop variable.
                    int tag = (int) view.getTag();
                    Vehicle v = prediction.getVehicles().get(tag);
                    String ID = v.getVehicleID();
                    String scheduleTime1 = v.getScheduleTime();
                    if (v.isFavoriteVehicle()) {
                        v.setFavoriteVehicle(false);
                        vehicleFavorite.setImageResource(R.drawable.ic_favourite);

                        // Removal passes this adapter to the manager along with the favorite key
                        // and schedule time. Both listeners are then notified with the prediction.
                        PredictionFavoriteManager.getInstance().removeFavoriteScheduleTime(AppConstant.createFavoriteKey(prediction), prediction, scheduleTime1, this);
                        if (prediction.isTripFavorite() || prediction.isFavorite()) {
                            iVehicleUIUpdateListener.onVehicleChanged(prediction.isFavorite());
                            onfavorieAndUnfavoriteListener.registerFavoriteVehicle(prediction);
                        } else {
                            iVehicleUIUpdateListener.onVehicleChanged(prediction.isFavorite());
                            onfavorieAndUnfavoriteListener.registerFavoriteVehicle(prediction);
                        }

                    } else {
                        v.setFavoriteVehicle(true);
                        vehicleFavorite.setImageResource(R.drawable.ic_favourite_fill);
                        vehicleFavorite.setContentDescription(context.getString(R.string.voice_trip_favorite));

                        // Adding stores this trip's schedule time under the prediction's favorite
                        // key. That key is the same one removal uses, so the two stay paired.
                        PredictionFavoriteManager.getInstance().addPredictionWithFavoriteScheduleTime(AppConstant.createFavoriteKey(prediction), prediction, scheduleTime1);

                        onfavorieAndUnfavoriteListener.registerFavoriteVehicle(prediction);
                    }
                    // After either path the prediction recomputes its favorite UI state, and every
                    // row is rebound. The rebind rebuilds the strips from the updated favorite
                    // schedule times.
                    prediction.manageFavoriteUI();
                    notifyDataSetChanged();
                });
                // The cell is added only after all styling succeeds, so a vehicle that throws is
                // never shown half-built.
                mViewHolder.parent_container.addView(cell);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The exact key has the form "route.direction.stop". Route 7, direction North and stop 1234
     * give "7.North.1234". Key ".1234" matches through the first branch, and "7.South.1234"
     * matches through the second because it contains "7." and "1234".
     */
    private void setServiceNotice(Prediction prediction, ViewHolder viewHolder) {
        String key = prediction.getRoute() + "." + prediction.getRouteDirection() + "." + prediction.getStopID();

        List<Notice> tmpNoticesList = new ArrayList<>();

        Iterator<String> iterator = AppConstant.hashMapNotice.keySet().iterator();
        while (iterator.hasNext()) {
            String key1 = iterator.next();

            // Matching uses substrings, so a stop ID also matches keys that only contain it. A key
            // is added at most once, because the branches are else-if.
            if (key1.contains(prediction.getStopID()) && (key1.startsWith(".") || key1.length() == 5)) {
                tmpNoticesList.addAll(AppConstant.hashMapNotice.get(key1));
            } else if (key1.contains(prediction.getRoute() + ".") && key1.contains(prediction.getStopID())) {
                tmpNoticesList.addAll(AppConstant.hashMapNotice.get(key1));
            } else if (key1.equals(key)) {
                tmpNoticesList.addAll(AppConstant.hashMapNotice.get(key1));
            }
        }

        // A notice stored under two keys (both directions) is kept once, by name as addData compares.
        Set<String> names = new HashSet<>();
        // HashSet.add returns false for a name it has already seen, so the first notice with each
        // name survives, in map iteration order.
        tmpNoticesList.removeIf(notice -> !names.add(notice.getNm()));

        // The sort runs before index 0 is taken, so it decides which subject becomes the row's
        // headline.
        Constants.sortNoticesByDateTime(tmpNoticesList, false);

        if (tmpNoticesList.size() > 0) {
            viewHolder.service_notice.setVisibility(View.VISIBLE);
            // Shows only the first notice's subject, placed inside the append_service_notice
            // format.
            String msg = String.format(stringRes.getString(R.string.append_service_notice), tmpNoticesList.get(0).getSbj());
            viewHolder.service_notice.setText(msg);

            // A single notice opens ScheduleNoticeActivity directly. Several notices are wrapped
            // in a holder Notice for ScheduleNoticesActivity. The lambda keeps the list built
            // during this bind.
            viewHolder.service_notice.setOnClickListener(view -> {
                if (tmpNoticesList.size() > 1) {
                    Intent intent = new Intent(context, ScheduleNoticesActivity.class);
                    Notice notice = new Notice();
                    notice.setNoticeList(tmpNoticesList);
                    intent.putExtra("notice", notice);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ScheduleNoticeActivity.class);
                    intent.putExtra("notice", tmpNoticesList.get(0));
                    context.startActivity(intent);
                }
            });
        } else {
            viewHolder.service_notice.setVisibility(View.GONE);
        }
    }

    /**
     * Matches the stop ID exactly against the stop-only map. Map keys are unique, so at most one
     * list is collected, and it is neither deduplicated nor sorted.
     */
    private void setServiceNoticeForStopID(Prediction prediction, ViewHolder viewHolder) {
        List<Notice> tmpNoticesList = new ArrayList<>();

        Iterator<String> iterator = AppConstant.hashMapNoticeOnlyForStopID.keySet().iterator();
        while (iterator.hasNext()) {
            String key1 = iterator.next();
            if (key1.equals(prediction.getStopID())) {
                tmpNoticesList.addAll(AppConstant.hashMapNoticeOnlyForStopID.get(key1));
            }
        }

        if (tmpNoticesList.size() > 0) {
            viewHolder.service_notice.setVisibility(View.VISIBLE);
            String msg = String.format(stringRes.getString(R.string.append_service_notice), tmpNoticesList.get(0).getSbj());
            viewHolder.service_notice.setText(msg);

            viewHolder.service_notice.setOnClickListener(view -> {
                if (tmpNoticesList.size() > 1) {
                    Intent intent = new Intent(context, ScheduleNoticesActivity.class);
                    Notice notice = new Notice();
                    notice.setNoticeList(tmpNoticesList);
                    intent.putExtra("notice", notice);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ScheduleNoticeActivity.class);
                    intent.putExtra("notice", tmpNoticesList.get(0));
                    context.startActivity(intent);
                }
            });
        } else {
            viewHolder.service_notice.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through OK. The prediction and pos are
     * read only when navigateToVehicleTracking is true, so callers without navigation pass null
     * and 0.
     */
    private void okDialogue(String title, String messgae, boolean navigateToVehicleTracking, Prediction prediction, int pos) {
        new AlertDialog.Builder(context).setTitle(title)
                .setMessage(messgae)
                .setPositiveButton(stringRes.getString(R.string.ok_cap), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    if (navigateToVehicleTracking) {
                        Intent intent = new Intent(context, VehicleTrackingActivity.class);
                        intent.putExtra("prediction", prediction);
                        intent.putExtra("pos", pos);
                        context.startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Replaces the contents in place and rebinds every row. If events is this adapter's own list
     * object, clear empties it first and nothing is added back.
     */
    public void refreshEvents(List<Prediction> events) {
        this.list.clear();
        this.list.addAll(events);
        notifyDataSetChanged();
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Copies the items out and puts them back unchanged, then hands the shared list to
     * SortPredictionsList. The notify afterwards redraws whatever order the list has at that
     * point.
     */
    public void sortPredictionsList() {
        SessionManager sessionManager = new SessionManager(context);

        List<Prediction> dataArray = new ArrayList<>();
        dataArray.addAll(list);
        list.clear();
        list.addAll(dataArray);
        SortPredictionsList sortPredictionsList = new SortPredictionsList(context, list);
        sortPredictionsList.sortPredictionList();
        notifyDataSetChanged();
    }

    /**
     * Returns true only when every permission is granted, so an empty array returns true. If any
     * is missing, it shows the prompt and returns false, and the caller must retry after the user
     * answers.
     */
    public boolean checkPermission(Context context, String[] permissions, int permissionRequestCode) {

        boolean hasPermission = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        if (hasPermission) {
            return true;
        } else {
            showAlertMsg(permissions, permissionRequestCode);
            return false;
        }
    }
    /**
     * Yes asks the system for the permissions, and the result goes to the host activity under
     * permissionRequestCode. This uses the platform dialog, not the appcompat one used in
     * okDialogue.
     */
    private void showAlertMsg(String[] permissions, int permissionRequestCode) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.popup_fav_title));
        builder.setMessage(context.getResources().getString(R.string.popup_fav_message));
        builder.setNegativeButton(context.getString(R.string.no), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {
            try {
                ActivityCompat.requestPermissions((Activity) context, permissions, permissionRequestCode);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            dialog.dismiss();

        });
        android.app.AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }
    /**
     * Holds the views of one row_favourites row; the adapter's bind methods fill them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parent_container, horizontal_container;
        TextView options, route_no_txt, title_txt, distance_txt, description_txt, service_notice, bus_schedule_btn;
        ImageView fav_img, busScheduleImg, busPassupImg;
        LinearLayout item_parent;
        TextView description_txt_two;
        ObservableHorizontalScrollView horizontalScrollView;
        RelativeLayout top_route_and_direction_view;

        public ViewHolder(View itemView) {
            super(itemView);
            // A holder marked not recyclable is kept out of the recycled pool, so one row's views
            // are not reused for another row.
            setIsRecyclable(false);

            parent_container = itemView.findViewById(R.id.parent_container);
            route_no_txt = itemView.findViewById(R.id.route_no_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            options = itemView.findViewById(R.id.options);
            description_txt = itemView.findViewById(R.id.description_txt);
            service_notice = itemView.findViewById(R.id.service_notice);
            fav_img = itemView.findViewById(R.id.fav_img);
            item_parent = itemView.findViewById(R.id.item_parent);
            bus_schedule_btn = itemView.findViewById(R.id.bus_schedule_btn);
            busScheduleImg = itemView.findViewById(R.id.bus_schedule_img);
            busPassupImg = itemView.findViewById(R.id.bus_passup_img);
            description_txt_two = itemView.findViewById(R.id.description_txt_two);
            top_route_and_direction_view = itemView.findViewById(R.id.top_route_and_direction_view);
            horizontal_container = itemView.findViewById(R.id.horizontal_container);
            horizontalScrollView = itemView.findViewById(R.id.horizontalScrollView);
            distance_txt = itemView.findViewById(R.id.distance_txt);

        }
        /**
         * Forwards the prediction and the chosen vehicle, and does nothing when no listener was
         * set.
         */
        public void bindOptions(final Prediction prediction, Vehicle vehicle, IOptionsListener optionsListener) {
            if (optionsListener != null)
                optionsListener.onPredictionMenu(prediction, vehicle);
        }

    }

}
