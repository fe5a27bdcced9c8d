/*
 * Callback receiving the MoreModel item that was clicked.
 */
package com.cytario.actransit.listeners;

import com.cytario.actransit.more.MoreModel;

public interface IMoreItemListener {
    public void onMoreItemClicked(MoreModel item);
}
