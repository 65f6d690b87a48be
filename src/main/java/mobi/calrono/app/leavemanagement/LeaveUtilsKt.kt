/*
 * Formats numbers to at most one decimal place and shows string-resource toasts.
 */
@file:JvmName("LeaveUtilsKt")

package mobi.calrono.app.leavemanagement

import android.content.Context
import android.widget.Toast
import java.text.DecimalFormat

/**
 * With this pattern, 3.0 formats as "3" and 1.5 as "1.5".
 */
private val decimalFormat = DecimalFormat("#.#")

fun formatDecimal(d: Double): String {
    return decimalFormat.format(d)
}

fun Context.showToast(messageRes: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, getString(messageRes), duration).show()
}
