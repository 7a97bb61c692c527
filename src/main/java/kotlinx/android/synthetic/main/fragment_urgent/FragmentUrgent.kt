// Stands in for the Kotlin Android Extensions accessors of layout fragment_urgent.
package kotlinx.android.synthetic.main.fragment_urgent

import android.view.View
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.location.R

/**
 * Reads go through requireView and fail with IllegalStateException when the fragment has no view.
 * Each read repeats the findViewById search, and the result is cast to the declared type.
 */
val Fragment.urgentRecyclerView: RecyclerView get() = requireView().findViewById(R.id.urgentRecyclerView)
val Fragment.addUrgent: View get() = requireView().findViewById(R.id.addUrgent)
val Fragment.sendHelp: View get() = requireView().findViewById(R.id.sendHelp)
val Fragment.urgentViewSwitcher: ViewSwitcher get() = requireView().findViewById(R.id.urgentViewSwitcher)
val Fragment.urgentView: View get() = requireView().findViewById(R.id.urgentView)
