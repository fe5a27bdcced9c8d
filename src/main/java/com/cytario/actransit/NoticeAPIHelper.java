/*
 * Fetches service notices for one stop from the bus-time notice endpoint and hands them to an
 * INoticeApiListener as Notice objects. The four-argument constructor builds the request URL once.
 * callNoticeApi then checks connectivity, issues an asynchronous GET, parses the JSON reply and
 * reports through the listener given to setListener. The reply arrives later on the client's
 * callback, so the listener must be set before the response comes back or the result is dropped.
 */
package com.cytario.actransit;

import android.content.Context;
import android.widget.Toast;

import com.cytario.actransit.listeners.INoticeApiListener;
import com.cytario.actransit.model.Notice;
import com.cytario.actransit.model.Service;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeAPIHelper {
    private Context context;
    private String url;
    private String rt, rtdir, stpid;
    private INoticeApiListener listener;

    public NoticeAPIHelper(Context c, String rt, String rtdir, String stopId) {
        this.context = c;
        this.rt = rt;
        this.rtdir = rtdir;
        this.stpid = stopId;
        // Only the stop id and token carry values; rt and rtdir are sent as empty parameters
        // whatever was passed in, so the query filters by stop alone.
        this.url = Constants.BASE_URL + Constants.METHOD_NOTICE + "&rt=" + "" + "&rtdir=" + "" + "&stpid=" + stpid + "&token=" + Constants.TOKEN;
    }

    public NoticeAPIHelper(Context c) {
        this.context = c;
    }

    /**
     * Setters return this for chaining. They change only the stored fields read by the getters,
     * not the URL already built.
     */
    public NoticeAPIHelper setRt(String rt) {
        this.rt = rt;
        return this;
    }

    public NoticeAPIHelper setRtdir(String rtdir) {
        this.rtdir = rtdir;
        return this;
    }

    public NoticeAPIHelper setStpid(String stpid) {
        this.stpid = stpid;
        return this;
    }

    public String getRt() {
        return rt;
    }

    public String getRtdir() {
        return rtdir;
    }

    public String getStpid() {
        return stpid;
    }

    /**
     * Without a connection it shows a short toast and returns, and the listener is never called.
     */
    void callNoticeApi() {
        if (!Common.isInternetConnectionAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                List<Notice> noticeList = new ArrayList<Notice>();
                try {

                    // The expected shape is a bustime-response object holding an sb array of
                    // notices, each with an srvc array of routes. If bustime-response or an
                    // entry's srvc is absent, the resulting exception is caught below and the
                    // listener is not called.
                    JSONObject object = response.optJSONObject("bustime-response");
                    if (!object.isNull("sb")) {
                        JSONArray sbArray = object.optJSONArray("sb");
                        for (int i = 0; i < sbArray.length(); i++) {
                            Notice notice = new Notice();
                            JSONObject sbObject = sbArray.optJSONObject(i);
                            // nm is stored wrapped in h1 and b tags and dtl in p tags. The other
                            // fields are copied as plain strings, and optString gives an empty
                            // string for a missing key.
                            notice.setNm("<h1><b>" + sbObject.optString("nm") + "</b></h1>");
                            notice.setSbj(sbObject.optString("sbj"));
                            notice.setDtl("<p>" + sbObject.optString("dtl") + "</p>");
                            notice.setBrf(sbObject.optString("brf"));
                            notice.setPrty(sbObject.optString("prty"));
                            notice.setRtpidatafeed(sbObject.optString("rtpidatafeed"));
                            notice.setMod(sbObject.optString("mod"));
                            notice.setUrl(sbObject.optString("url"));
                            JSONArray serviceArray = sbObject.optJSONArray("srvc");
                            List<Service> list = new ArrayList<Service>();
                            // Each route's rt becomes one Service. setServices runs inside the
                            // loop with the same list, so an empty srvc array leaves the notice's
                            // services unset.
                            for (int j = 0; j < serviceArray.length(); j++) {
                                Service service = new Service();
                                JSONObject serviceObject = serviceArray.getJSONObject(j);
                                service.setRt(serviceObject.optString("rt"));
                                list.add(service);
                                notice.setServices(list);
                            }
                            noticeList.add(notice);
                        }
                        if (listener != null)
                            listener.onSuccessResult(noticeList);
                    } else {
                        if (listener != null)
                            listener.onSuccessResult(noticeList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (listener != null) {
                    listener.onFailedResult(responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    public void setListener(INoticeApiListener listener) {
        this.listener = listener;
    }
}
