/*
 * Collects an incident report from a form and posts it as JSON to a remote incident endpoint. The
 * form starts either blank, optionally with an address, or filled from an existing report. One of
 * the two factory methods stores an address or a report in the arguments, and onCreate reads them
 * back. onCreateView binds the views and fills contact fields from the host activity's session,
 * and onActivityCreated wires the date and time pickers, image deletion and the submit handler.
 * Submitting validates the form and calls sendRequest, which builds the payload from the shared
 * field, image and address state; on a successful reply it builds a Report and hands it to the
 * host activity to add or update.
 */
package com.cytario.actransit;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cytario.actransit.model.ReportHeader;
import com.cytario.actransit.utils.DateUtility;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import io.blackbox_vision.datetimepickeredittext.view.DatePickerEditText;
import io.blackbox_vision.datetimepickeredittext.view.TimePickerEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Fragment is use to show report incident fragment screen.
 * Use one of the newInstance factory methods to
 * create an instance of this fragment.
 */
public class ReportIncidentFragment extends Fragment {

    /**
     * Key under which newInstance(Address) stores the address; the report factory uses the literal
     * "report" key instead, and onCreate reads both.
     */
    private static final String ARG_ADDRESS = "address";

    /**
     * Filled in onCreateView from a string array; showDialogeForPermissionCheck uses its second
     * entry as the dialog title, so that array needs at least two entries.
     */
    private String[] menuStrings;
    private DatePickerEditText date;
    private TimePickerEditText time;
    private ImageView camera;
    private ImageButton delete;
    private Button submit;
    private EditText firstName, lastName, mobile, email, vehicle, route, destination, comments, locationEdt, employeeBadge, employeeDescription;
    private ImageView locationImg;
    /**
     * FEEDBACK_REQUEST_CODE goes with the permission request in dialogClickListener;
     * REQUEST_CODE_FEEDBACK goes with the location picker started from locationImg.
     */
    public static int FEEDBACK_REQUEST_CODE = 21, REQUEST_CODE_FEEDBACK = 1002;
    /**
     * Set to a new Common.getRandom value each time onActivityCreated runs, and passed into the
     * Report built after a successful submit; the JSON payload itself sends feedbackId as 0.
     */
    private int feedbackId;
    //Address Model Object
    private Address address = null;
    //File for captured image for using it in request
    File captutreImageFile = null;
    //Bitmap Image of captured/selected image
    private Bitmap capturedImage;
    //Cardview to display Progress Circular Loader
    private CardView progressBar;
    /**
     * Non-null only when created through newInstance(Report). It puts the screen in edit mode:
     * fields are prefilled, the button reads update, the payload carries the report id and uses
     * the report's address, and success updates rather than adds.
     */
    private Report report;
    /**
     * Its checked state is sent as requestResponse in the payload.
     */
    private Switch contactMe;

    /**
     * Shows the captured or chosen image, and the camera drawable again after delete is pressed.
     */
    private ImageView imageContainer;

    /**
     * Handles both buttons of the dialog from showDialogeForPermissionCheck. Yes asks the activity
     * for storage and camera permissions; No submits without an image, after the same validation
     * that the submit button uses.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, FEEDBACK_REQUEST_CODE);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Validates comments, location and destination through Common; unlike the
                    // submit button, this path has no connectivity check or separate
                    // empty-destination check.
                    if (Common.getValidation(requireActivity(), comments.getText().toString(),
                            locationEdt.getText().toString(), destination.getText().toString()).validate())
                        sendRequest();
                    else
                        Common.openAlert(requireActivity(), getString(R.string.mandatory_field_missing), false);
                    break;
            }
        }
    };

    public ReportIncidentFragment() {
        // Required empty public constructor
    }

    /**
     * The address is serialized into the arguments bundle, which the framework keeps across
     * fragment recreation; onCreate reads it back.
     */
    public static ReportIncidentFragment newInstance(Address address) {
        ReportIncidentFragment fragment = new ReportIncidentFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ADDRESS, address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit-mode factory: the report is stored under "report", and onActivityCreated uses it to
     * prefill the form.
     */
    public static ReportIncidentFragment newInstance(Report report) {
        ReportIncidentFragment fragment = new ReportIncidentFragment();
        Bundle args = new Bundle();
        args.putSerializable("report", report);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys are read whichever factory was used; the absent key gives null, so only the
        // field matching the factory used is set.
        if (getArguments() != null) {
            address = (Address) getArguments().getSerializable(ARG_ADDRESS);
            report = (Report) getArguments().getSerializable("report");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Read here because showDialogeForPermissionCheck needs it and can only run after the view
        // exists.
        menuStrings = getResources().getStringArray(R.array.more_list);
        date = view.findViewById(R.id.date);
        time = view.findViewById(R.id.time);
        camera = view.findViewById(R.id.camera);
        delete = view.findViewById(R.id.delete);
        submit = view.findViewById(R.id.submit);
        firstName = view.findViewById(R.id.first_name);
        lastName = view.findViewById(R.id.last_name);
        mobile = view.findViewById(R.id.mobile);
        email = view.findViewById(R.id.email);
        vehicle = view.findViewById(R.id.vehicle);
        route = view.findViewById(R.id.route);
        destination = view.findViewById(R.id.destination);
        comments = view.findViewById(R.id.comment);
        locationImg = view.findViewById(R.id.location_img);
        locationEdt = view.findViewById(R.id.location_edt);
        employeeBadge = view.findViewById(R.id.employee_badge);
        employeeDescription = view.findViewById(R.id.employee_description);
        progressBar = view.findViewById(R.id.progress_circular);

        contactMe = view.findViewById(R.id.contact_me);
        // Keeps the switch's accessibility description in step with its checked state.
        contactMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // update the accessibility description to match the switch state
                if (isChecked) {
                    contactMe.setContentDescription(getResources().getString(R.string.voice_contact_on));
                } else {
                    contactMe.setContentDescription(getResources().getString(R.string.voice_contact_off));
                }
            }
        });

        imageContainer = view.findViewById(R.id.image_container);

        // The picker is started from the activity, not the fragment, so its result arrives at the
        // activity with REQUEST_CODE_FEEDBACK; updateLocation is the public entry that sets the
        // chosen address here.
        locationImg.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
            getActivity().startActivityForResult(intent, REQUEST_CODE_FEEDBACK);
        });

        // Prefills contact fields only when a first name is stored in the session. The cast
        // requires the host to be ActivityReportAndForms, or it throws ClassCastException. After a
        // successful submit, the same four fields are passed to the activity for saving.
        if (((ActivityReportAndForms) requireActivity()).sessionManager.containValue(AppConstant.KEY_FIRST_NAME)) {
            String firstnameStrVal = ((ActivityReportAndForms) requireActivity()).sessionManager.getStringValue(AppConstant.KEY_FIRST_NAME);
            String lastnameStrVal = ((ActivityReportAndForms) requireActivity()).sessionManager.getStringValue(AppConstant.KEY_LAST_NAME);
            String mobileNumStr = ((ActivityReportAndForms) requireActivity()).sessionManager.getStringValue(AppConstant.KEY_MOBILE);
            String emailStr = ((ActivityReportAndForms) requireActivity()).sessionManager.getStringValue(AppConstant.KEY_EMAIL);

            firstName.setText(firstnameStrVal);
            lastName.setText(lastnameStrVal);
            mobile.setText(mobileNumStr);
            email.setText(emailStr);
        }

        return view;
    }

    /**
     * Fills the form with sample data for testing.
     */
    private void setSampleData() {
        // Overwrites the contact, vehicle, route, destination, location and comment fields with
        // fixed values; date, time and employee fields keep their current text.
        firstName.setText("Name Test Demo");
        lastName.setText("Name Test Demo");
        email.setText("tester@test.example");
        mobile.setText("11111");
        vehicle.setText("44");
        route.setText("W");
        destination.setText("Destination test demo");
        locationEdt.setText("location test demo");
        comments.setText("test demo comments");
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new id is drawn each time the activity is created, so a recreated fragment gets a
        // different one.
        feedbackId = Common.getRandom();
        // The pickers need a fragment manager to show their dialogs.
        date.setManager(requireFragmentManager());
        time.setManager(requireFragmentManager());
        time.setIs24HourView(false);
        time.setTimeFormat(AppConstant.REPORT_TIME_FORMAT);
        date.setDateFormat("MM-dd-yyyy");

        // Defaults time and date to now, in the same formats given to the pickers; Locale.US keeps
        // digits and the AM/PM marker the same whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(AppConstant.REPORT_TIME_FORMAT, Locale.US);
        time.setText(sdf.format(Calendar.getInstance().getTime()));
        sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        date.setText(sdf.format(Calendar.getInstance().getTime()));
        camera.setOnClickListener(view -> {
            Common.openDialogForCamera(requireActivity(), ReportIncidentFragment.this);
        });

        // Clearing both the bitmap and the file makes sendRequest send an empty filename with size
        // 0, and the success handler attach no image file.
        delete.setOnClickListener(view -> {
            delete.setContentDescription(getResources().getString(R.string.voice_delete_image));
            imageContainer.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.camera));
            capturedImage = null;
            captutreImageFile = null;
        });

        // In edit mode the stored values overwrite the session prefill and the current date and
        // time. The location text is not filled here, although sendRequest later takes the address
        // from the report. getEmployee must be non-null.
        if (report != null) {
            firstName.setText(report.getFirstName());
            lastName.setText(report.getLastName());
            email.setText(report.getEmail());
            mobile.setText(report.getMobile());
            date.setText(report.getDate());
            time.setText(report.getTime());
            vehicle.setText(report.getVehicle());
            route.setText(report.getRoute_line());
            destination.setText(report.getDestination());
            comments.setText(report.getComments());
            employeeBadge.setText(report.getEmployee().getBadge());
            employeeDescription.setText(report.getEmployee().getDescription());
            submit.setText(getString(R.string.update));
        }

        // Checks run in order: connectivity, then Common validation, then non-empty destination,
        // and only then sendRequest.
        submit.setOnClickListener(view -> {
            // check internet connectivity first
            if (!BaseActivity.isInternetConnectionAvailable(getActivity())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                return;
            }

            if (Common.getValidation(requireActivity(), comments.getText().toString(),
                    locationEdt.getText().toString(), destination.getText().toString()).validate()) {
                // An empty destination sets an inline error and returns early, which also skips
                // the focus call below.
                if (destination.getText().toString().equals("")) {
                    destination.setError(getResources().getString(R.string.destination_required));
                    return;
                }
                sendRequest();
            } else
                Common.openAlert(requireActivity(), getString(R.string.mandatory_field_missing), false);

            // Runs after sending and after the missing-field alert, but not after the destination
            // error.
            firstName.requestFocus();

        });

    }

    /**
     * @param activity Context to represent Activity
     */
    public void showDialogeForPermissionCheck(Activity activity) {
        // Must be called only after onCreateView, since menuStrings is set there.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(menuStrings[1]);
        builder.setMessage(getResources().getString(R.string.permission_message));
        builder.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener).setNegativeButton(getResources().getString(R.string.no), dialogClickListener)
                .show();
    }

    /**
     * Builds the incident payload from the form and posts it to the server.
     */
    public void sendRequest() {

        // Empty fallback so the contact address fields below send empty strings instead of failing
        // on null; in edit mode the report's address replaces it.
        if (address == null)
            address = new Address("", "", "", "", "", "");

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy,hh:mm:ss a");
        String currentDateandTime = sdf.format(new Date());
        // Disables the screen while the request runs; Common.enableView in onFinish is the
        // matching call.
        Common.disableView(requireActivity());
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json");
        String image = "";
        // Encodes the image as full-quality JPEG; Base64.DEFAULT wraps its output with line breaks
        // every 76 characters.
        if (capturedImage != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Compress image as JPEG at full quality
            capturedImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
            image = encoded;
        }

        /** Initializing JSON that holds all the values of the request. */
        JSONObject obj = null;

        try {
            obj = new JSONObject();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            Date savedDate = new Date();
            JSONObject file = new JSONObject();

            // The data URI prefix is always sent; with no image the value is the prefix alone.
            file.put("base64Data", "data:image/jpeg;base64," + image);
            file.put("contentType", "image/jpeg");
            // getByteCount is the bitmap's in-memory size (width × height × bytes per pixel), not
            // the JPEG length; a 100×100 ARGB_8888 bitmap gives 40000.
            file.put("filesize", capturedImage != null ? capturedImage.getByteCount() : 0);

            if (capturedImage == null) {
                file.put("filename", "");
            } else {
                // The name is the local timestamp in the same pattern as AddDateTime, plus .jpg,
                // so one request shares a single instant.
                file.put("filename", dateFormat.format(savedDate) + ".jpg");
            }
            file.put("AddDateTime", dateFormat.format(savedDate));
            file.put("UpdDateTime", dateFormat.format(savedDate));

            obj.put("file", file);

            JSONObject jsonEmployee = new JSONObject();
            // getText returns an Editable; JSONObject stores it and writes its toString value when
            // the object is serialized.
            jsonEmployee.put("badge", employeeBadge.getText());
            jsonEmployee.put("description", employeeDescription.getText());

            obj.put("employee", jsonEmployee);

            // Built now so the success callback can put it into the saved Report.
            Employee employee = new Employee(this.employeeBadge.getText().toString(), this.employeeDescription.getText().toString());

            JSONObject incident = new JSONObject();

            incident.put("line", route.getText());
            incident.put("vehicle", vehicle.getText());
            incident.put("location", locationEdt.getText().toString());
            incident.put("destination", destination.getText());
            // Date and time text are joined with no separator and converted by DateUtility.
            incident.put("dateTime", DateUtility.getSelectedDateTimeInMMddyyyyhhmmssa(String.format("%s%s", date.getText().toString(), time.getText().toString())));

            obj.put("incident", incident);

            obj.put("comments", comments.getText());
            // A fresh UUID per request; onSuccess reads saltGuid back from the response into the
            // saved report.
            obj.put("saltGuid", Common.getUUID());

            obj.put("actionEnum", 0);
            obj.put("feedbackId", 0);
            obj.put("requestResponse", contactMe.isChecked());

            JSONObject contact = new JSONObject();
            contact.put("workPhone", "");
            contact.put("mobilePhone", mobile.getText());
            contact.put("emailAddress", email.getText());
            contact.put("firstName", firstName.getText());
            contact.put("lastName", lastName.getText());
            contact.put("homePhone", "");

            // Edit mode adds the report id and source fields and switches to the report's address,
            // which must be non-null for the contact lines below.
            if (report != null) {
                obj.put("ticketId", report.getId());
                obj.put("report", report.getId());
                obj.put("sourceVia", "App");
                obj.put("preferredResponseVia", "App");
                address = report.getAddress();
            }

            contact.put("state", address.getState());
            contact.put("zipCode", address.getPostalCode());
            contact.put("Address", address.getName());
            contact.put("city", address.getCity());
            obj.put("contact", contact);

            // This constructor throws UnsupportedEncodingException, caught at the end.
            StringEntity entity = new StringEntity(obj.toString());
            Log.e("#payload-feedback", obj.toString());
            // Shown here and hidden by onSuccess and by each onFailure overload.
            progressBar.setVisibility(View.VISIBLE);
            // The fragment may be detached before the reply, so the callbacks use this activity
            // and show an alert only while the fragment is still attached.
            final ActivityReportAndForms activity = (ActivityReportAndForms) requireActivity();

            /** Calling Post Method for making api call for report incident. */
            client.post(activity, "https://api.actransit.org/cusrel.api/api/Incident", entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    progressBar.setVisibility(View.GONE);

                    Log.d("ResponseIncident", response.toString());
                    try {
                        // getString throws JSONException on any missing key, which skips building
                        // and saving the report; the sent alert below is still shown.
                        String ticketId = response.getString("ticketId");
                        String resolutionText = response.getString("resolutionText");
                        String status = response.getString("status");
                        ReportHeader header = new ReportHeader();
                        header.setHeader(activity.getResources().getStringArray(R.array.type_list)[0]);

                        // The server's time is converted into the pattern MM-dd-yyyy,hh:mm:ss a so
                        // it can be split on the comma below.
                        String dateTime = response.optJSONObject("incident").optString("dateTime");

                        // A Z suffix marks UTC, so utcTolocal is used; otherwise tolocal converts
                        // the value.
                        if (dateTime.contains("z") || dateTime.contains("Z")) {
                            dateTime = DateUtility.utcTolocal("yyyy-MM-dd'T'HH:mm:ssZ", "MM-dd-yyyy,hh:mm:ss a", dateTime);
                        } else
                            dateTime = DateUtility.tolocal("yyyy-MM-dd'T'HH:mm:ss", "MM-dd-yyyy,hh:mm:ss a", dateTime);

                        // dateTime.split(",")[0] gives the MM-dd-yyyy part and [1] the hh:mm:ss a
                        // part, for the report's date and time.
                        Report reportIncident = new Report(ticketId, firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(),
                                mobile.getText().toString(), dateTime.split(",")[0], dateTime.split(",")[1], vehicle.getText().toString(), route.getText().toString(),
                                locationEdt.getText().toString(), resolutionText, null, employee, activity.getResources().getStringArray(R.array.type_list)[0],
                                status, destination.getText().toString(), comments.getText().toString(),
                                address, feedbackId);

                        reportIncident.setGuid(response.getString("saltGuid"));
                        reportIncident.setTimeStamp(Common.getCurrentDateTime());
                        reportIncident.setSortGroup(2);

                        // These saved values feed the session prefill in onCreateView the next
                        // time the form opens.
                        activity.saveFormCommonFieldsInShareprefs(firstName.getText().toString(),
                                lastName.getText().toString(), mobile.getText().toString(), email.getText().toString(), activity.getResources().getStringArray(R.array.type_list)[0]);

                        if (captutreImageFile != null)
                            reportIncident.setImageFile(captutreImageFile);

                        // Edit mode replaces the stored report; otherwise a new one is added.
                        if (report != null)
                            activity.updateMyReport(reportIncident);
                        else
                            activity.addMyReport(reportIncident);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The alert needs an attached fragment, so it is skipped after detachment.
                    if (isAdded())
                        Common.openAlert(requireActivity(), getString(R.string.report_incident_sent), true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The three onFailure overloads cover JSON object, plain text and JSON array
                    // error bodies; each hides the loader and alerts only while attached.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressBar.setVisibility(View.GONE);
                    if (isAdded())
                        Common.openAlert(requireActivity(), getString(R.string.error), false);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progressBar.setVisibility(View.GONE);
                    if (isAdded())
                        Common.openAlert(requireActivity(), getString(R.string.error), false);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progressBar.setVisibility(View.GONE);
                    if (isAdded())
                        Common.openAlert(requireActivity(), getString(R.string.error), false);
                }

                @Override
                public void onFinish() {
                    // Runs after success or any failure, so the screen is always enabled again
                    // once a request completes.
                    super.onFinish();
                    // Completed the request (either success or failure)
                    Common.enableView(activity);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // showImage gets the previous bitmap and returns the updated one; showImageFile runs
            // second because it receives that new bitmap.
            capturedImage = Common.showImage(requestCode, imageContainer, data, capturedImage, requireContext());
            captutreImageFile = Common.showImageFile(requestCode, imageContainer, data, capturedImage, requireContext());
        }

        // Same empty-address fallback as sendRequest, applied on any result.
        if (address == null)
            address = new Address("", "", "", "", "", "");

    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard on both stop and pause, so it closes whenever the screen leaves the
        // foreground.
        Common.hideKeyboard(requireActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Common.hideKeyboard(requireActivity());
    }

    /**
     * @param address Address object contains multiple parameter of address.
     *                This method is use to update fragment values from maps.
     */
    public void updateLocation(Address address) {
        // A null address is ignored, keeping the previous address and location text.
        if (address != null) {
            locationEdt.setText(address.getAbsoluteAddress());
            this.address = address;
        }
    }

    public void getAddressFromLatLng(LatLng latlng, JsonHttpResponseHandler handler) {
        // Creating URL
        String replacedString = Constants.geoCodingForAddressAPI.replace("LATLNG", Double.toString(latlng.latitude) + ", " + Double.toString(latlng.longitude));
        // The map key fills the API_KEY placeholder; the caller's handler receives the GET reply.
        String url = replacedString.replace("API_KEY", AppConstant.getMapKey());

        // Creating AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();

        // Http Get Request
        client.get(url, handler);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, so the toast shows when the first permission in
        // the request is granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireActivity(), getResources().getString(R.string.storage_permission_granted), Toast.LENGTH_LONG).show();
        }
    }
}
