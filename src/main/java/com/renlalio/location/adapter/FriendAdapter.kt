/*
 * Shows a friend list in a RecyclerView, one item_home_friend row per UserBean, and passes each
 * row's button taps back to the caller through four optional callbacks. The adapter keeps its own
 * list, filled by the constructor or replaced by setData, and changed in place by removeItem.
 * notifyItemChanged(UserBean) refreshes a single row by looking up the bean's position. Each row's
 * expanded-menu state is stored in the bean's isOpen flag, so it survives view recycling.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.view.MosaicTextView

class FriendAdapter(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    private val listData = arrayListOf<UserBean>()
    /**
     * Replaces the contents of the internal list rather than the list object, so later changes to
     * the caller's list do not show up until setData is called again.
     */
    fun setData(list: List<UserBean>) {
        listData.clear()
        // the current user is not listed among the friends
        listData.addAll(list.filter { it != HomeViewModel.myselfUserBean })
        notifyDataSetChanged()
    }

    var friendTrackAction: ((UserBean) -> Unit)? = null
    var reRemarksAction: ((UserBean) -> Unit)? = null
    var deleteFriendAction: ((UserBean) -> Unit)? = null
    var seeSetAction: ((UserBean) -> Unit)? = null

    /**
     * Follows the listData property in the class body, so that property is already initialized
     * when this copies the constructor list. The list is copied as given, without the filter that
     * setData applies.
     */
    init {
        this.listData.addAll(listData)
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_friend, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // A position past the end of the list hides the row instead of indexing out of bounds.
        if (listData.size <= position) {
            holder.itemView.visibility = View.INVISIBLE
            return
        } else {
            holder.itemView.visibility = View.VISIBLE
        }
        val data = listData[position]
        holder.setText(R.id.friendItemName, data.remark)
        holder.setText(R.id.friendItemDate, data.create_time)
        holder.setText(R.id.lastAddress, data.address)
        // Position 0 is never masked, and every later row's address is masked unless
        // UserInfo2.isCanUseVip is true; for example, rows 1 and 2 are masked for a non-VIP user.
        holder.getView<MosaicTextView>(R.id.lastAddress)
            .setMosaic(position != 0 && !UserInfo2.isCanUseVip)
        // The icon shows the first three characters of the remark, or the whole remark if it is
        // shorter.
        holder.setText(R.id.friendItemIcon, data.remark.take(3))
        // Each listener captures the bean from this bind, so a recycled holder reports the bean it
        // was last bound to.
        holder.getView<View>(R.id.friendTrack).setOnClickListener {
            friendTrackAction?.invoke(data)
        }
        holder.getView<View>(R.id.remarks).setOnClickListener {
            reRemarksAction?.invoke(data)
        }
        holder.getView<View>(R.id.deleteFriends).setOnClickListener {
            deleteFriendAction?.invoke(data)
        }
        // The label is chosen from friendHicationHavePermission at bind time, so after a
        // permission change the row must be rebound, for example through
        // notifyItemChanged(UserBean), before the text follows.
        holder.getView<TextView>(R.id.seeSetText).text = if (data.friendHavePermission()) {
            "不让ta看"
        } else {
            "让ta看"
        }
        holder.getView<View>(R.id.seeSet).setOnClickListener {
            seeSetAction?.invoke(data)
        }

        val menuGroupItem = holder.getView<Group>(R.id.menuGroupItem)
        // Visibility is set on every bind from isOpen because recycled holders may still show
        // another bean's menu state.
        if (data.isOpen) {
            menuGroupItem.visibility = View.VISIBLE
        } else {
            menuGroupItem.visibility = View.GONE
        }
        val menu = holder.getView<View>(R.id.menuGroup)
        menu.isSelected = data.isOpen
        // The toggle updates the group and menu's selected state directly, without a notify call.
        menu.setOnClickListener {
            // Flipping isOpen on the bean keeps the state for the next time this row is bound.
            data.isOpen = !data.isOpen
            menu.isSelected = data.isOpen
            if (data.isOpen) {
                menuGroupItem.visibility = View.VISIBLE
            } else {
                menuGroupItem.visibility = View.GONE
            }
        }

    }

    fun notifyItemChanged(userBean: UserBean) {
        // indexOf matches by equals, and a bean that is not in the list is ignored.
        val index = listData.indexOf(userBean)
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    fun removeItem(userBean: UserBean) {
        val index = listData.indexOf(userBean)
        if (index != -1) {
            // The item is removed from the list before notifyItemRemoved so that getItemCount
            // already reflects the removal.
            listData.removeAt(index)
            notifyItemRemoved(index)
        }
    }
}
