/*
 * Callback pair through which MyAPICallingClass.downloadFile reports a download's outcome.
 */
package com.cytario.actransit.ws;

import okhttp3.Response;

public interface DownloadListener {

    void onDownloaded(Response mResponse);

    void onDownloadFailed(Response mResponse);
}
