/*
 * Mutable notice record with string fields, a Service list and a nested list of Notice objects,
 * each set and read through plain accessors. Because it is Serializable and declares no transient
 * fields, every field is written by default, including the nested notices and services.
 */
package com.cytario.actransit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Notice implements Serializable
{
    /**
     * The short field names such as nm and sbj are stored and returned exactly as given; no
     * accessor trims or checks them.
     */
    private  String nm;
    private  String sbj;
    private  String dtl;
    private  String brf;
    private String prty;
    private  String rtpidatafeed;
    private  String mod;
    private  String url;
    /**
     * Null until setServices is called; its Service objects must be serializable for a Notice to
     * serialize.
     */
    private  List<Service> services;
    /**
     * Starts empty rather than null; setNoticeList replaces this list object instead of copying
     * into it.
     */
    private List<Notice> noticeList = new ArrayList<>();

    public void setNm(String nm) {
        this.nm = nm;
    }

    public void setSbj(String sbj) {
        this.sbj = sbj;
    }

    public void setDtl(String dtl) {
        this.dtl = dtl;
    }

    public void setBrf(String brf) {
        this.brf = brf;
    }

    public void setPrty(String prty) {
        this.prty = prty;
    }

    public void setRtpidatafeed(String rtpidatafeed) {
        this.rtpidatafeed = rtpidatafeed;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }


    public String getNm() {
        return nm;
    }

    public String getSbj() {
        return sbj;
    }

    public String getDtl() {
        return dtl;
    }

    public String getBrf() {
        return brf;
    }

    public String getPrty() {
        return prty;
    }

    public String getRtpidatafeed() {
        return rtpidatafeed;
    }

    public String getMod() {
        return mod;
    }

    public String getUrl() {
        return url;
    }

    public List<Service> getServices() {
        return services;
    }

    public List<Notice> getNoticeList() {
        return noticeList;
    }

    public void setNoticeList(List<Notice> noticeList) {
        this.noticeList = noticeList;
    }
}
