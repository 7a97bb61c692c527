/*
 * Lists urgent contacts by phone and creation time, and forwards each delete tap to a callback set
 * by the owner. The adapter never removes items itself, so after a delete the owner must pass the
 * new list to setData.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.bean.UrgentBean

/**
 * The urgent contacts, each with a delete button.
 */
class UrgentAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private var listData: List<UrgentBean> = emptyList()

    /**
     * Returns the same list object last given to setData.
     */
    val data: List<UrgentBean>
        get() = listData

    private var deleteAction: ((UrgentBean) -> Unit)? = null

    fun setData(list: List<UrgentBean>) {
        listData = list
        // Rebinds every row, because the new list is not diffed against the old one.
        notifyDataSetChanged()
    }

    fun setDeleteAction(action: (UrgentBean) -> Unit) {
        deleteAction = action
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_urgent, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = data[position]
        holder.setText(R.id.urgentPhone, bean.fred_phone)
        holder.setText(R.id.urgentTime, "添加于 ${bean.create_time}")
        // The listener is replaced on every bind, so a recycled row always deletes the bean it
        // currently shows. With no delete action set, the tap does nothing.
        holder.getView<View>(R.id.urgentDelete).setOnClickListener {
            deleteAction?.invoke(bean)
        }
    }

    override fun getItemCount(): Int = data.size
}
