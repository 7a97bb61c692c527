package com.renlalio.location.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * A date picker opening on today; the listener set last gets the picked year, month (0-based)
 * and day.
 */
class DatePickerFragment : DialogFragment() {

    private var onDateSet: ((Int, Int, Int) -> Unit)? = null

    fun setOnDateSetListener(listener: (year: Int, month: Int, day: Int) -> Unit) {
        onDateSet = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        return DatePickerDialog(
            requireContext(),
            { _, year, month, day -> onDateSet?.invoke(year, month, day) },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }
}
