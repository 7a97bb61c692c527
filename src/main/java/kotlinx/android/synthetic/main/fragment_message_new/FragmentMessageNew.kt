// Stands in for the Kotlin Android Extensions accessors of layout fragment_message_new.
package kotlinx.android.synthetic.main.fragment_message_new

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.renlalio.location.R

/**
 * Every accessor goes through requireView, which throws IllegalStateException while the fragment
 * has no view. That happens before onCreateView and after onDestroyView, so these are only usable
 * in between. Each read searches the view tree again.
 */
val Fragment.messageViewPager: ViewPager get() = requireView().findViewById(R.id.messageViewPager)
val Fragment.friendMessage: View get() = requireView().findViewById(R.id.friendMessage)
val Fragment.helpMessage: View get() = requireView().findViewById(R.id.helpMessage)
val Fragment.placeReminder: View get() = requireView().findViewById(R.id.placeReminder)
val Fragment.sysMsg: View get() = requireView().findViewById(R.id.sysMsg)
val Fragment.friendRed: View get() = requireView().findViewById(R.id.friendRed)
val Fragment.helpRed: View get() = requireView().findViewById(R.id.helpRed)
val Fragment.placeRed: View get() = requireView().findViewById(R.id.placeRed)
val Fragment.sysMsgRed: View get() = requireView().findViewById(R.id.sysMsgRed)
