package com.renlalio.location.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * A 24-hour time picker opening on the current time; the listener set last gets the picked hour
 * and minute.
 */
class TimePickerFragment : DialogFragment() {

    private var onTimeSet: ((Int, Int) -> Unit)? = null

    fun setOnTimeSetListener(listener: (hour: Int, minute: Int) -> Unit) {
        onTimeSet = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        return TimePickerDialog(
            requireContext(),
            { _, hour, minute -> onTimeSet?.invoke(hour, minute) },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true
        )
    }
}
