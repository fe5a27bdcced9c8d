/*
 * Binds Prediction objects to RecyclerView rows that show route, direction and stop, one small
 * time view per vehicle, and a heart icon. The heart toggles the prediction's favorite flag and
 * reports each change to an optional IFavoriteListener. A vehicle view depends on its dyn code:
 * "0" shows whole minutes from getPrdctdn, while "1", "3" and "4" show Cancelled, Shifted or
 * Expressed in their own colours. Tapping a vehicle view starts VehicleTrackingActivity with the
 * whole prediction. The private helpers that take a PredictionAdapter.ViewHolder build the same
 * kinds of views with other styling, an "Arriving" label and alert dialogs.
 */
package com.cytario.actransit.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytario.actransit.HomeActivity;
import com.cytario.actransit.R;
import com.cytario.actransit.ScheduleNoticeActivity;
import com.cytario.actransit.VehicleTrackingActivity;
import com.cytario.actransit.listeners.IFavoriteListener;
import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.model.Vehicle;
import com.cytario.actransit.utils.DateDiff;
import com.cytario.actransit.utils.DateUtility;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class FavouriteAdapter extends RecyclerView.Adapter<FavouriteAdapter.ViewHolder> {
  private Context context;
  private List<Prediction> list;
  /**
   * Created in the constructor from the context's system service, and recreated in the bind loop
   * if it is null.
   */
  LayoutInflater inflater;
  /**
   * cell and txtView hold only the vehicle view built most recently; each loop pass overwrites
   * them.
   */
  private View cell;

  /**
   * May stay null, and every call site checks it before use.
   */
  private IFavoriteListener iFavoriteListener;

  public void setiFavoriteListener(IFavoriteListener iFavoriteListener) {
    this.iFavoriteListener = iFavoriteListener;
  }

  public FavouriteAdapter(Context context, List<Prediction> list) {
    this.context = context;
    this.list = list;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    LinearLayout parent_container;
    TextView route_no_txt, title_txt, description_txt, service_notice;
    ImageView fav_img;
    LinearLayout item_parent;

    public ViewHolder(View view) {
      super(view);
      parent_container = view.findViewById(R.id.parent_container);
      route_no_txt = view.findViewById(R.id.route_no_txt);
      title_txt = view.findViewById(R.id.title_txt);
      description_txt = view.findViewById(R.id.description_txt);
      service_notice = view.findViewById(R.id.service_notice);
      fav_img = view.findViewById(R.id.fav_img);
      item_parent = view.findViewById(R.id.item_parent);
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.row_favourites, parent, false);
    return new ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    Prediction prediction = list.get(position);

    // Even positions are white and odd ones use colorPrimaryDark, so the rows alternate.
    if(position%2 == 0){
      holder.item_parent.setBackgroundColor(Color.WHITE);
    }else{
      holder.item_parent.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    if(prediction.isFavorite()){
      holder.fav_img.setImageResource(R.drawable.ic_favourite_fill);
    }else{
      holder.fav_img.setImageResource(R.drawable.ic_favourite);
    }

    holder.route_no_txt.setText(prediction.getRoute());
    holder.title_txt.setText(prediction.getRouteDirection());

    // For example, stop name "Main St" and id 1234 give "Stop: Main St ( 1234)".
    String description = "Stop: " + prediction.getStopName() + " ( " + prediction.getStopID() + ")";
    holder.description_txt.setText(description);

    // Hidden on every bind here; in this class only setServiceNotice makes it visible.
    holder.service_notice.setVisibility(View.GONE);

    holder.parent_container.removeAllViews();
    // Vehicles- ArrivalTime
    prediction.getVehicles();
    // Clearing before the loop stops a recycled row from keeping the previous prediction's vehicle
    // views.
    holder.parent_container.removeAllViews();
    for (int i = 0; i < prediction.getVehicles().size(); i++) {
      Vehicle vObj = prediction.getVehicles().get(i);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // These margins are in pixels, not density-independent units.
      params.setMargins(15, 0, 15, 0);

      // inflater is used to build the time view which is added to parent_container
      if (inflater == null) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      // Inflated with no parent, so the margins below are set on the inner text view rather than
      // on cell itself.
      cell = inflater.inflate(R.layout.prediction_time_view, null);
      txtView = cell.findViewById(R.id.txt);
      // A dyn value other than "0", "1", "3" or "4" leaves the view with no text set here; a null
      // dyn throws, because a string switch cannot take null.
      switch (vObj.getDyn()) {
        case "0":
          Date cDate = DateUtility.convertStringFormatsToDate(DateDiff.getCurrentDate(), "yyyyMMdd HH:mm");
          Date pDate = DateUtility.convertStringFormatsToDate(vObj.getPredictionTime(), "yyyyMMdd HH:mm");
          DateUtility.getDateDifferenceInMinutes(cDate, pDate);

          // The text comes from the vehicle's getPrdctdn, truncated toward zero, e.g. "7.9" gives
          // "7 min". A non-numeric value throws NumberFormatException.
          float value = Float.parseFloat(vObj.getPrdctdn());
          txtView.setText(String.valueOf((int) value) + " min");
          break;

        case "1":
          txtView.setBackgroundResource(R.drawable.button_border_cancelled);
          txtView.setTextColor(Color.RED);
          txtView.setText("Cancelled");

          break;

        case "3":
          txtView.setBackgroundResource(R.drawable.button_border_shifted);
          txtView.setTextColor(Color.parseColor("#ea6120"));
          txtView.setText("Shifted");
          break;

        case "4":
          txtView.setBackgroundResource(R.drawable.button_border_expressed);
          txtView.setTextColor(Color.parseColor("#4169E1"));
          txtView.setText("Expressed");
          break;

      }

      txtView.setLayoutParams(params);
      // The listener is attached for every dyn code, including cancelled vehicles; putExtra
      // accepts prediction, so Prediction is Serializable or Parcelable.
      txtView.setOnClickListener(v -> {
        Intent intent = new Intent(context, VehicleTrackingActivity.class);
        intent.putExtra("prediction", prediction);
        context.startActivity(intent);
      });

      holder.parent_container.addView(cell);
    }

    // Flips the flag and the icon, then reports the new value; the row is not rebound and no other
    // row changes.
    holder.fav_img.setOnClickListener(view -> {
      if(prediction.isFavorite()){
        holder.fav_img.setImageResource(R.drawable.ic_favourite);
        prediction.setFavorite(false);
        if(iFavoriteListener != null){
          iFavoriteListener.onPredictionFavorite(prediction, prediction.isFavorite());
        }
      }else{
        holder.fav_img.setImageResource(R.drawable.ic_favourite_fill);
        prediction.setFavorite(true);
        if(iFavoriteListener != null){
          iFavoriteListener.onPredictionFavorite(prediction, prediction.isFavorite());
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    // Same as list.size(); an empty list gives 0.
    return list.size() > 0 ? list.size() : 0;
  }

  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public int getItemViewType(int position) {
    return super.getItemViewType(position);
  }

  /**
   * Applies the same alternating background as onBindViewHolder to a PredictionAdapter row.
   */
  private void setBGcolor(int position, PredictionAdapter.ViewHolder holder){
    if(position%2 == 0){
      holder.item_parent.setBackgroundColor(Color.WHITE);
    }else{
      holder.item_parent.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }
  }

  /**
   * Favorite
   */
  private void setFavorite(boolean isFavorite, PredictionAdapter.ViewHolder holder){

    // Shows the filled or the outline heart to match isFavorite, without changing any Prediction.
    if(isFavorite){
      holder.fav_img.setImageResource(R.drawable.ic_favourite_fill);
    }else{
      holder.fav_img.setImageResource(R.drawable.ic_favourite);
    }
  }

  /**
   * Vehicles - To display status or predicted arrival time of all vehicles
   */

  private TextView txtView;
  /**
   * Adds one view per vehicle to parent_container and does not remove views that are already
   * there.
   */
  private void setVehicles(Prediction prediction, PredictionAdapter.ViewHolder holder){
    // Vehicles- ArrivalTime
    for (int i = 0; i < prediction.getVehicles().size(); i++) {
      Vehicle vObj = prediction.getVehicles().get(i);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(15, 0, 15, 0);

      // inflater is used to build the time view which is added to parent_container

      cell = inflater.inflate(R.layout.prediction_time_view, null);
      txtView = cell.findViewById(R.id.txt);
      // The first vehicle gets the filled green style and later ones a green border with green
      // text; cases "1", "3" and "4" below replace this style.
      if (i == 0) {
        txtView.setBackgroundResource(R.drawable.button_green_background);
      } else {
        txtView.setBackgroundResource(R.drawable.button_border);
        txtView.setTextColor(ContextCompat.getColor(context, R.color.green));
      }
      switch (vObj.getDyn()) {
        case "0":
          Date pDate = DateUtility.convertStringFormatsToDate(vObj.getPredictionTime(), "yyyyMMdd HH:mm");
          Date cDate = DateUtility.convertStringFormatsToDate(DateDiff.getCurrentDate(), "yyyyMMdd HH:mm");
          DateUtility.getDateDifferenceInMinutes(
              DateUtility.convertStringFormatsToDate(DateDiff.getCurrentDate(), "yyyyMMdd HH:mm"),
              DateUtility.convertStringFormatsToDate(vObj.getPredictionTime(), "yyyyMMdd HH:mm"));

          float value = Float.parseFloat(vObj.getPrdctdn());
          txtView.setText(String.valueOf((int) value) + " min");
          // Truncation toward zero turns any value below 1, for example "0.6", into "Arriving"
          // instead of "0 min".
          if ((int) value == 0) {
            txtView.setText("Arriving");
          }
          // i is copied into an effectively final local so the lambda can capture it; it is sent
          // as "pos", the vehicle's index within the prediction.
          int finalCounter = i;
          txtView.setOnClickListener(v -> {
            Intent intent = new Intent(context, VehicleTrackingActivity.class);
            intent.putExtra("prediction", prediction);
            intent.putExtra("pos", finalCounter);
            context.startActivity(intent);
          });
          break;

        case "1":
          txtView.setBackgroundResource(R.drawable.button_red_background);
          txtView.setTextColor(Color.WHITE);
          txtView.setText("Cancelled");

          // Each cancelled or shifted vehicle opens its own alert dialog during binding, with an
          // empty title and message and nothing done on OK.
          okDialogue("", "", false, null, 0);
          break;

        case "3":
          txtView.setBackgroundResource(R.drawable.button_orange_background);
          txtView.setTextColor(Color.WHITE);
          txtView.setText("Shifted");
          okDialogue("", "", false, null, 0);

          break;

        case "4":
          txtView.setBackgroundResource(R.drawable.button_blue_background);
          txtView.setTextColor(Color.WHITE);
          txtView.setText("Expressed");
          // For an expressed vehicle, pressing OK opens VehicleTrackingActivity at this vehicle's
          // index.
          okDialogue("", "", true, prediction, i);

          break;

      }

      txtView.setLayoutParams(params);
      holder.parent_container.addView(cell);
    }
  }

  /**
   * Set first notice in service notice text view
   */
  private void setServiceNotice(Prediction prediction, PredictionAdapter.ViewHolder holder){

    /**
     * if notices are present, then it will display service notice text view and
     * set click listener to open ScheduleNoticeActivity
     */

    if(prediction.getNotices() != null) {
      // Only the first notice's subject is shown and passed on; a non-null empty list leaves the
      // view's visibility as it was.
      if (prediction.getNotices().size() > 0) {
        holder.service_notice.setVisibility(View.VISIBLE);
        holder.service_notice.setText("Service Notice : " + prediction.getNotices().get(0).getSbj());

        holder.service_notice.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(context, ScheduleNoticeActivity.class);
            // The cast selects the Serializable overload of putExtra and throws if the notice's
            // type is not Serializable.
            intent.putExtra("notice", (Serializable) prediction.getNotices().get(0));
            context.startActivity(intent);
          }
        });
      }
    }else{
      holder.service_notice.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the dialog on HomeActivity.getInstance() instead of the adapter's context, so that
   * instance must be available; setCancelable(false) means only OK closes it.
   */
  private void okDialogue(String title, String msg, boolean isTracking, Prediction pObj, int pos) {
    new AlertDialog.Builder(HomeActivity.getInstance())
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            // OK starts tracking only when isTracking is true; otherwise pObj and pos are ignored.
            if (isTracking) {
              Intent intent = new Intent(context, VehicleTrackingActivity.class);
              intent.putExtra("prediction", pObj);
              intent.putExtra("pos", pos);
              context.startActivity(intent);
            }
          }
        })
        .setCancelable(false)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
  }
}
