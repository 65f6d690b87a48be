package mobi.calrono.appsv2;

/**
 * Work that outlives a screen of a report (a document download, say), registered on
 * AppReportActivity under a key so a later screen can find it again.
 */
public interface ReportObserver {
}
