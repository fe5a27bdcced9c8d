/*
 * Builds and submits a pass-up report for the prediction passed in the "prediction" intent extra.
 * onCreate fills route, direction, stop, the current date and time, and contact fields. The
 * contact fields come from the latest report saved in the external "external_reports" file, or
 * from the saved session values when that file yields nothing. Submit checks first name, last name
 * and email in that order, saves them to the session, and calls submitPassupForm. A yes/no dialog
 * either asks for storage permissions or submits without saving the contact details to the
 * session.
 */
package com.cytario.actransit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytario.actransit.model.Prediction;
import com.cytario.actransit.utils.DateUtility;
import com.cytario.actransit.utils.SessionManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Passpup report form activity
 */
public class ActivityPassUpForm extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;

    //views of the layout
    TextView editTextroute, editTextDestination, editTextLocation, editTextDate, editTextTime;
    private EditText editTextFname, editTextLname, editTextEmail, editTextMobileNo;
    private ImageView backButton;
    private Button buttonSubumit;
    private CardView progressBar;
    private Switch switchContactMe;
    private TabLayout listMapTabLayout;
    private LinearLayout ac_tab_container, refresh_container;
    private TextView actionTitle;
    /**
     * Earlier reports read back from external storage; the last entry supplies the default contact
     * details.
     */
    ArrayList<Report> reports;

    //prediction model
    Prediction passPrediction = new Prediction();

    /**
     * The request code passed with the storage permission request and the permission check.
     */
    public int REQUEST_CODE = 900;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup runs inside one try, so any exception is printed and the screen stays
        // with whatever views had been bound up to that point.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_passup_form);
            //get prediction data from intent
            passPrediction = (Prediction) getIntent().getSerializableExtra("prediction");

            //show status bar with a custom color
            Window window = getWindow();
            // These three steps replace the translucent status bar with one drawn in
            // colorPrimaryDark.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(ActivityPassUpForm.this, R.color.colorPrimaryDark));

            //set text for action title text view
            actionTitle = findViewById(R.id.title_txt);
            actionTitle.setText(getResources().getString(R.string.report_passup));

            // The toolbar's refresh control is not used on a form, so it is hidden, though it
            // still has the click listener.
            refresh_container = findViewById(R.id.refresh_container);
            refresh_container.setVisibility(View.GONE);
            refresh_container.setOnClickListener(this);

            //set view for Toolbar
            toolbar = findViewById(R.id.toolbar);

            backButton = findViewById(R.id.back_btn);
            backButton.setOnClickListener(this);
            backButton.setVisibility(View.VISIBLE);

            //tab layout
            listMapTabLayout = findViewById(R.id.list_map_tab_btn);
            //tab layout container
            ac_tab_container = findViewById(R.id.ac_tab_container);
            listMapTabLayout.setVisibility(View.GONE);
            ac_tab_container.setVisibility(View.GONE);

            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }

            //set switch for contact
            switchContactMe = findViewById(R.id.contact_me);

            //update the accessibility description when the switch is toggled
            switchContactMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Screen readers get a spoken description that matches the switch's current on
                    // or off state.
                    if (isChecked) {
                        switchContactMe.setContentDescription(getResources().getString(R.string.voice_contact_on));
                    } else {
                        switchContactMe.setContentDescription(getResources().getString(R.string.voice_contact_off));
                    }
                }
            });

            //circular progress bar
            progressBar = findViewById(R.id.progress_circular);

            //text view for date and time
            editTextDate = findViewById(R.id.edittext_date);
            editTextTime = findViewById(R.id.edittext_time);

            //edittext for route number,destination and boarding
            editTextroute = findViewById(R.id.editext_route_line);
            editTextDestination = findViewById(R.id.editext_direction);
            editTextLocation = findViewById(R.id.editext_boarding_loc);

            buttonSubumit = findViewById(R.id.submit);
            buttonSubumit.setOnClickListener(this);

            editTextEmail = findViewById(R.id.edittext_email);

            editTextFname = findViewById(R.id.edittext_fname);
            editTextLname = findViewById(R.id.edittext_lname);

            //bind data in the form fields
            editTextroute.setText(passPrediction.getRoute());
            editTextDestination.setText(passPrediction.getRouteDirection());

            // For a stop named "Main St" with ID 1234, this gives "Main St (1234)"; without a
            // name, it gives "(1234)".
            if (passPrediction.getStopName() != null) {
                editTextLocation.setText(String.format("%s (%s)", passPrediction.getStopName(),passPrediction.getStopID()));
            }else{
                editTextLocation.setText((String.format("(%s)", passPrediction.getStopID())));
            }


            // Element 0 is the date in month-day-year form with dashes, and element 1 is the time
            // in the report time format.
            String[] dateAndTime = DateUtility.getCurrentDateAndTimeWithFormat("MM-dd-yyyy", AppConstant.REPORT_TIME_FORMAT);

            editTextDate.setText(dateAndTime[0]);
            editTextTime.setText(dateAndTime[1]);
            // Common.deSerialize is given the "external_reports" path and its result is cast to a
            // report list.
            reports = (ArrayList<Report>) Common.deSerialize(Common.getExternalDirectoryWithAppName("external_reports"));

            // With no stored list, an empty one is created and the fields are prefilled from the
            // session's saved first name, last name and email.
            if (reports == null) {
                reports = new ArrayList<Report>();
                String FName = sessionManager.getStringValue(AppConstant.KEY_FIRST_NAME);
                String LName = sessionManager.getStringValue(AppConstant.KEY_LAST_NAME);
                String email = sessionManager.getStringValue(AppConstant.KEY_EMAIL);
                editTextFname.setText(FName);
                editTextLname.setText(LName);
                editTextEmail.setText(email);
            }
            // A non-empty stored list overrides the session values with those from the most
            // recently added report.
            if (reports.size() > 0) {
                //get latest report to bind value on the form field
                Report report = reports.get(reports.size() - 1);
                editTextFname.setText(report.getFirstName());
                editTextLname.setText(report.getLastName());
                if (editTextMobileNo != null) {
                    editTextMobileNo.setText(report.getMobile());
                }
                editTextEmail.setText(report.getEmail());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * onClick define for all on click event for views
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {

        // Only the back button and submit are handled; any other clicked view falls through with
        // no effect.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.submit:
                // Checks run in order: first name, then last name, then email. The first empty one
                // gets an inline error and an alert, and the method returns without submitting.
                if (editTextFname.getText().toString().equals("")) {
                    editTextFname.setError(getString(R.string.first_name_error));
                    Common.openAlert(this, getString(R.string.mandatory_field_missing), false);
                    return;
                } else if (editTextLname.getText().toString().equals("")) {
                    editTextLname.setError(getString(R.string.last_name_error));
                    Common.openAlert(this, getString(R.string.mandatory_field_missing), false);
                    return;
                } else if (editTextEmail.getText().toString().equals("")) {
                    editTextEmail.setError(getString(R.string.email_error));
                    Common.openAlert(this, getString(R.string.mandatory_field_missing), false);
                    return;
                } else {
                    // The user detail array is ordered first name, last name, email.
                    String userDetail[] = {editTextFname.getText().toString(),
                            editTextLname.getText().toString(),
                            editTextEmail.getText().toString()};
                    // The entered contact details are saved to the session, so a later form with
                    // no stored reports can prefill them.
                    SessionManager sessionManager = new SessionManager(this);
                    sessionManager.setStringValue(AppConstant.KEY_FIRST_NAME, editTextFname.getText().toString());
                    sessionManager.setStringValue(AppConstant.KEY_LAST_NAME, editTextLname.getText().toString());
                    sessionManager.setStringValue(AppConstant.KEY_EMAIL, editTextEmail.getText().toString());
                    // No dialog is passed here, and the final argument is true, which is the
                    // opposite of the dialog "No" path.
                    submitPassupForm(null,passPrediction,progressBar,passPrediction.getVehicleID(),userDetail,true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Call when press Button after showing dialoge for the permission check
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                // "Yes" requests read and write external storage together, under REQUEST_CODE.
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(ActivityPassUpForm.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // "No" applies the same three checks in the same order as the submit button.
                    if (editTextFname.getText().toString().equals("")) {
                        editTextFname.setError(getString(R.string.first_name_error));
                        Common.openAlert(ActivityPassUpForm.this, getString(R.string.mandatory_field_missing), false);
                        return;
                    } else if (editTextLname.getText().toString().equals("")) {
                        editTextLname.setError(getString(R.string.last_name_error));
                        Common.openAlert(ActivityPassUpForm.this, getString(R.string.mandatory_field_missing), false);
                        return;
                    } else if (editTextEmail.getText().toString().equals("")) {
                        editTextEmail.setError(getString(R.string.email_error));
                        Common.openAlert(ActivityPassUpForm.this, getString(R.string.mandatory_field_missing), false);
                        return;
                    }
                    String userDetail[] = {editTextFname.getText().toString(),
                            editTextLname.getText().toString(),
                            editTextEmail.getText().toString()};

                    // Unlike the submit button, this path passes the dialog and false, and does
                    // not write the names or email to the session.
                    submitPassupForm((AlertDialog) dialog,passPrediction,progressBar,passPrediction.getVehicleID(),userDetail,false);

                    break;
            }
        }
    };



    /**
     * Show dialoge for permission check
     * @param activity Activity
     */
    public void showDialogeForPermissionCheck(Activity activity){

        // Both buttons share dialogClickListener, which tells them apart by the which value.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.title_pass_up_form_form));
        builder.setMessage(getResources().getString(R.string.permission_message_pasup));
        builder.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
    }

    /**
     * check for the permission for the READ / WRIT EXTERNAL STORAGE FOR THE ACCESS
     *
     * @return boolean - TRUE IF PERMITTED ELSE FALSE
     */
    public boolean checkPermissions(){
        //check for the permission
        return Common.checkPermissionOnly(this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE);
    }

    /**
     * These prediction callbacks are overridden with empty bodies, so this form takes no action on
     * prediction results or vehicle status.
     */
    @Override
    public void onValidPredictionReceived(Prediction prediction) {

    }

    @Override
    public void onAllCallsFinished(Prediction prediction) {

    }

    @Override
    public void onErrorPredictionReceived(Prediction prediction) {

    }
    @Override
    public void onVehicleStatusFinished() {}

    @Override
    protected int getLayout() {
        // Returns the same layout that onCreate sets with setContentView.
        return R.layout.activity_passup_form;
    }
}
