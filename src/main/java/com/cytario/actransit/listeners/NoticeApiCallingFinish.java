/*
 * Callback signalling that a notice call finished, with an int value.
 */
package com.cytario.actransit.listeners;

public interface NoticeApiCallingFinish {
    void onNoticeCallFinish(int value);
}
