/*
 * Builds one OkHttp request per instance and sends it asynchronously, synchronously or as a file
 * download. Each constructor creates its own OkHttpClient and fixes the URL, method and body in
 * requestBuilder. addHeader and addUrlEncodedParam then adjust that request before getResponse,
 * getResponseSynchronous or downloadFile builds it. When formBuilder exists, the first two send
 * its fields as a POST body, which replaces any method chosen earlier. Results reach callers
 * through MyAPICallingClassListener or DownloadListener.
 */
package com.cytario.actransit.ws;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAPICallingClass {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Timeout in seconds for the clients built inline: 60 * 3 = 180 seconds each for connect, read
     * and write.
     */
    private static int TIMEOUT = 60 * 3;
    private OkHttpClient client;
    public static String MyAPICallingClassMethodGET = "GET";
    public static String MyAPICallingClassMethodPOST = "POST";
    public static String MyAPICallingClassMethodPUT = "PUT";
    public static String MyAPICallingClassMethodDELETE = "DELETE";
    private Request.Builder requestBuilder;
    /**
     * Non-null only when the (url, method) constructor gets a method other than "GET" or "DELETE".
     * When it exists, the request is sent as a form POST.
     */
    private FormBody.Builder formBuilder;
    private HttpURLConnection conn;


    public MyAPICallingClass(String url) {
        initiateClient();

        requestBuilder = new Request.Builder().url(url);
    }

    /**
     * Connect times out after 20 seconds, and reads and writes after 200 seconds, unlike the
     * 180-second TIMEOUT used by the other constructors.
     */
    private void initiateClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(200, TimeUnit.SECONDS);
        builder.readTimeout(200, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * Multipart POST of a JPEG with two parts: a "fileInfo" part holding a one-element JSON array
     * that describes the file, and an "uploadedFile" part with its bytes.
     */
    public MyAPICallingClass(String url, File file) throws JSONException {
        client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS).build();
        JSONArray mJsonArray = new JSONArray();
        JSONObject mJsonObject = new JSONObject();
        mJsonObject.put("fileName", file.getName());
        mJsonObject.put("type", "image/jpeg");
        mJsonObject.put("description", "Building");
        mJsonArray.put(mJsonObject);
        try {
            // Creates an empty file when the path has none, in which case an empty upload part is
            // sent; an IOException is only printed.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("fileInfo", mJsonArray.toString())
                .addFormDataPart("uploadedFile", file.getName(),
                        RequestBody.create(file, MediaType.parse("image/jpeg")))
                .build();
        requestBuilder = new Request.Builder().url(url).post(requestBody);
    }

    /**
     * The JSON body is sent with PUT when method matches "PUT" ignoring case, and with POST
     * otherwise; for example, "DELETE" still posts.
     */
    public MyAPICallingClass(String url, String method, final String content) {
        client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
        RequestBody body = RequestBody.create(content, JSON);
        if (method.equalsIgnoreCase(MyAPICallingClassMethodPUT)) {
            requestBuilder = new Request.Builder().url(url).put(body);
        } else {
            requestBuilder = new Request.Builder().url(url).post(body);
        }
    }

    public MyAPICallingClass(String url, String method) {

        client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();

        // These checks are case-sensitive, unlike the one below, so "post", "PUT" and even "get"
        // all get a form builder.
        if ((!method.equals("GET") && !method.equals(MyAPICallingClassMethodDELETE)))
            formBuilder = new FormBody.Builder();


        // DELETE is sent without a body. Every other method starts as a GET and becomes a POST
        // later only if formBuilder exists.
        if (method.equalsIgnoreCase(MyAPICallingClassMethodDELETE)) {
            requestBuilder = new Request.Builder().url(url).delete();
        } else {
            requestBuilder = new Request.Builder().url(url);
        }


    }

    /**
     * Same multipart layout as the JPEG constructor, but with the PNG media type, a fixed
     * "serviceProviderCode", the caller's description and the initiateClient timeouts.
     */
    public MyAPICallingClass(String url, File file, String description) throws JSONException {
        initiateClient();
        JSONArray mJsonArray = new JSONArray();
        JSONObject mJsonObject = new JSONObject();
        mJsonObject.put("serviceProviderCode", "Oakland");
        mJsonObject.put("fileName", file.getName());
        mJsonObject.put("type", ".PNG");
        mJsonObject.put("description", description);
        mJsonArray.put(mJsonObject);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("fileInfo", mJsonArray.toString())
                .addFormDataPart("uploadedFile", file.getName(), RequestBody.create(file, MediaType.parse("image/png")))
                .build();

        requestBuilder = new Request.Builder().url(url).post(requestBody);
    }

    public MyAPICallingClass(String url, CharSequence userId) {
        initiateClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId.toString())
                .build();
        requestBuilder = new Request.Builder().url(url).post(requestBody);
    }

    public void addHeader(String key, String value) {
        requestBuilder.addHeader(key, value);
    }

    /**
     * Needs formBuilder, so it works only after the (url, method) constructor with a method other
     * than GET or DELETE; otherwise it throws NullPointerException.
     */
    public void addUrlEncodedParam(String key, String value) {
        formBuilder.add(key, value);
    }

    /**
     * Enqueues the call on OkHttp's dispatcher, so the listener runs on a background thread and
     * must post any UI work to the main thread itself.
     */
    public void getResponse(final MyAPICallingClassListener myAPICallingClassListener) {
        Request request;

        if (formBuilder != null)
            request = requestBuilder.post(formBuilder.build()).build();
        else
            request = requestBuilder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure reaches onError as a JSON object with an "error" message and
                // code 0, which no HTTP status uses.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("error", e.getMessage());
                    myAPICallingClassListener.onError(jsonObject.toString(), 0);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body into memory with the platform default charset; a missing
                // body throws NullPointerException out of the callback.
                String responseString = new String(Objects.requireNonNull(response.body()).bytes());
                try {
                    // Only 503 counts as an error; any other status, including 404 or 500, goes to
                    // onResponse with its body.
                    if (response.code() == 503) {
                        myAPICallingClassListener.onError(responseString, response.code());
                    } else {
                        myAPICallingClassListener.onResponse(responseString);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Blocks the calling thread, so it cannot run on Android's main thread. It returns null on
     * IOException, and the caller must close the returned Response.
     */
    public Response getResponseSynchronous() {
        Request request;
        if (formBuilder != null)
            request = requestBuilder.post(formBuilder.build()).build();
        else
            request = requestBuilder.build();
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ignores formBuilder and sends requestBuilder as configured, then streams the body into a
     * file under folder.
     */
    public void downloadFile(final String folder, final String fileName, final DownloadListener downloadListener) {
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloadListener.onDownloadFailed(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    downloadListener.onDownloadFailed(response);
                } else {
                    // Keeps only the last path segment of fileName, so "docs/a.pdf" is saved as
                    // folder/a.pdf.
                    File dest = new File(folder, new File(fileName).getName());
                    if (!new File(folder).exists())
                        new File(folder).mkdirs();

                    // A failed write goes to onDownloadFailed instead of onDownloaded.
                    try {
                        dest.createNewFile();
                        // Okio.sink opens the file for overwrite, so an existing file is replaced.
                        // The body is streamed to disk rather than held in memory.
                        final BufferedSink sink = Okio.buffer(Okio.sink(dest));
                        sink.writeAll(response.body().source());
                        sink.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        downloadListener.onDownloadFailed(response);
                        return;
                    }
                    downloadListener.onDownloaded(response);
                }
            }
        });
    }
}
