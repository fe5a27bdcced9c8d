/*
 * A serializable holder filled through setters. Only title, message and date have getters.
 * sent_date keeps the raw text, while date is a separate value the caller sets, so the two agree
 * only if both are set from the same source.
 */
package com.cytario.actransit.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One pushed notification as listed by ActivityNotification. date is sent_date parsed, for sorting.
 */
public class NoticeNotification implements Serializable {
    private String id;
    private String topic;
    private String title;
    private String message;
    private String sent_date;
    /**
     * Null until setDate is called; anything that sorts by getDate must set it first.
     */
    private Date date;

    public void setId(String id) {
        this.id = id;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSent_date(String sent_date) {
        this.sent_date = sent_date;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
