/*
 * Callback that hands a schedule link URL, as a string, to its implementer.
 */
package com.cytario.actransit.listeners;

public interface IBusScheduleLinkListener {
    void onBusScheduleLinkClick(String url);
}
