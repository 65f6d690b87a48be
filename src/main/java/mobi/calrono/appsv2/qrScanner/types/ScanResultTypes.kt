package mobi.calrono.appsv2.qrScanner.types

/**
 * How a scanned code is resolved: looked up among the dropdown's reports, or handed on as it is.
 */
enum class ScanResultTypes {
    DROPDOWN_API, DIRECT
}
