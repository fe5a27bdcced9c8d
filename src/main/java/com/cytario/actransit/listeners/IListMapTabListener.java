/*
 * Callback reporting which list or map tab index was selected.
 */
package com.cytario.actransit.listeners;

public interface IListMapTabListener {
    public void onListMapTabListener(int index);
}
