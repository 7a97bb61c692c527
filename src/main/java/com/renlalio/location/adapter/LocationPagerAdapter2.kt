/*
 * Binds UserBean cards from item_location_friend_item into a RecyclerView, backed by an internal
 * list that the constructor or setData fills. getCurrentItem lets the caller read the bean at a
 * given page position. Taps on a card's track button are logged with clickStatistics and then
 * forwarded through toSeeAction. The current user's card hands its permission switcher and view to
 * notPermissionAction.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.view.MosaicTextView

class LocationPagerAdapter2(listData: List<UserBean>) :
    RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Indexes the backing list directly, so a position outside 0 until itemCount throws
     * IndexOutOfBoundsException.
     */
    fun getCurrentItem(position: Int): UserBean {
        return listData[position]
    }

    /**
     * Clears and refills the internal list rather than keeping the caller's list object.
     */
    fun setData(list: List<UserBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()

    }

    var toSeeAction: ((UserBean) -> Unit)? = null

    var addFriendsAction: ((UserBean) -> Unit)? = null

    var preAction: ((UserBean) -> Unit)? = null

    var nextAction: ((UserBean) -> Unit)? = null

    var notPermissionAction: ((ViewSwitcher, View) -> Unit)? = null

    private val listData = arrayListOf<UserBean>()

    /**
     * Relies on the listData property being declared above it, because Kotlin runs property
     * initializers and init blocks in source order.
     */
    init {
        this.listData.addAll(listData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_location_friend_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // With exactly one item, the card is reset to full scale; with more items, scale is left
        // to whatever else set it.
        if (itemCount == 1) {
            holder.itemView.also {
                it.scaleY = 1f
                it.scaleX = 1f
            }
        }
        val data = listData[position]
        holder.setText(R.id.myselfIcon, data.user_mobile.take(3))
        // Keeps only the first ten characters of create_time, or all of them if the string is
        // shorter.
        holder.setText(R.id.lastDate, data.create_time.take(10))
        holder.setText(R.id.myselfLabel, data.remark)
        holder.getView<TextView>(R.id.currentLocation).text = "最后位置:" + data.address
        // Only the card whose bean equals HomeViewModel.myselfUserBean calls notPermissionAction;
        // other cards skip it.
        if (data == HomeViewModel.myselfUserBean) {
            notPermissionAction?.invoke(
                holder.getView<ViewSwitcher>(R.id.notPermissionSwitcher),
                holder.getView(R.id.notPermission)
            )
        }
        // Position 0 is always shown, and later positions are masked unless UserInfo2.isCanUseVip
        // is true.
        holder.getView<MosaicTextView>(R.id.currentLocation)
            .setMosaic(position != 0 && !UserInfo2.isCanUseVip)
        holder.getView<View>(R.id.myTrack).setOnClickListener {
            // The event is logged before the tap is forwarded, and it is logged even when
            // toSeeAction is null.
            clickStatistics("40001_map_track")
            toSeeAction?.invoke(data)
        }

    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
