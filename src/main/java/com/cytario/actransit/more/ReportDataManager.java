/*
 * Lazily created process-wide singleton. getInstance is synchronized, so concurrent first calls
 * still create only one instance. Its package-private reportArrayList starts as null.
 */
package com.cytario.actransit.more;

import com.cytario.actransit.Report;

import java.util.ArrayList;

public class ReportDataManager {
    private static ReportDataManager mInstance;

    private ReportDataManager() {
    }

    public static synchronized ReportDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new ReportDataManager();
        }
        return mInstance;
    }

    ArrayList<Report> reportArrayList;
}
