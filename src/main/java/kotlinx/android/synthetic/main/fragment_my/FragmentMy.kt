// Stands in for the Kotlin Android Extensions accessors of layout fragment_my.
package kotlinx.android.synthetic.main.fragment_my

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renlalio.location.R

/**
 * Each read calls requireView, so it throws IllegalStateException outside the fragment's view
 * lifetime, and then searches the hierarchy anew. The generic findViewById result is cast to the
 * declared property type, so a TextView accessor fails with ClassCastException if the layout holds
 * another view class under that id.
 */
val Fragment.myHead: View get() = requireView().findViewById(R.id.myHead)
val Fragment.userName: TextView get() = requireView().findViewById(R.id.userName)
val Fragment.vipValidity: TextView get() = requireView().findViewById(R.id.vipValidity)
val Fragment.openHuiy: View get() = requireView().findViewById(R.id.openHuiy)
val Fragment.shareFriend: View get() = requireView().findViewById(R.id.shareFriend)
val Fragment.question: View get() = requireView().findViewById(R.id.question)
val Fragment.feedback: View get() = requireView().findViewById(R.id.feedback)
val Fragment.logOut: View get() = requireView().findViewById(R.id.logOut)
val Fragment.scrollView: View get() = requireView().findViewById(R.id.scrollView)
val Fragment.aboutUs: View get() = requireView().findViewById(R.id.aboutUs)
val Fragment.myMessage: View get() = requireView().findViewById(R.id.myMessage)
val Fragment.useTutorial: View get() = requireView().findViewById(R.id.useTutorial)
val Fragment.permission: View get() = requireView().findViewById(R.id.permission)
