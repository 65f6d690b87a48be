package mobi.calrono.app.base;

import mobi.calrono.app.stages.ProcessDefinition;

/**
 * A screen that holds a loaded app definition (process) and hands it to what it hosts.
 */
public interface ReportDataProvider {

    ProcessDefinition getReportData();
}
