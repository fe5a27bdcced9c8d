/*
 * Shows four language buttons and a tutorial button. Each language button stores a language code
 * and calls setLocaleAndRestart, which changes the resources' locale and restarts the app at
 * SplashActivity. On create, the screen also logs two Downloads paths, sets two fields on the User
 * singleton, and calls createFile, which writes a short fixed text through MediaStore and reports
 * the outcome in a toast.
 */
package com.cytario.actransit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cytario.actransit.utils.User;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class LanguageDemo extends AppCompatActivity {

    Button eng, sp, chi, viet;
    /**
     * Holds the last chosen language code; defaults to "en".
     */
    private String localeStr = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_demo);
        eng = findViewById(R.id.eng);
        sp = findViewById(R.id.sp);
        chi = findViewById(R.id.chi);
        viet = findViewById(R.id.viet);
        Button tutorial = findViewById(R.id.button5);
        // The four buttons use the codes en, es, zh and vi.
        eng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                localeStr = "en";
                setLocaleAndRestart(localeStr);
            }
        });

        sp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                localeStr = "es";
                setLocaleAndRestart(localeStr);
            }
        });

        chi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                localeStr = "zh";
                setLocaleAndRestart(localeStr);
            }
        });
        viet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                localeStr = "vi";
                setLocaleAndRestart(localeStr);
            }
        });
        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LanguageDemo.this, TutorialActivity.class);
                // Passes flag 0, where HomeActivity passes 1 for the same activity.
                intent.putExtra("flag", 0);
                startActivity(intent);
            }
        });

        Log.e("path", "pathExterDir:-\t "+getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()+"" +
                "\n" + "\n" +
                "pathExterPublicStorage:-\t"+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());

        try {
            // The fields are set before createFile is called with the singleton.
            User.getInstance().setDeviceToken("1111");
            User.getInstance().setAndroidID("2222");
            createFile(User.getInstance());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a test file in the Downloads folder through MediaStore
     * */
    private void createFile(Object jsonObject) throws IOException {

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "test_info");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS
                    + "/Kamen Rider Decade/");
        OutputStream outputStream = null;
        ContentResolver contentResolver = getContentResolver();
        // The row is created in external MediaStore files, under Downloads from API 29, the first
        // that knows RELATIVE_PATH; older versions reject the unknown column, so it is left out.
        Uri uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), values);

        try
        {
            // insert returns null when the row cannot be created; throwing here routes that case
            // to the failure toast.
            if(uri == null)
                throw new IOException("Failed to insert MediaStore row");
            outputStream = contentResolver.openOutputStream(uri);
            String fileContent = "This is menu category data.";
            byte[] data = fileContent.getBytes();
            outputStream.write(data);
            Toast.makeText(this, "File created successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Fail to create file", Toast.LENGTH_SHORT).show();
        }
        finally {
            // Closing in finally releases the stream even when the write fails; an IOException
            // from close propagates to onCreate's catch.
            if(outputStream != null)
                outputStream.close();
        }
    }

    /**
     * Builds a Locale from the code and writes it into the current Resources configuration,
     * through setLocale from API 17 and the locale field before that. Restarting at SplashActivity
     * rebuilds the screens with strings in the new language.
     */
    public void setLocaleAndRestart(String language) {
        Locale myLocale = new Locale(language);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(myLocale);
        } else {
            conf.locale = myLocale;
        }
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(this, SplashActivity.class);
        // Finishing before starting the new activity removes this screen from the back stack.
        finish();
        startActivity(refresh);
    }

    private void setLocale(String localeStr) {
        Locale locale = new Locale(localeStr);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putString("AppLang", localeStr);
        editor.apply();
    }

    private void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        String lang = prefs.getString("AppLang", "");
        setLocale(lang);
    }
}
