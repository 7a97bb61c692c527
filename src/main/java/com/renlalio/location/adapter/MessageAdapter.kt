/*
 * Renders messages with a different layout per kind, choosing a view type from each MessageBean's
 * type and status. getItemViewType maps a bean to a LayoutType id, onCreateViewHolder inflates the
 * layout for that id, and onBindViewHolder maps the id back to the enum to fill the fields. Kinds
 * that are not recognized get view type 0, which matches no LayoutType, so they appear as an empty
 * View with nothing bound. Friend-request rows forward agree and reject taps through callbacks,
 * and itemChange refreshes one message in place.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.bean.MessageBean

class MessageAdapter(listData: List<MessageBean>) : RecyclerView.Adapter<BaseViewHolder>() {


    /**
     * Holds the list that was passed in, not a copy, and setData only swaps this reference.
     */
    private var listData = listData

    /**
     * All ids are negative, so none of them collides with 0, the fallback view type. urgent and
     * reminder share one layout but remain separate types so onBindViewHolder can give them
     * different labels.
     */
    enum class LayoutType(val type: Int, val layout: Int) {
        sys(-1, R.layout.item_message_sys),
        friendHandled(-2, R.layout.item_message_friends_handled),
        friendUnhandled(-3, R.layout.item_message_friends_unhandled),
        urgent(-4, R.layout.item_message_notice),
        reminder(-5, R.layout.item_message_notice)
    }

    fun setData(data: List<MessageBean>) {
        listData = data
        notifyDataSetChanged()
    }

    var agreeAction: ((MessageBean) -> Unit)? = null
    var rejectAction: ((MessageBean) -> Unit)? = null

    /**
     * Finds the message with equals. Because the adapter holds the caller's list, a bean edited in
     * place is redrawn by this call, and a message not in the list is ignored.
     */
    fun itemChange(message: MessageBean) {
        val index = listData.indexOf(message)
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Out-of-range positions fall back to type 0, the same as an unknown message type.
        if (position < 0 || position >= listData.size) {
            return 0
        }
        val messageBean = listData[position]
        return when (messageBean.type) {
            1 -> {
                // Type 1 with status 1 maps to friendUnhandled (-3). Any other status, for example
                // 2, maps to friendHandled (-2).
                if (messageBean.status == 1) LayoutType.friendUnhandled.type else LayoutType.friendHandled.type }
            2 -> {
                LayoutType.urgent.type }
            3 -> {
                LayoutType.sys.type
            }
            4 -> {
                LayoutType.reminder.type
            }
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // A view type with no matching LayoutType, such as 0, gets a blank View so a holder still
        // exists for that position.
        val layout = LayoutType.values().firstOrNull { it.type == viewType }?.layout
        val view = if (layout == null) {
            View(parent.context)
        } else {
            LayoutInflater.from(parent.context)
                .inflate(layout, parent, false)
        }
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // Recomputes the type from the position through getItemViewType, so binding and creation
        // follow the same mapping.
        val type = LayoutType.values().firstOrNull { it.type == getItemViewType(position) }
        val messageBean = listData[position]
        when (type) {
            LayoutType.sys -> {
                holder.setText(R.id.msgLabel, "系统消息")
                holder.setText(R.id.msgContent, messageBean.textContent)
                holder.setText(R.id.msgData, messageBean.update_time)
            }
            LayoutType.reminder -> {
                holder.setText(R.id.msgLabel, "地点提醒")
                holder.setText(R.id.msgContent, messageBean.textContent)
                holder.setText(R.id.msgData, messageBean.update_time)

            }
            LayoutType.friendHandled -> {
                holder.setText(R.id.msgLabel, "好友请求")
                holder.setText(R.id.msgContent, messageBean.textContent)
                holder.setText(R.id.msgData, messageBean.update_time)
                val textView = holder.getView<TextView>(R.id.requestResult)
                // Both the selected state and the text follow isAgree, so rebinding after isAgree
                // changes updates both.
                textView.isSelected=messageBean.isAgree
                if (messageBean.isAgree) {
                    textView.text = "已同意"
                } else {
                    textView.text = "已拒绝"
                }
            }
            LayoutType.friendUnhandled -> {
                holder.setText(R.id.msgLabel, "好友请求")
                holder.setText(R.id.msgData, messageBean.update_time)
                holder.setText(R.id.msgContent, messageBean.textContent)
                // When isMySelfSend is true, the agree and reject controls are hidden and no
                // listeners are attached in this bind.
                if (messageBean.isMySelfSend) {
                    holder.getView<View>(R.id.handledView).visibility = View.GONE
                } else {
                    holder.getView<View>(R.id.handledView).visibility = View.VISIBLE
                    // Both listeners capture the bean from this bind, so a tap reports the message
                    // the row currently shows.
                    holder.getView<View>(R.id.rejectBtn).setOnClickListener {
                        rejectAction?.invoke(messageBean)
                    }
                    holder.getView<View>(R.id.agreeBtn).setOnClickListener {
                        agreeAction?.invoke(messageBean)
                    }
                }
            }
            LayoutType.urgent -> {
                holder.setText(R.id.msgLabel, "紧急消息")
                holder.setText(R.id.msgData, messageBean.update_time)
                holder.setText(R.id.msgContent, messageBean.textContent)
            }
            else -> {}
        }

    }

    override fun getItemCount(): Int {
        return listData.size
    }


}
