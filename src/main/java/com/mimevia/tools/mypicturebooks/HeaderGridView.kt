/*
 * A GridView that can show full-width header rows above the items of an ordinary ListAdapter. Each
 * added header is placed in a FullWidthFixedViewLayout container. If any headers exist when
 * setAdapter runs, the caller's adapter is wrapped in HeaderViewGridAdapter. That wrapper turns
 * each header into one whole row, fills the row's other columns with invisible placeholders, and
 * shifts adapter positions past those rows. onMeasure passes the grid's current column count to
 * the wrapper after every measure, so the row arithmetic follows layout changes.
 */
package com.mimevia.tools.mypicturebooks

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ListAdapter
import android.widget.WrapperListAdapter

class HeaderGridView(context : Context, attrs : AttributeSet) : GridView(context, attrs) {
/**
 * Positions are laid out this way: the first headersCount × mNumColumns positions hold headers,
 * one row each, with the header in column 0 and placeholders in the other columns. Each later
 * position p maps to adapter position p − headersCount × mNumColumns. Example with 2 headers and 3
 * columns: positions 0 and 3 are headers, 1, 2, 4 and 5 are placeholders, and 6 is adapter item 0.
 */
private class HeaderViewGridAdapter(private val mHeaderViewInfos : ArrayList<FixedViewInfo>?, private val mAdapter : ListAdapter?) : WrapperListAdapter, Filterable {
    private val mDataSetObservable: DataSetObservable = DataSetObservable()
    /**
     * Starts at 1 and changes only through setNumColumns.
     */
    private var mNumColumns: Int
    private val mIsFilterable: Boolean
    private var mAreAllFixedViewsSelectable: Boolean

    /**
     * init throws on a null list, so this is non-null on any built instance.
     */
    val headersCount : Int?
        get() {
            return mHeaderViewInfos?.size
        }

    override fun isEmpty() : Boolean {
        // Placeholders are not counted here, so the wrapper is empty only when it has no headers
        // and no adapter items.
        return (mAdapter == null || mAdapter.isEmpty) && headersCount == 0
    }

    init {
        mNumColumns = 1
        mIsFilterable = mAdapter is Filterable

        if(mHeaderViewInfos == null) {
            throw IllegalArgumentException("headerViewInfos cannot be null")
        }
        // Computed once here from the headers present at construction.
        mAreAllFixedViewsSelectable = areAllListInfosSelectable(mHeaderViewInfos)

    }

    /**
     * Positions are divided by this value and taken modulo it, so it must be at least 1. Observers
     * are notified only on a real change, so the call made on every onMeasure is silent while the
     * column count stays the same.
     */
    fun setNumColumns(numColumns: Int) {
        if(numColumns < 1) {
            throw IllegalArgumentException("Number of columns must be 1 or more");
        }

        if (mNumColumns != numColumns) {
            mNumColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    /**
     * A null list counts as all selectable.
     */
    private fun areAllListInfosSelectable(infos : ArrayList<FixedViewInfo>?) : Boolean {
        if (infos!= null) {
            for (info : FixedViewInfo in infos) {
                if(!info.isSelectable) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Example: 2 headers, 3 columns and 5 adapter items give 2 × 3 + 5 = 11.
     */
    override fun getCount() : Int {
        if(mAdapter != null) {
            return (headersCount?.times(mNumColumns) ?: 0) + mAdapter.count
        } else {
            return headersCount?.times(mNumColumns) ?: 0
        }
    }

    override fun areAllItemsEnabled(): Boolean {
        // With no wrapped adapter this returns true whatever the headers' selectability.
        return if(mAdapter != null) mAreAllFixedViewsSelectable && mAdapter.areAllItemsEnabled() else true
    }

    override fun isEnabled(position: Int) : Boolean {
        // Header
        val numHeadersAndPlaceholders = headersCount?.times(mNumColumns) ?: 0
        if(position < numHeadersAndPlaceholders) {
            // Only column 0 of a header row can be enabled, and only if that header is selectable.
            // With 3 columns, position 4 gives 4 % 3 = 1, so it is a disabled placeholder.
            return position % mNumColumns == 0 && mHeaderViewInfos?.get(position / mNumColumns)?.isSelectable == true
        }

        // Adapter
        val adjPosition = position - numHeadersAndPlaceholders
        var adapterCount = 0
        if(mAdapter != null) {
            adapterCount = mAdapter!!.count
            // A position past the last adapter item falls through to the throw below.
            if(adjPosition < adapterCount) {
                return mAdapter!!.isEnabled(adjPosition)
            }
        }

        // Off-limits positions throw an ArrayIndexOutOfBoundsException
        throw ArrayIndexOutOfBoundsException(position)
    }

    override fun getItem(position: Int) : Any? {
        // Header
        val numHeadersAndPlaceholders = headersCount?.times(mNumColumns) ?: 0
        if(position < numHeadersAndPlaceholders) {
            // Placeholders have no item. With 3 columns, position 3 is header 3 / 3 = 1, so it
            // returns that header's data.
            return if(position % mNumColumns == 0) mHeaderViewInfos?.get(position / mNumColumns)?.data else null
        }

        // Adapter
        val adjPosition = position - numHeadersAndPlaceholders
        var adapterCount = 0
        if(mAdapter != null) {
            adapterCount = mAdapter!!.count
            if(adjPosition < adapterCount) {
                return mAdapter!!.getItem(adjPosition)
            }
        }

        // Off-limits positions throw an ArrayIndexOutOfBoundsException
        throw ArrayIndexOutOfBoundsException(position)
    }

    /**
     * Headers, placeholders and positions out of range all get the id -1.
     */
    override fun getItemId(position: Int) : Long {
        val numHeadersAndPlaceholders = headersCount?.times(mNumColumns) ?: 0
        if (mAdapter != null && position >= numHeadersAndPlaceholders) {
            val adjPosition = position - numHeadersAndPlaceholders
            if (adjPosition < mAdapter!!.count) {
                return mAdapter!!.getItemId(adjPosition)
            }
        }
        return -1
    }

    override fun hasStableIds(): Boolean {
        return mAdapter?.hasStableIds() ?: false
    }

    override fun getView(position : Int, convertView : View?, parent : ViewGroup) : View? {
        // Header
        val numHeadersAndPlaceholders = headersCount?.times(mNumColumns) ?: 0
        if(position < numHeadersAndPlaceholders) {
            // Every cell of a header row reads the same header's container; with 3 columns,
            // positions 3 to 5 all read header 1.
            val headerViewContainer = mHeaderViewInfos?.get(position / mNumColumns)?.viewContainer
            if(headerViewContainer != null) {
                // The other columns of a header row get invisible placeholder views
                if(position % mNumColumns != 0) {
                    // getItemViewType gives placeholders their own type, so a recycled convertView
                    // here comes from placeholder cells. The placeholder copies the header
                    // container's current height so the row keeps that height in every column.
                    val dummyView = convertView ?: View(parent.context)
                    with(dummyView) {
                        visibility = View.INVISIBLE
                        minimumHeight = headerViewContainer.height
                    }
                    return dummyView
                }
                // Column 0 returns the header's own container, never a recycled view.
                return headerViewContainer
            }
        }

        // Adapter
        val adjPosition = position - numHeadersAndPlaceholders
        var adapterCount = 0
        if (mAdapter != null) {
            adapterCount = mAdapter!!.count
            if (adjPosition < adapterCount) {
                return mAdapter!!.getView(adjPosition, convertView, parent)
            }
        }

        // Off-limits positions throw an ArrayIndexOutOfBoundsException
        throw ArrayIndexOutOfBoundsException(position)
    }

    /**
     * Header cells return ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which AbsListView does not recycle, so
     * a header container is not handed back as a convertView for another position.
     */
    override fun getItemViewType(position : Int) : Int {
        val numHeadersAndPlaceholders = headersCount?.times(mNumColumns) ?: 0

        // Header placeholders
        if (position < numHeadersAndPlaceholders && position % mNumColumns != 0) {
            // The placeholder type is the first index past the wrapped adapter's own types, and it
            // is the extra slot counted by getViewTypeCount; without an adapter it is 1.
            return if (mAdapter != null) mAdapter!!.viewTypeCount else 1
        }

        // Adapter
        if(mAdapter != null && position >= numHeadersAndPlaceholders) {
            val adjPosition = position - numHeadersAndPlaceholders
            val adapterCount = mAdapter!!.count

            if (adjPosition < adapterCount) {
                return mAdapter!!.getItemViewType(adjPosition)
            }
        }

        // Headers and off-limits positions
        return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
    }

    override fun getViewTypeCount() : Int {
        // One type more than the wrapped adapter has, for placeholders; the 2 used without an
        // adapter matches placeholder type 1.
        return if(mAdapter != null) mAdapter!!.viewTypeCount + 1 else 2
    }

    /**
     * An observer is registered both here, for header and column changes, and on the wrapped
     * adapter, for that adapter's data changes. unregisterDataSetObserver removes it from both in
     * the same way.
     */
    override fun registerDataSetObserver(observer : DataSetObserver) {
        mDataSetObservable.registerObserver(observer)
        mAdapter?.registerDataSetObserver(observer)
    }

    override fun unregisterDataSetObserver(observer : DataSetObserver) {
        mDataSetObservable.unregisterObserver(observer)
        mAdapter?.unregisterDataSetObserver(observer)
    }

    override fun getFilter() : Filter? {
        // Filtering is delegated to the wrapped adapter, and is null when that adapter does not
        // implement Filterable.
        return if(mIsFilterable) (mAdapter as Filterable).filter else null
    }

    override fun getWrappedAdapter(): ListAdapter? {
        return mAdapter
    }

    /**
     * Reaches only observers registered through this wrapper; changes in the wrapped adapter reach
     * observers through their own registration on it.
     */
    fun notifyDataSetChanged() {
        mDataSetObservable.notifyChanged()
    }
}

init {
    initHeaderGridView()
}

/**
 * setAdapter passes this same list instance to HeaderViewGridAdapter, so headers added later
 * change the wrapper's headersCount directly.
 */
private val mHeaderViewInfos = ArrayList<FixedViewInfo>()
val headerViewCount : Int
    get() = mHeaderViewInfos.size

private fun initHeaderGridView() {
    // Calls super directly because this class's own setClipChildren ignores its argument.
    super.setClipChildren(false)
}

/**
 * numColumns can change during super.onMeasure, so the wrapper is given the count after it;
 * setNumColumns notifies observers only when the value differs.
 */
override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    val adapter = adapter
    if (adapter is HeaderViewGridAdapter) {
        adapter.setNumColumns(numColumns)
    }
}

/**
 * Ignores every call, so clipChildren stays false as set in initHeaderGridView.
 */
override fun setClipChildren(clipChildren: Boolean) {}

/**
 * A header can be added before any adapter is set, or while the adapter is this grid's wrapper. An
 * adapter set while no headers existed is not wrapped, so adding a header afterwards throws.
 */
fun addHeaderView(v: View, data : Any? = null, isSelectable: Boolean = true) {
    val adapter = adapter

    if (adapter != null && adapter !is HeaderViewGridAdapter) {
        throw IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.")
    }

    // The header is wrapped in FullWidthFixedViewLayout so it spans the whole grid rather than one
    // column.
    val info = FixedViewInfo().apply{
        view = v
        viewContainer = FullWidthFixedViewLayout(context).apply {
            addView(v)
        }
        this.data = data
        this.isSelectable = isSelectable
    }
    mHeaderViewInfos.add(info)

    // Notifies observers so the grid picks up the new count, which the wrapper reads from the
    // shared list.
    if (adapter != null) {
        (adapter as HeaderViewGridAdapter).notifyDataSetChanged()
    }
}

override fun setAdapter(adapter: ListAdapter) {
    // With no headers the adapter is set unwrapped, and any later addHeaderView throws.
    if (mHeaderViewInfos.size > 0) {
        val bubbledAdapter = HeaderViewGridAdapter(mHeaderViewInfos, adapter)
        // 1 is the wrapper's default column count, so only a larger count has to be passed in.
        if (numColumns > 1) {
            bubbledAdapter.setNumColumns(numColumns)
        }
        super.setAdapter(bubbledAdapter)
    } else {
        super.setAdapter(adapter)
    }
}

/**
 * A [FrameLayout] that stretches a header view across the full inner width of this grid.
 */
private inner class FullWidthFixedViewLayout(context : Context) : FrameLayout(context) {
/**
 * The width is the grid's measured width minus its horizontal padding, and the incoming mode is
 * kept. Example: a grid 1080 wide with 16 padding on each side gives 1048.
 */
override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(
            MeasureSpec.makeMeasureSpec(
                    this@HeaderGridView.measuredWidth - this@HeaderGridView.paddingLeft - this@HeaderGridView.paddingRight,
                    MeasureSpec.getMode(widthMeasureSpec)
            ),
            heightMeasureSpec
    )
}
}

/**
 * view is the caller's header and viewContainer is what getView returns for column 0. data is what
 * getItem returns for that cell, and isSelectable decides isEnabled.
 */
private class FixedViewInfo {
    var view: View? = null
    var viewContainer: ViewGroup? = null
    var data : Any? = null
    var isSelectable: Boolean = false
}

companion object
}
