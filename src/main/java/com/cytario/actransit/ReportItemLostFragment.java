/*
 * Shows a form for reporting a lost item on a transit trip, checks the required fields, posts the
 * report as JSON and saves the server's answer as a local Report in the host activity. Arguments
 * decide the mode: an Address gives a new report with a known place, and a Report gives an edit
 * that is prefilled and resubmitted under the same ticket id. onCreate reads the arguments,
 * onCreateView binds the views and fills contact details saved earlier, and onActivityCreated sets
 * the date and time defaults, builds the category and type spinners and attaches the listeners.
 * The photo fields, address and report are shared state that sendRequest reads when the user
 * submits.
 */
package com.cytario.actransit;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cytario.actransit.utils.DateUtility;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be ActivityReportAndForms, because several methods cast requireActivity() to it
 * and call its session and report-saving members.
 */
public class ReportItemLostFragment extends Fragment {
    private Switch contactMe;
    private DatePickerEditText editTextDate;
    private TimePickerEditText time;
    private ImageButton camera;
    private ImageButton delete;
    private Button submit;
    /**
     * Set by onActivityResult through Common.showImage and cleared by the delete button; when it
     * is non-null, sendRequest sends it as a base64 JPEG.
     */
    private Bitmap capturedImage;
    private EditText firstName;
    private EditText lastName;
    private EditText description;
    private EditText mobile;
    private EditText email;
    private EditText vehicle;
    private EditText route;
    private EditText locationEdt;
    private EditText destination;
    private EditText comments;
    private ImageView locationImg;
    ArrayAdapter<String> typeAdapter;
    Spinner location;
    Spinner category;
    Spinner type;
    private CardView progressBar;
    /**
     * The contact fields of the payload are read from this address; updateLocation replaces it,
     * and in edit mode sendRequest replaces it with the report's own address.
     */
    private Address address = null;
    /**
     * When non-null the form edits an existing report: fields are prefilled, its id goes out as
     * ticketId, the edited type is reselected, and success calls updateMyReport instead of
     * addMyReport.
     */
    private Report report;
    private ImageView imageContainer;   //declaring as a global variable for the sake of image from camera/gallery
    /**
     * A new random value from Common.getRandom in onActivityCreated; it is stored on the Report
     * built after a successful send.
     */
    private int feedbackId;
    /**
     * Only the first entry is used, as the title of the permission dialog.
     */
    private String[] menuStrings;
    /**
     * SelectLocationActivity is started from the host activity with this code, so its result goes
     * to the activity's onActivityResult and not to this fragment's.
     */
    public static int REQUEST_CODE_LOSTANDFOUND = 1001;
    /**
     * The file Common.showImageFile returns for the chosen picture; after a successful send it is
     * attached to the saved Report.
     */
    File captutreImageFile = null;

    ArrayList<Report> reports = new ArrayList<>();

    /**
     * Request code for the storage and camera permission request made by the Yes button of the
     * permission dialog.
     */
    public static int LOST_REQUEST_CODE = 22;

    /**
     * Holds a category key with an integer sort rank, with plain getters and setters.
     */
    public class CategorySort {
        public CategorySort(String key, int sort) {
            this.key = key;
            this.sort = sort;
        }

        String key;
        int sort;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }
    }

    // To deal with dialog for permission request, CAMERA etc
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Yes asks for storage and camera access through ActivityCompat on the activity, so
            // the result goes to the activity's callback. No skips the permissions and runs the
            // same check and send as the submit button, but without its internet check.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            LOST_REQUEST_CODE);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    // Only location, destination and description are checked; the contact and
                    // vehicle fields may be empty.
                    if (Common.getValidationLostnFound(requireActivity(), locationEdt.getText().toString(), destination.getText().toString(),description.getText().toString()).validate()) {
                        sendRequest();
                    }else{
                        Common.openAlert(requireActivity(), getString(R.string.mandatory_field_missing),false);
                    }
                    break;
            }
        }
    };

    /**
     * Overwrites the contact, trip and description fields with fixed demo values; it does not
     * touch the spinners, date or photo.
     */
    private void setSampleData() {
        firstName.setText("Name Test Demo");
        lastName.setText("Name Test Demo");
        email.setText("testdemo@demo.example");
        mobile.setText("000000000");
        vehicle.setText("51");
        route.setText("rt");
        destination.setText("Destination test demo");
        locationEdt.setText("location test demo");
        description.setText("description test demo");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//here optional passing data as ADDRESS or REPORT type
        // Loaded here so that showDialogeForPermissionCheck can use the dialog title later without
        // resolving resources again.
        menuStrings = getResources().getStringArray(R.array.more_list);

        // Each newInstance overload sets only one key, so with arguments one of address and report
        // is null. getSerializable returns null for the missing key, and sendRequest replaces a
        // null address with an empty one.
        if (getArguments() != null) {
            address = (Address) getArguments().getSerializable("address");
            report = (Report) getArguments().getSerializable("report");
        } else {
            address = new Address("", "", "", "", "", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lost_and_found, container, false);
        // The cast throws ClassCastException if the fragment is added to any other activity.
        ActivityReportAndForms activity = (ActivityReportAndForms) requireActivity();
        //Assigning all the SUBVIEWS of the layout to respective objects
        editTextDate = view.findViewById(R.id.date);
        time = view.findViewById(R.id.time);
        camera = view.findViewById(R.id.camera);
        category = view.findViewById(R.id.category);
        type = view.findViewById(R.id.type);
        delete = view.findViewById(R.id.delete);
        submit = view.findViewById(R.id.submit);
        firstName = view.findViewById(R.id.first_name);
        lastName = view.findViewById(R.id.last_name);
        mobile = view.findViewById(R.id.mobile);
        email = view.findViewById(R.id.email);
        vehicle = view.findViewById(R.id.vehicle);
        route = view.findViewById(R.id.route);
        destination = view.findViewById(R.id.destination);
        locationImg = view.findViewById(R.id.location_img);
        locationEdt = view.findViewById(R.id.location_edt);
        comments = view.findViewById(R.id.comment);
        description = view.findViewById(R.id.description);
        contactMe = view.findViewById(R.id.contact_me);
        // Only the accessibility description changes here; the checked state itself is read in
        // sendRequest as requestResponse.
        contactMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    contactMe.setContentDescription(getResources().getString(R.string.voice_contact_on));
                } else {
                    contactMe.setContentDescription(getResources().getString(R.string.voice_contact_off));
                }
            }
        });
        progressBar = view.findViewById(R.id.progress_circular);

        //ImageContainer to set the require IMAGE from or camera
        imageContainer = view.findViewById(R.id.image_container);


        //Set click listener for Location img that redirect to SelectLocationActivity
        locationImg.setOnClickListener(l -> {
            Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
            // The activity, not this fragment, starts the picker. The chosen place reaches the
            // form through updateLocation, which takes the Address and fills the location field.
            getActivity().startActivityForResult(intent, REQUEST_CODE_LOSTANDFOUND);
        });
        // Fill the details automatically if the user has already saved them
        if (((ActivityReportAndForms) requireActivity()).sessionManager.containValue(AppConstant.KEY_FIRST_NAME)) {
            String firstNametxt = ((ActivityReportAndForms) requireActivity()).sessionManager.getStringValue(AppConstant.KEY_FIRST_NAME);
            String lastNametxt = ((ActivityReportAndForms) requireActivity()).sessionManager.getStringValue(AppConstant.KEY_LAST_NAME);
            String mobiletxt = ((ActivityReportAndForms) requireActivity()).sessionManager.getStringValue(AppConstant.KEY_MOBILE);
            String emailtxt = ((ActivityReportAndForms) requireActivity()).sessionManager.getStringValue(AppConstant.KEY_EMAIL);

            firstName.setText(firstNametxt);
            lastName.setText(lastNametxt);
            mobile.setText(mobiletxt);
            email.setText(emailtxt);
        }
        return view;
    }

    // method for creating ADDRESS object
    public static ReportItemLostFragment newInstance(Address address) {
        // Stores only the address, so onCreate leaves report null and the form starts a new
        // report.
        ReportItemLostFragment myFragment = new ReportItemLostFragment();
        Bundle args = new Bundle();
        args.putSerializable("address", address);
        myFragment.setArguments(args);
        return myFragment;
    }

    // methods for creating REPORT object
    public static ReportItemLostFragment newInstance(Report report) {
        // Stores only the report, so onCreate leaves address null until sendRequest takes the
        // report's address.
        ReportItemLostFragment myFragment = new ReportItemLostFragment();
        Bundle args = new Bundle();
        args.putSerializable("report", report);
        myFragment.setArguments(args);
        return myFragment;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the current picture alone. showImage runs first so that
        // showImageFile receives the newly returned bitmap, and both get the same requestCode to
        // tell where the picture came from.
        if (resultCode == Activity.RESULT_OK) {
            capturedImage = Common.showImage(requestCode, imageContainer, data, capturedImage, requireContext());

            captutreImageFile = Common.showImageFile(requestCode, imageContainer, data, capturedImage, requireContext());
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh value each time the host activity is created, so a recreated form gets a new id.
        feedbackId = Common.getRandom();

        editTextDate.setManager(requireFragmentManager());
        // This format matches sdfDate below and the date string joined with the time in
        // sendRequest, so the picker, the default and the payload agree.
        editTextDate.setDateFormat("MM-dd-yyyy");

        time.setManager(requireFragmentManager());
        time.setIs24HourView(false);
        time.setTimeFormat(AppConstant.REPORT_TIME_FORMAT);

        // Locale.US keeps the digits and the AM/PM markers the same on every device language,
        // which the date parsing in sendRequest depends on.
        SimpleDateFormat sdf = new SimpleDateFormat(AppConstant.REPORT_TIME_FORMAT, Locale.US);
        // Defaults to the current time and date; in edit mode the report prefill below replaces
        // both.
        time.setText(sdf.format(Calendar.getInstance().getTime()));

        SimpleDateFormat sdfDate = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        editTextDate.setText(sdfDate.format(Calendar.getInstance().getTime()));

        //Handling the IMAGE capture option for camera
        camera.setOnClickListener(view -> {
            //Launches camera to capture image and load it on ImageView
            Common.openDialogForCamera(requireActivity(),this);

        });


        // Clearing the bitmap and the file makes the next submit send no image data, an empty
        // filename and a filesize of 0, and the saved report gets no file.
        delete.setOnClickListener(l -> {

            /*Changing the clear button's content description*/
            delete.setContentDescription(getResources().getString(R.string.voice_delete_image));

            // The placeholder camera drawable takes the photo's place, so the form looks as it did
            // before a picture was taken.
            imageContainer.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.camera));
            capturedImage = null;
            captutreImageFile = null;
        });

        // Category name mapped to its list of item types
        Dictionary<String, String[]> dictionary = new Hashtable<String, String[]>();
        // Keys are the localized category names shown in the category spinner, and values are the
        // item types for that category. Because the spinner adapter is built from these same keys,
        // category.getItemAtPosition returns a valid lookup key.
        dictionary.put(getString(R.string.select_category_default), getResources().getStringArray(R.array.select_type_default));
        dictionary.put(getString(R.string.cat_bags_and_luggage), getResources().getStringArray(R.array.bags_and_luggage_list));
        dictionary.put(getString(R.string.cat_bank_cards_and_ids), getResources().getStringArray(R.array.bank_cards_and_ids_list));
        dictionary.put(getString(R.string.cat_clothing), getResources().getStringArray(R.array.clothing_list_new));
        dictionary.put(getString(R.string.cat_electronics), getResources().getStringArray(R.array.electronics_list_new));
        dictionary.put(getString(R.string.cat_jewelry_and_cash), getResources().getStringArray(R.array.jewelry_and_cash_list));
        dictionary.put(getString(R.string.cat_medical), getResources().getStringArray(R.array.medical_list_new));
        dictionary.put(getString(R.string.cat_musical_instruments), getResources().getStringArray(R.array.musical_instruments_list));
        dictionary.put(getString(R.string.cat_personal_items), getResources().getStringArray(R.array.personal_items_list_new));
        dictionary.put(getString(R.string.cat_printed_materials), getResources().getStringArray(R.array.printed_materials_list));
        dictionary.put(getString(R.string.cat_sporting_equipment_and_toys), getResources().getStringArray(R.array.sporting_equipment_and_toys_list));
        dictionary.put(getString(R.string.cat_transit_tickets_and_passes), getResources().getStringArray(R.array.transit_tickets_and_passes_list));
        dictionary.put(getString(R.string.cat_other), getResources().getStringArray(R.array.other_list));


        // Sorting by strings
        ArrayList<String> options = Collections.list(dictionary.keys());

        // For above API 24 required minSDK to run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Comparator.naturalOrder needs API 24. On older devices the categories keep
            // Hashtable's key enumeration order, which Hashtable does not define.
            Collections.sort(options, Comparator.naturalOrder());
        }

        // Creating adapter for spinner
        ArrayAdapter<String> category_adapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_item, options);

        // Drop down layout style - list view with radio button
        category_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        category.setAdapter(category_adapter);

        // The default category's types fill the spinner until the first onItemSelected call swaps
        // in the selected category's list.
        typeAdapter = new ArrayAdapter<String>(requireActivity(),
                android.R.layout.simple_spinner_item, dictionary.get(getString(R.string.select_category_default)));
        // Drop down layout style - list view with radio button
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        type.setAdapter(typeAdapter);

        // This also fires for the first layout pass and for setSelection during report prefill.
        // Each call builds a new type adapter, so the type selection returns to its first entry,
        // or to the edited report's type when the new list has it.
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Show the item types of the selected category
                typeAdapter = new ArrayAdapter<String>(requireActivity(),
                        android.R.layout.simple_spinner_item, dictionary.get(category.getItemAtPosition(i)));

                // Drop down layout style - list view with radio button
                typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                type.setAdapter(typeAdapter);
                // ArrayAdapter.getPosition returns -1 for a missing string, so the edited type is
                // only selected when the new category's list contains it.
                if (report != null && typeAdapter.getPosition(report.getLostItem().getType()) >= 0)
                    type.setSelection(typeAdapter.getPosition(report.getLostItem().getType()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        //Populating all the required fields from the passed REPORT
        if (report != null) {
            // Every report field overwrites the defaults and the session-filled contact values set
            // earlier.
            firstName.setText(report.getFirstName());
            lastName.setText(report.getLastName());
            email.setText(report.getEmail());
            mobile.setText(report.getMobile());
            // For saved reports, the date and time come from splitting the server date in
            // onSuccess, so the date is in the same MM-dd-yyyy form as the picker.
            editTextDate.setText(report.getDate());
            time.setText(report.getTime());
            vehicle.setText(report.getVehicle());
            route.setText(report.getRoute_line());
            destination.setText(report.getDestination().toString());
            locationEdt.setText(report.getLocation());
            comments.setText(report.getComments());
            // The category is matched by its display string. Changing the selection fires
            // onItemSelected, which rebuilds the type list and restores the report's type.
            category.setSelection(category_adapter.getPosition(report.getLostItem().getCategory()));
            description.setText(report.getLostItem().getDescription());
        }


        submit.setOnClickListener(v -> {
            // Without a connection, the tap only shows a toast and sends nothing.
            if (!BaseActivity.isInternetConnectionAvailable(getActivity())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                return;
            }

            if (Common.getValidationLostnFound(requireActivity(), locationEdt.getText().toString(), destination.getText().toString(), description.getText().toString()).validate()) {
                sendRequest();
            }else{
                Common.openAlert(requireActivity(), getString(R.string.mandatory_field_missing),false);
            }
            // Focus goes back to the top of the form after every tap, whether the check passed or
            // not.
            firstName.requestFocus();
        });


    }


    /**
     * Both buttons share dialogClickListener, which tells Yes from No by the which argument.
     */
    public void showDialogeForPermissionCheck(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(menuStrings[0]);
        builder.setMessage(getResources().getString(R.string.permission_message));
        builder.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener).setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    /**
     * Builds the nested JSON payload from the current field values and posts it once. Every
     * callback hides the progress card and re-enables the view that was disabled at the start.
     */
    public void sendRequest() {
        // Null when the fragment was made from a Report and no location has been picked; the
        // contact block below reads four getters from it.
        if (address == null) {
            address = new Address("", "", "", "", "", "");
        }
        AsyncHttpClient client = new AsyncHttpClient();
        //make disable
        Common.disableView(requireActivity());
        client.addHeader("Content-Type", "application/json");
        // With no photo this stays empty, so base64Data is sent as the bare data-URI prefix with
        // no image bytes.
        String enCodedImage = "";

        if (capturedImage != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 gives the largest JPEG; the format matches the image/jpeg contentType
            // sent with it.
            capturedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();

            enCodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        }

        try {
            JSONObject params = new JSONObject();
            JSONObject file = new JSONObject();
            // dateFormat names the file and stamps AddDateTime and UpdDateTime; dateFormatServer's
            // ISO form is only written to the log.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            SimpleDateFormat dateFormatServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            Date now = new Date();
            Log.e("#dateServer", "sendRequest: " + dateFormatServer.format(now));

            file.put("base64Data", "data:image/jpeg;base64," + enCodedImage);
            file.put("contentType", "image/jpeg");
            // getByteCount is the bitmap's pixel memory, not the JPEG length. For example, a 1000
            // by 800 ARGB_8888 bitmap reports 1000 × 800 × 4 = 3,200,000 bytes.
            file.put("filesize", capturedImage != null ? capturedImage.getByteCount() : 0);
            if (capturedImage == null) {
                file.put("filename", "");
            } else {
                // The file name is the send time plus an extension, such as "yyyy-MM-dd
                // HH:mm:ss.jpg" filled with the current values.
                file.put("filename", dateFormat.format(now) + ".jpg");
            }
            file.put("AddDateTime", dateFormat.format(now));
            file.put("UpdDateTime", dateFormat.format(now));

            params.put("file", file);
            //filling the report id
            if (report != null) {
                params.put("ticketId", report.getId());
                params.put("report", report.getId());
                params.put("sourceVia", "App");
                params.put("preferredResponseVia", "App");
                address = report.getAddress();
            }
            JSONObject jsonIncident = new JSONObject();
            jsonIncident.put("line", route.getText().toString());
            jsonIncident.put("vehicle", vehicle.getText().toString());
            jsonIncident.put("location", locationEdt.getText().toString());
            jsonIncident.put("destination", destination.getText().toString());
            // The date and time text are joined with no separator, in the form "MM-dd-yyyy"
            // followed by the time, and DateUtility converts that combined string.
            jsonIncident.put("dateTime", DateUtility.getSelectedDateTimeInMMddyyyyhhmmssa(String.format("%s%s", editTextDate.getText().toString(), time.getText().toString())));
            params.put("incident", jsonIncident);

            JSONObject lostItem = new JSONObject();
            lostItem.put("type", type.getSelectedItem().toString());
            lostItem.put("category", category.getSelectedItem().toString());
            // Built before the request so the callback can store the category, type and
            // description as they were at send time.
            final LostItem lostItemObj = new LostItem(category.getSelectedItem().toString(), type.getSelectedItem().toString(), description.getText().toString());

            params.put("lostItem", lostItem);

            params.put("comments", comments.getText());
            params.put("actionEnum", 3);
            params.put("feedbackId", 0);
            // The switch decides whether a reply to the report is requested.
            params.put("requestResponse", contactMe.isChecked());
            // A new UUID for each send. onSuccess reads it back from the response as saltGuid and
            // stores it on the saved Report.
            params.put("saltGuid",Common.getUUID());

            JSONObject contact = new JSONObject();
            contact.put("workPhone", "");
            contact.put("emailAddress", email.getText());
            contact.put("firstName", firstName.getText());
            contact.put("lastName", lastName.getText());
            contact.put("mobilePhone", mobile.getText());
            contact.put("homePhone", "");
            contact.put("state", address.getState());
            contact.put("zipCode", address.getPostalCode());
            contact.put("address", address.getName());
            contact.put("city", address.getCity());
            params.put("contact", contact);

            // StringEntity can throw UnsupportedEncodingException, which the outer catch handles
            // before any request is made.
            StringEntity entity = new StringEntity(params.toString());

            Log.e("#payload-lostfound", params.toString());
            progressBar.setVisibility(View.VISIBLE);
            // Kept in a final local so the callbacks can still reach the activity if the fragment
            // detaches before the response comes back.
            final ActivityReportAndForms activity = (ActivityReportAndForms) requireActivity();

            client.post(activity, "https://api.transit.example/cusrel.api/api/LostFound", entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    //enable view
                    Common.enableView(activity);
                    // The fragment may have been detached while the request was running, so the
                    // callbacks use the activity it was sent from, and show an alert only while
                    // the fragment is still attached.
                    progressBar.setVisibility(View.GONE);

                    super.onSuccess(statusCode, headers, response);
                    Log.e("ResponseIncident", response.toString());
                    try {
                        // getString throws JSONException if any of these keys is missing. The
                        // catch below then skips saving the report, but the success alert still
                        // shows.
                        String databaseTicketId = response.getString("ticketId");
                        String resolutionText = response.getString("resolutionText");
                        String status = response.getString("status");

                        JSONObject jsonObject = response.optJSONObject("incident");
                        String dateGMT = jsonObject.optString("dateTime");
                        String date = "";

                        // A Z suffix marks UTC, which is converted to local time; otherwise the
                        // time is only reformatted. The output "date,time", with the time as
                        // "hh:mm:ss a", is split on the comma, so [0] holds the date part and [1]
                        // the time part.
                        if (dateGMT.contains("z") || dateGMT.contains("Z")) {
                            date = DateUtility.utcTolocal("yyyy-MM-dd'T'HH:mm:ssZ", "MM-dd-yyyy,hh:mm:ss a", dateGMT);
                        } else {
                            date = DateUtility.tolocal("yyyy-MM-dd'T'HH:mm:ss", "MM-dd-yyyy,hh:mm:ss a", dateGMT);
                        }
                        // The contact and trip values are read from the views again at response
                        // time. The second entry of type_list labels the report kind.
                        Report reportLostAndFound = new Report(databaseTicketId, firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(), mobile.getText().toString(),
                                date.split(",")[0], date.split(",")[1], vehicle.getText().toString(), route.getText().toString(),//this is line(Serves it different ways)
                                locationEdt.getText().toString(), resolutionText, lostItemObj, null,
                                activity.getResources().getStringArray(R.array.type_list)[1],
                                status, destination.getText().toString(), comments.getText().toString(),
                                address, feedbackId);
                        reportLostAndFound.setGuid(response.getString("saltGuid"));
                        reportLostAndFound.setTimeStamp(Common.getCurrentDateTime());
                        // Group 1 is the sort group for every report saved by this form.
                        reportLostAndFound.setSortGroup(1);
                        //Save the common values in Shared Pref
                        activity.saveFormCommonFieldsInShareprefs(firstName.getText().toString(), lastName.getText().toString(), mobile.getText().toString(), email.getText().toString(), activity.getResources().getStringArray(R.array.type_list)[1]);

                        if (captutreImageFile != null) {
                            reportLostAndFound.setImageFile(captutreImageFile);
                        }
                        // An edit replaces the stored report, and a new submission is added.
                        if (report != null) {
                            activity.updateMyReport(reportLostAndFound);
                        } else {
                            activity.addMyReport(reportLostAndFound);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // isAdded guards requireActivity and getString, which need an attached
                    // fragment.
                    if (isAdded())
                        Common.openAlert(requireActivity(),  getString(R.string.report_lost_item_sent),true);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    try {
                        //enable view
                        Common.enableView(requireActivity());
                        progressBar.setVisibility(View.GONE);
                        Common.openAlert(requireActivity(),  getString(R.string.error),false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // Runs when the error body is a JSON array; it re-enables the view through the
                    // saved activity, and shows the alert only while the fragment is attached.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    //enable view
                    Common.enableView(activity);
                    progressBar.setVisibility(View.GONE);
                    if (isAdded())
                        Common.openAlert(requireActivity(),  getString(R.string.error),false);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Runs when the error body is not JSON at all, and handles it the same way as
                    // the JSON array case.
                    super.onFailure(statusCode, headers, responseString, throwable);
                    //enable view
                    Common.enableView(activity);
                    progressBar.setVisibility(View.GONE);
                    if (isAdded())
                        Common.openAlert(requireActivity(),  getString(R.string.error),false);

                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard once the form is fully off screen.
        Common.hideKeyboard(requireActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard as soon as the form loses focus, for example when the location picker
        // opens over it.
        Common.hideKeyboard(requireActivity());
    }

    /**
     * A null address is ignored, so the last picked location stays. Otherwise the field shows its
     * full text and the address goes into the contact block of the next send, unless a report is
     * being edited.
     */
    public void updateLocation(Address address) {

        if (address != null) {
            locationEdt.setText(address.getAbsoluteAddress());
            this.address = address;
        }
    }
}
