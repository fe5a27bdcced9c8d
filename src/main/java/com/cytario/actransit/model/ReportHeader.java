package com.cytario.actransit.model;

/**
 * Section header of the report list: the report type it heads.
 */
public class ReportHeader {
    private String header;

    public void setHeader(String header) {
        this.header = header;
    }
}
