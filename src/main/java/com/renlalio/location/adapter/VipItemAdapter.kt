/*
 * Shows membership plans in a RecyclerView. setData replaces all rows, and onBindViewHolder fills
 * each row with a tag, the description, a per-day price and the full price. Tapping a row writes
 * its position into the currentIndex LiveData and redraws every row, so observers of currentIndex
 * learn which plan was picked; it starts at 0.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.activity.OpenMemberActivity

class VipItemAdapter :RecyclerView.Adapter<BaseViewHolder>(){
    var currentIndex= MutableLiveData(0)
    private val listData=ArrayList<OpenMemberActivity.VipList>()
    fun setData(list:List<OpenMemberActivity.VipList>){
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Each of the first eight positions gets its own view type, so RecyclerView pools never
        // hand a holder from one of them to another; onCreateViewHolder still inflates the same
        // layout for every type.
        if (position<8)return position
        return super.getItemViewType(position)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
       val view= LayoutInflater.from(parent.context).inflate(R.layout.item_vip_list_new,parent,false)
        return BaseViewHolder(view)
    }
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.setText(R.id.limitTime,when(position){
            0->"强烈推荐"
            1->"购买最多"
            else->"体验尝鲜"
        })
        val vipItem= listData[position]
           holder.setText(R.id.des,vipItem.describe)
           // Daily price rounded to two decimals, at least 0.01
           val perDay = vipItem.now_price / vipItem.expire
           // Example: 19.9 over 30 days is about 0.663, then 66.33 + 0.5 = 66.83, truncated to 66,
           // giving 0.66.
           val perDayText = if (perDay < 0.01f) 0.01f else (perDay * 100 + 0.5f).toInt() / 100.0f
           holder.setText(R.id.now,"￥${perDayText}/天")
           holder.getView<TextView>(R.id.old).text = "￥${vipItem.now_price}"
        holder.getView<View>(R.id.limitTime).let {
            val background=it.background
            // The right-hand side runs only when the view has a background, so isEnabled stays
            // unchanged when it is null; id 3 gives level 1, id 4 gives level 0, both disabled,
            // and any other id gives level 2, enabled.
            background?.level=if(vipItem.id==3){
                it.isEnabled=false
                1
            } else if (vipItem.id == 4) {
                it.isEnabled = false
                0
            } else {
                it.isEnabled = true
                2
            }

        }

           // The position is captured at bind time, and the full refresh rebinds every row after
           // the selection changes.
           holder.itemView.setOnClickListener{
               currentIndex.value=position
               notifyDataSetChanged()
           }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
