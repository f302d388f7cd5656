/*
 * Generic RecyclerView adapter that inflates one layout for every row and leaves binding to
 * subclasses through bindItem, which receives the holder, the item and its position. The adapter
 * owns the item list; setItems and addItem change it and refresh the whole list. getItems returns
 * that same mutable list, so edits made through it show only after a notify call.
 */
package com.lanletec.watermark.ui.base

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRvAdapter<T> : RecyclerView.Adapter<BaseRvAdapter.BaseViewHolder> {

    private val context: Context

    private var items = mutableListOf<T>()

    private val layoutId: Int

    private var itemHeight = -1

    constructor(context: Context, layoutId: Int) : super() {
        this.context = context
        this.layoutId = layoutId
    }


    abstract fun bindItem(holder: BaseViewHolder, item: T, position: Int)


    fun getItems() = items

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        bindItem(holder, items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Inflating against the parent without attaching gives the view layoutParams, which the
        // item height below needs.
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        // itemHeight starts at -1, which keeps the height given in the layout.
        if (itemHeight != -1) view.layoutParams.height = itemHeight
        return BaseViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    fun setItems(newItems: List<T>?) {
        // A null or empty list leaves the current items in place.
        if (newItems != null && newItems.isNotEmpty()) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }
    }

    fun addItem(item: T) {
        // An item already present, by equals, is not added again, but the list is refreshed either
        // way.
        if (!items.contains(item))
            items.add(item)
        notifyDataSetChanged()
    }


    class BaseViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val mViews by lazy { SparseArray<View>() }

        fun <T : View> findView(id: Int): T {
            // Each holder caches views by id in mViews, so findViewById runs once per id; the cast
            // is unchecked, so T must match the view's real type.
            var v: View? = mViews[id]
            if (v == null) {
                v = itemView.findViewById(id)
                mViews.put(id, v)
            }
            return v as T
        }


        fun setImageRes(id: Int, resId: Int) {
            findView<ImageView>(id).setImageResource(resId)
        }


        fun setText(id: Int, text: String) {
            findView<TextView>(id).text = text
        }

    }
}
