/*
 * Callbacks through which MyAPICallingClass.getResponse delivers a body or an error.
 */
package com.cytario.actransit.ws;

public interface MyAPICallingClassListener {

	public void onResponse(String response);

	public void onError(String error, int error_code);

	public void onFinish();
}
