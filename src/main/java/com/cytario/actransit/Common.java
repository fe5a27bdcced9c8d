/*
 * Static helpers for the app's screens: permission prompts and alert dialogs, taking or picking a
 * photo and saving a copy to MediaStore, storing objects in SharedPreferences or files through
 * Java serialization, form validation, and building storage paths. The photo flow starts in
 * openDialogForCamera, which checks runtime permissions below Android 11 and launches a camera or
 * gallery intent from the fragment with a Constants request code. The fragment's result is then
 * passed to showImage or showImageFile, which match the same codes, rotate gallery images by their
 * EXIF tag, show the bitmap and insert it into MediaStore. disableView and enableView block and
 * restore touch on a window and keep the shared static isViewStateEnabled flag in step. Many
 * failures are caught and logged, so callers get an empty string, null or their own input back
 * instead of an exception.
 */
package com.cytario.actransit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationHolder;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.cytario.actransit.utils.DateUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Holds only static members and no instance state, so every helper is called on the class itself.
 */
class Common {
    /**
     * Folder name shared by the three directory helpers further down, so changing it moves where
     * all of them read and write.
     */
    public static final String APP_CONSTANT_APPNAME = "AC_Transit_Reports";
    /**
     * Mirrors whether disableView has blocked touches; starts true and is flipped only by
     * disableView and enableView, so it says nothing about windows touched by other code.
     */
    public static boolean isViewStateEnabled = true;

    /**
     * Takes an {@link Activity} and {@link String} permission and handles their result if the permission is denied.
     *
     * @param activity   passed to prompt the user for the application's settings page
     * @param permission the permission, if denied, that will be handled
     */
    static void handlePermissionResultIfDenied(Activity activity, String permission) {
        // shouldShowRequestPermissionRationale is false both after "don't ask again" and before
        // the permission was ever requested, so call this only from a denied permission result or
        // the settings dialog may show too early.
        if (!activity.shouldShowRequestPermissionRationale(permission)) {
            //Permission denied permanently, so point the user to the app settings.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setMessage(activity.getString(R.string.missing_permissions_settings));
            // Settings is on the negative button and Dismiss on the positive one, so the button
            // order on screen follows the platform's placement of those slots.
            alertBuilder.setNegativeButton(activity.getString(R.string.settings),
                    (dialog, which) -> {
                        openAppSettings(activity);
                    });
            alertBuilder.setPositiveButton(activity.getString(R.string.dismiss), (dialog, which) -> {
                dialog.dismiss();
            });
            AlertDialog alert = alertBuilder.create();
            // Not cancelable, so a back press or an outside tap can't close it; the user must pick
            // one of the two buttons.
            alert.setCancelable(false);
            alert.show();
        } else {
            // The user can still be asked again, so a short toast is enough here and the next
            // request will show the system prompt.
            Toast.makeText(activity, activity.getString(R.string.missing_permissions), Toast.LENGTH_SHORT).show();
        }
    }

    public static int getRandom(){
        // nextInt(90000) yields 0 to 89999, and adding 10000 shifts that to 10000 to 99999, so the
        // result always has five digits; a new Random is made on each call.
        return new Random().nextInt(90000) + 10000;
    }

    public static String getUUID(){
        return UUID.randomUUID().toString().toLowerCase();
    }

    /**
     * Resolves a content or file Uri to a file system path, returning an empty string for any
     * other scheme or when the query fails.
     */
    private static String getPathFromUri(Context context, Uri uri) {
        String path = "";
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Reads the MediaStore data column, which holds the file path; the Video constant
            // names the same column the image tables use.
            String[] projection = {MediaStore.Video.Media.DATA};
            try {
                // A null cursor or a missing column throws here and is caught below, leaving the
                // path empty.
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                if(cursor.moveToFirst())
                {
                    path = cursor.getString(columnIndex);
                }
                cursor.close();
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Reads the EXIF orientation of the file at path and turns the bitmap upright; an IOException,
     * an empty path or any other tag value returns the bitmap unchanged.
     */
    private static Bitmap rotateImageIfRequired(String path, Bitmap img) {
        ExifInterface ei;

        try {
            ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            // Only the three pure rotations are handled; mirrored orientations fall to default and
            // keep the bitmap as it is.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateBitmap(img, 90);

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(img, 180);

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(img, 270);

                default:
                    return img;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Shows a message with a single OK button; when isDismiss is true, OK also calls onBackPressed
     * so the activity goes back once the user has read it.
     */
    public static void openAlert(Activity context, String message, boolean isDismiss) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(context.getString(R.string.ok_cap),
                (dialog, which) -> {
                    dialog.dismiss();
                    if (isDismiss) {
                        context.onBackPressed();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        // Not cancelable, so the back action is reached only through OK and never skipped by
        // tapping outside.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Same as the other openAlert but with a title line above the message.
     */
    public static void openAlert(Activity context, String title, String message, boolean isDismiss) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(context.getString(R.string.ok_cap),
                (dialog, which) -> {
                    dialog.dismiss();
                    if (isDismiss) {
                        context.onBackPressed();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Stores obj under key in the app's private preferences file as the string ObjectSerializer
     * produces; obj must be Serializable or the cast throws ClassCastException before anything is
     * written.
     */
    public static void serializeObject(Context context, Object obj, String key) {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.sp_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        try {
            // If serializing fails the key is left untouched, yet apply still runs and commits
            // nothing new.
            editor.putString(key, ObjectSerializer.serialize((Serializable) obj));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // apply writes to disk asynchronously, so a read in the same process sees the new value at
        // once even before the file is saved.
        editor.apply();
    }

    /**
     * Reads the object stored by serializeObject under key; when the key is absent, the given
     * object is serialized as the fallback and decoded instead, and any error yields null.
     */
    public static Object deserializeObject(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.sp_key), Context.MODE_PRIVATE);
        try {
            return ObjectSerializer.deserialize(sp.getString(key,
                    ObjectSerializer.serialize((Serializable) object)));
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
        return null;
    }

    /**
     * Writes obj to the file at path with Java serialization; a null obj writes nothing and leaves
     * any old file in place.
     */
    public static void serialize(Object obj, String path) {
        if (obj != null) {
            java.io.FileOutputStream f_out = null;
            java.io.ObjectOutputStream obj_out = null;

            try {
                File f = new File(path);
                // The old file is deleted first, so when the write later fails the path may end up
                // empty or missing rather than holding stale data.
                if (f.exists())
                    f.delete();
                f_out = new FileOutputStream(path);
                obj_out = new ObjectOutputStream(f_out);
                obj_out.writeObject(obj);
                obj_out.flush();
                obj_out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Closing again after the try covers the case where writing threw before the close
            // inside the try ran.
            if (obj_out != null) {
                try {
                    obj_out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (f_out != null) {
                try {
                    f_out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads back an object written by serialize; returns null when the file doesn't exist, reading
     * throws, or either stream fails to close.
     */
    public static Object deSerialize(String path) {
        Object obj = null;
        java.io.FileInputStream f_in = null;
        java.io.ObjectInputStream obj_in = null;

        try {
            File f = new File(path);
            if (f.exists()) {
                f_in = new FileInputStream(path);
                obj_in = new ObjectInputStream(f_in);
                // The caller must cast the result to the type that was written, and a class change
                // since writing makes readObject throw, which lands in the catch and yields null.
                obj = obj_in.readObject();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (obj_in != null) {
            try {
                obj_in.close();
            } catch (Exception e) {
                obj = null;
            }
        }
        if (f_in != null) {
            try {
                f_in.close();
            } catch (Exception e) {
                return null;
            }
        }

        return obj;
    }


    /**
     * Builds a new rotated bitmap; for 90 or 270 degrees width and height swap, so a 400 by 300
     * source becomes 300 by 400, and the filter flag smooths the resampling.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * Inserts the bitmap into the shared MediaStore image collection under the title "Title" and
     * returns the content Uri of the new entry; every call adds another gallery entry.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Queries all columns of contentUri and reads the data column of the first row, returning an
     * empty string when no content resolver or no cursor is available.
     */
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        String path = "";
        if (context.getContentResolver() != null) {
            Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Handles the result of the camera or gallery intent: sets the image view, saves a MediaStore
     * copy and returns the bitmap, or the bitmap passed in when imageCode matches neither request
     * code.
     */
    public static Bitmap showImage(int imageCode, ImageView imageView, Intent data, Bitmap bitmap, Context context) {

        if (imageCode == Constants.cameraRequestCode) {
            // With no output Uri in the capture intent, the camera app returns only a small
            // thumbnail bitmap in the "data" extra, and it is used without EXIF rotation.
            bitmap = (Bitmap) data.getExtras().get("data");
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

            Uri tempUri = getImageUri(context, bitmap);
            File finalFile = new File(getRealPathFromURI(tempUri, context));

        } else if (imageCode == Constants.galleryRequestCode) {
            Uri selectedImageUri = data.getData();
            try {
                // Loads the full gallery image; if this throws, the catch below returns the bitmap
                // that was passed in.
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImageUri);
                // Gallery files keep their EXIF orientation, so the path is looked up to read it
                // and the bitmap is turned before display.
                bitmap = rotateImageIfRequired(getPathFromUri(context, selectedImageUri), bitmap);

                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

                Uri tempUri = getImageUri(context, bitmap);
                File finalFile = new File(getRealPathFromURI(tempUri, context));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Same steps as showImage, but returns the File of the MediaStore copy instead of the bitmap;
     * the result is null for an unknown imageCode or when loading the gallery image throws.
     */
    public static File showImageFile(int imageCode, ImageView imageView, Intent data, Bitmap bitmap, Context context) {

        File finalFile = null;
        if (imageCode == Constants.cameraRequestCode) {
            bitmap = (Bitmap) data.getExtras().get("data");
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

            Uri tempUri = getImageUri(context, bitmap);
            // The path comes from the data column of the newly inserted entry, so the File points
            // at the saved copy, not at the camera or gallery original.
            finalFile = new File(getRealPathFromURI(tempUri, context));

        } else if (imageCode == Constants.galleryRequestCode) {
            Uri selectedImageUri = data.getData();
            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImageUri);
                bitmap = rotateImageIfRequired(getPathFromUri(context, selectedImageUri), bitmap);

                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

                Uri tempUri = getImageUri(context, bitmap);
                finalFile = new File(getRealPathFromURI(tempUri, context));

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return finalFile;
    }

    /**
     * Asks whether to use the camera or the gallery; results are delivered to the fragment, so the
     * fragment's onActivityResult must pass them to showImage or showImageFile.
     */
    static void openDialogForCamera(final Activity activity, Fragment fragment) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setMessage(activity.getString(R.string.please_select));
        alertBuilder.setNegativeButton(activity.getString(R.string.camera),
                (dialog, which) -> {
                    // On Android 11 and later the runtime check is skipped and the camera is
                    // opened directly.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        openCamera(activity, fragment);
                    }else {
                        // If any permission is missing, checkPermission starts a request and
                        // returns false, so the camera opens only when the user taps this button
                        // again after granting.
                        if (Common.checkPermission(activity,
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Constants.cameraPermissionRequestCode)) {
                            openCamera(activity, fragment);
                        }
                    }
                });
        alertBuilder.setPositiveButton(activity.getString(R.string.gallery),
                (dialog, which) -> {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        openGallery(activity, fragment);
                    }else {
                        // Below Android 11 the gallery needs only the storage permission; as with
                        // the camera, a fresh request means the user must tap again.
                        if (Common.checkPermission(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Constants.galleryPermissionRequestCode)) {
                            openGallery(activity, fragment);
                        }
                    }
                });
        alertBuilder.setNeutralButton(activity.getString(R.string.cancel),
                (dialog, which) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = alertBuilder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Builds a validator for the report form; the location, destination and comment checks test
     * the strings passed in here rather than the field text, so a new validator must be built
     * whenever those values change.
     */
    public static AwesomeValidation getValidation(Activity activity, String comment, String location, String destination) {
        AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
        // Accepts letters and whitespace only, one or more characters, so "Mary Ann" passes and
        // "O'Neil" or an empty field fails.
        validation.addValidation(activity, R.id.first_name, "[a-zA-Z\\s]+", R.string.first_name_error);
        validation.addValidation(activity, R.id.last_name, "[a-zA-Z\\s]+", R.string.last_name_error);
        validation.addValidation(activity, R.id.email, Patterns.EMAIL_ADDRESS, R.string.email_error);
        validation.addValidation(activity, R.id.location_edt, (String input) -> {
            if (location.length() > 0) {
                return true;
            } else {
                return false;
            }
        }, R.string.location_required);

        validation.addValidation(activity, R.id.destination, (String input) -> {
            if (destination.length() > 0) {
                return true;
            } else {
                return false;
            }
        }, R.string.destination_required);

        // The comment field uses custom show and clear handlers: on failure the error is set on
        // the view and focus moves to it, and on success the error is cleared.
        validation.addValidation(activity, R.id.comment, (ValidationHolder holder) -> {
            if (comment.length() > 0) {
                return true;
            } else {
                return false;
            }
        },
                (ValidationHolder holder) -> {
                    TextView commentView = ((TextView) holder.getView());
                    commentView.setError(holder.getErrMsg());
                    commentView.requestFocus();
                },
                (ValidationHolder holder) -> {
                    TextView commentView = ((TextView) holder.getView());
                    commentView.setError(null);
                }, R.string.comment_error);

        return validation;
    }

    /**
     * Variant for the lost and found form; it checks the description field instead of a comment
     * field, and location gets the custom error display.
     */
    public static AwesomeValidation getValidationLostnFound(Activity activity, String location, String destination, String comment) {

        AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
        validation.addValidation(activity, R.id.first_name, "[a-zA-Z\\s]+", R.string.first_name_error);
        validation.addValidation(activity, R.id.last_name, "[a-zA-Z\\s]+", R.string.last_name_error);
        validation.addValidation(activity, R.id.email, Patterns.EMAIL_ADDRESS, R.string.email_error);
        validation.addValidation(activity, R.id.destination, (String input) -> {
            if (destination.length() > 0) {
                return true;
            } else {
                return false;
            }
        }, R.string.destination_required);

        validation.addValidation(activity, R.id.description, (String input) -> {
                    if (comment.length() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }, R.string.comment_error);

        // Location failure sets the error on the location view and focuses it, and success clears
        // it, as the comment field does in getValidation.
        validation.addValidation(activity, R.id.location_edt, (ValidationHolder holder) -> {
                    if (location.length() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                },
                (ValidationHolder holder) -> {
                    TextView locationView = ((TextView) holder.getView());
                    locationView.setError(holder.getErrMsg());
                    locationView.requestFocus();
                },
                (ValidationHolder holder) -> {
                    TextView locationView = ((TextView) holder.getView());
                    locationView.setError(null);
                }, R.string.location_error);
        return validation;
    }

    static void disableView(Activity activity) {
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touch input until enableView clears it,
        // so every disableView call must be paired with an enableView call.
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Common.isViewStateEnabled = false;
    }

    static void enableView(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Common.isViewStateEnabled = true;
    }

    private static void openCamera(Activity activity, Fragment fragment) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, nothing starts and no feedback is given.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // Started from the fragment, so the result with cameraRequestCode reaches that
            // fragment's onActivityResult.
            fragment.startActivityForResult(intent, Constants.cameraRequestCode);
        }
    }

    private static void openGallery(Activity activity, Fragment fragment) {
        // ACTION_PICK on the external images collection lets the user choose one existing photo;
        // its Uri arrives in the result's data.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (pickPhoto.resolveActivity(activity.getPackageManager()) != null) {
            fragment.startActivityForResult(pickPhoto, Constants.galleryRequestCode);
        }
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: Uri points the system details screen at this app, where permissions can be
        // switched back on.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // recents once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Returns true only when every permission is already granted; otherwise it requests the whole
     * array at once and returns false, with the answer arriving later in
     * onRequestPermissionsResult under requestCode.
     */
    static boolean checkPermission(Activity activity,
                                   String[] appPermissions,
                                   int requestCode) {
        // An empty array leaves this true, so the method returns true without asking for anything.
        boolean isAllPermissionGranted = true;
        for (String permission :
                appPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                isAllPermissionGranted = false;
            }
        }
        if (isAllPermissionGranted) {
            return true;
        } else {
            //Ask for the permission
            ActivityCompat.requestPermissions(activity, appPermissions, requestCode);
            return false;
        }
    }

    /**
     * Same check as checkPermission but never shows the system prompt; it only reports whether all
     * permissions are granted.
     */
    static boolean checkPermissionOnly(Activity activity,
                                   String[] appPermissions,
                                   int requestCode) {
        boolean isAllPermissionGranted = true;
        for (String permission :
                appPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                isAllPermissionGranted = false;
            }
        }
        return isAllPermissionGranted;
    }

    /**
     * Hides the soft keyboard only when the focused view is an EditText or subclass that is
     * attached to a window.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null && view.getWindowToken() != null && EditText.class.isAssignableFrom(view.getClass())) {
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                // Without an InputMethodManager, the window's soft input mode is set to stay
                // hidden instead.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }


    /**
     * Builds a file path inside the AC_Transit_Reports folder of the app's cache directory, making
     * the folder on first use; "a.pdf" gives cache/AC_Transit_Reports/a.pdf, and any exception
     * returns an empty string.
     */
    public static String getExternalDirectoryWithAppName(String fileName) {

        String path = "";
        try {
            File dir = new File(AppApplication.getAppContext().getCacheDir(), APP_CONSTANT_APPNAME);
            if (!dir.exists()) {
                dir.mkdir();
            }

            path = dir.getAbsolutePath() + "/" + fileName;
            Log.e("data_path", "getExternalDirectoryWithAppName: " + path);
        } catch (Exception e) {
            Log.d("Memory", e.getMessage());
            return "";
        }
        return path;
    }

    /**
     * Runs the loader's query on the calling thread, so keep it off the main thread; returns the
     * data column of the first row.
     */
    private static String getRealPathFromURI11(Uri contentUri) {

        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(AppApplication.getAppContext(), contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /**
     * Returns the path of the AC_Transit_Reports folder under the public Downloads directory,
     * ending with a slash so a file name can be appended; the folder is made on first use.
     */
    public static String getExternalDirectoryWithAppNameNew() {

        String path = "";
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), APP_CONSTANT_APPNAME);
            if (!dir.exists()) {
                dir.mkdir();
            }

            path = dir.getAbsolutePath() + "/";
        } catch (Exception e) {
            Log.d("Memory", e.getMessage());
            return path;
        }
        return path;
    }

    //$%%%%%%%%%%%%%%%%_____________________FOR_______REPORTS________________%%%%%%%%%%%%%%%%%//
    public static String getExternalDirectoryWithAppNameRePorts(String fileName) {
        // Stays empty when an exception occurs, so callers get an empty string on failure.
        String path = "";
        try {
            // fileName becomes a subfolder of the app folder; mkdirs also makes the app folder
            // when it is absent.
            File dir = new File(Environment.getExternalStorageDirectory(), Common.APP_CONSTANT_APPNAME +"/" + fileName);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The trailing slash lets callers append a file name; "Reports" gives
            // external/AC_Transit_Reports/Reports/.
            path = dir.getAbsolutePath() + "/";
        } catch (Exception e) {
            return path;
        }
        return path;
    }

    /**
     * True only when the active network is marked VALIDATED, meaning the system confirmed it
     * reaches the internet; no active network, no capabilities or any exception gives false.
     */
    public static boolean isInternetConnectionAvailable(Context context) {
        boolean status = false;
        try {

            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = cm.getActiveNetwork();
            // With no active network this returns null, which the check below treats as offline.
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);

            status = (caps != null) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        } catch (Exception i) {
            i.printStackTrace();
        }
        return status;
    }

    public static String getCurrentDateTime(){
        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => "+currentTime);

        // Month-day-year with a 24-hour clock, so 3:05:09 PM prints as 15:05:09, using the
        // device's default locale.
        SimpleDateFormat date=new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.getDefault());
        String  dateTime= date.format(currentTime);
        Log.e("getCurrentDateTime", "getCurrentDateTime: "+dateTime );

        return dateTime;
    }

    public static Date getCurrentDateTimeAsDate(){

        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => "+currentTime);
        // Passes the current time to DateUtility with a month-day-year pattern that uses the
        // 12-hour hh field, unlike the HH pattern in getCurrentDateTime; the returned Date depends
        // on that conversion.
        return DateUtility.convertDateToDate(currentTime, "MM-dd-yyyy hh:mm:ss");
    }

}
