/*
 * Implemented by FragmentGenericReport, which registers itself with GenericReportActivity to
 * receive report refresh requests for a model.
 */
package com.cytario.actransit.more;

public interface ReportRefreshListener {
    void onRefreshReports(MoreModel model);
}
