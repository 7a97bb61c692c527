/*
 * Caches findViewById lookups per view id in a SparseArray, so each id is searched in the item
 * view only once per holder.
 */
package com.renlalio.baselibrary.adapter

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Finds the item's views by id once and keeps them. */
open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val views = SparseArray<View>()

    /**
     * The cast is unchecked. A wrong type argument therefore surfaces as a ClassCastException
     * where the result is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T =
        (views[id] ?: itemView.findViewById<View>(id).also { views.put(id, it) }) as T


    fun setText(id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }
}
