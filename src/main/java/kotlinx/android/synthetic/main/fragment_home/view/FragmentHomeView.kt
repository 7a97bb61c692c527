// Stands in for the Kotlin Android Extensions accessors of layout fragment_home (view form).
package kotlinx.android.synthetic.main.fragment_home.view

import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renlalio.location.R

/**
 * Each accessor searches the receiver view and its descendants again on every read, with no
 * caching. A caller that reads one many times may keep the result in a local variable.
 */
val View.friendRecyclerView: RecyclerView get() = findViewById(R.id.friendRecyclerView)
val View.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)
val View.addFriendBtn: View get() = findViewById(R.id.addFriendBtn)
val View.addFriendBtn2: View get() = findViewById(R.id.addFriendBtn2)
val View.tryUse: View get() = findViewById(R.id.tryUse)
val View.lastAddress: TextView get() = findViewById(R.id.lastAddress)
val View.myItemDate: TextView get() = findViewById(R.id.myItemDate)
val View.notPermission: View get() = findViewById(R.id.notPermission)
/**
 * The result is cast to the declared type at the call site, so a view of another class under this
 * id throws ClassCastException when read.
 */
val View.notPermissionSwitcher: ViewSwitcher get() = findViewById(R.id.notPermissionSwitcher)
