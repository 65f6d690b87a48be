/*
 * Matches a scanned code to a report by loading dropdown options with the scanner's request
 * params. The init block registers both observers on the scanner's lifecycle owner. A non-empty
 * result selects its first option, an empty one reports that no report matched, and a load error
 * is passed on as its message.
 */
package mobi.calrono.appsv2.qrScanner.types

import mobi.calrono.appsv2.dropdown.DropdownState
import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.qrScanner.ScannerView

class DropdownReportMatcher(private val qrTypeCallback:ScannerView, private val dropdownPageInputs: DropdownPageInputs) {

    // Loads the options with the scanner's request params; the first loaded option is taken as the match
    private var viewModel = DropdownState(dropdownPageInputs)
    fun searchReport(qrCode: String) {
        viewModel.loadOptions(qrTypeCallback.reqParams)
    }

    init {
        viewModel.itemsLiveData.observe(qrTypeCallback.lifecycleOwner){
            if(it.size>0){
                qrTypeCallback.onItemSelected(it[0])
            }else{
                qrTypeCallback.showError("No report matched")
            }

        }

        viewModel.errorLiveData.observe(qrTypeCallback.lifecycleOwner){
            // Null error values are ignored.
            if(it!=null) qrTypeCallback.showError(it)
        }
    }
}
