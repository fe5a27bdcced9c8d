/*
 * Callback receiving either the Notice list or an error string.
 */
package com.cytario.actransit.listeners;

import com.cytario.actransit.model.Notice;

import java.util.List;

public interface INoticeApiListener
{
    void onSuccessResult(List<Notice> noticeList);
    void onFailedResult(String error);
}
