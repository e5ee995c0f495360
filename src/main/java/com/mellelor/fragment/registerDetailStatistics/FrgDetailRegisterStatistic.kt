/*
 * Shows the orders of one register as a paged list with pull-to-refresh, an empty state and
 * tap-to-open. A DetailRegisterStatisticViewModel, built from the arguments or saved state, owns
 * loading, and the fragment observes its state and renders it. The initialLoad flag decides
 * whether a page replaces the list or is appended to it. Scrolling recomputes whether the last row
 * is visible and, through a distinct LiveData, asks the view model for the next page.
 */
package com.mellelor.fragment.registerDetailStatistics

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.posservice.app.R
import com.mellelor.activity.ActFrame
import com.mellelor.cstobj.CstObjOrder
import com.mellelor.cstobj.CstObjRegister
import com.mellelor.fragment.FrgParent
import com.mellelor.lib.LibErrors
import com.mellelor.utils.UtilsLog
import java.io.Serializable

class FrgDetailRegisterStatistic : FrgParent() {
    companion object {
        /**
         * A null bundle becomes an empty one, so the fragment never starts without arguments.
         */
        fun newInstance(args: Bundle?) = FrgDetailRegisterStatistic().apply {
            arguments = args ?: Bundle()
        }

        @JvmStatic fun newInstanceWithRegister(register: CstObjRegister) =
            newInstance(Bundle().apply { putSerializable("ARG.data", register) })

        private fun findEmptyLayout(frg: FrgDetailRegisterStatistic) =
            frg.view?.findViewById<LinearLayout>(R.id.empty_layout)?.apply { setPadding(0, 0, 0, 0) }

        /**
         * Success data is cast to an order list and Error data goes to showError untyped;
         * initialLoad tells the renderer whether this is the first page or a following one.
         */
        private fun handleState(frg: FrgDetailRegisterStatistic, state: DetailRegisterStatisticViewModel.RegisterStatisticState) {
            when (val statistics = state.statistics) {
                is LoadingState.Success<*> -> frg.renderList(statistics.data as ArrayList<CstObjOrder>, state.initialLoad)
                is LoadingState.Loading -> frg.showLoading(state.initialLoad)
                is LoadingState.Error<*> -> frg.showError(statistics.data)
            }
        }

        private fun reloadData(it: FrgDetailRegisterStatistic) {
            it.viewModel?.refresh()
        }

        private fun openOrder(it: FrgDetailRegisterStatistic, position: Int) {
            val intent = Intent(it.activity, ActFrame::class.java).apply {
                putExtra("com.mellelor.activity.ActFrame.KEY_FRAME", "com.mellelor.activity.ActFrame.FRAME_ORDER")
                // The tapped row's order is handed to ActFrame along with a frame key selecting
                // the order frame.
                putExtra("ARG.data", it.adapter.items[position] as Serializable)
            }
            it.startActivity(intent)
        }

        private fun createLayoutManager(frg: FrgDetailRegisterStatistic) =
            LinearLayoutManager(
                frg.context,
                LinearLayoutManager.VERTICAL,
                false)

        /**
         * Only true loads more; the observed data is distinct, so one page is requested each time
         * the last row comes into view, not on every scroll event.
         */
        private fun onLastVisibleChanged(it: FrgDetailRegisterStatistic, b: Boolean) {
            if (b) {
                it.viewModel?.loadNextPage()
            }
        }

        private fun findRecyclerView(frg: FrgDetailRegisterStatistic) =
            frg.view?.findViewById<RecyclerView>(R.id.rv_list)

        private fun findSwipeRefreshLayout(frg: FrgDetailRegisterStatistic) =
            frg.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        private fun createAdapter() = ItemsAdapter()
    }

    private var viewModel: DetailRegisterStatisticViewModel? = null
    /**
     * Looked up on each access, so this is null before the view exists or after it is destroyed.
     */
    private val swipeRefreshLayout: SwipeRefreshLayout? get() = findSwipeRefreshLayout(this)
    private val emptyLayout: LinearLayout? get() = findEmptyLayout(this)
    private val adapter: ItemsAdapter by lazy { createAdapter() }
    /**
     * Assigned in onViewCreated before the scroll listener that reads it is attached.
     */
    private lateinit var layoutManager: LinearLayoutManager
    private val recyclerView: RecyclerView? get() = findRecyclerView(this)
    private val lastVisibleData = MutableLiveData(false)

    /**
     * Drops the footer loading row, then appends only orders not already shown, compared with
     * contains; with [A, B] shown and a page of [B, C], only C is added.
     */
    private fun addNewOrders(list: ArrayList<CstObjOrder>) {
        adapter.removeLoadingItem()
        val orders = list.filter { !adapter.items.contains(it) }
        adapter.addItems(ArrayList(orders))
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the original arguments, so a recreated fragment rebuilds from what
        // saveState wrote; the factory is used only when no view model exists yet for this
        // fragment.
        val arguments = savedInstanceState ?: arguments
        viewModel = ViewModelProvider(
            this, DetailRegisterStatisticViewModel.createWithFactory(arguments)
        ).get(DetailRegisterStatisticViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.frg_detail_register_statistic, container, false)

    override fun onSaveInstanceState(outState: Bundle) {
        viewModel?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout?.setOnRefreshListener { reloadData(this) }
        layoutManager = createLayoutManager(this)
        recyclerView?.apply {
            setHasFixedSize(true)
            layoutManager = this@FrgDetailRegisterStatistic.layoutManager
            adapter = this@FrgDetailRegisterStatistic.adapter
            this@FrgDetailRegisterStatistic.adapter.setOnItemClickListener { openOrder(this@FrgDetailRegisterStatistic, it) }
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    updateLastVisible()
                }
            })
        }

        lastVisibleData.distinctUntilChanged().observe(viewLifecycleOwner) { onLastVisibleChanged(this, it) }
        viewModel?.state?.distinctUntilChanged()?.observe(viewLifecycleOwner) { handleState(this, it) }
    }

    /**
     * With 20 rows and position 19 visible this is true; with no rows findLastVisibleItemPosition
     * gives -1, which equals itemCount - 1, so the itemCount > 0 check keeps it false.
     */
    private fun updateLastVisible() {
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        val isLastVisible = lastVisibleItemPosition == adapter.itemCount - 1 && adapter.itemCount > 0
        Log.d("FrgDetailRegisterStatistic", "isLastVisible: $isLastVisible")
        lastVisibleData.value = isLastVisible
    }

    private fun setRefreshingState(refreshing: Boolean) {
        swipeRefreshLayout?.isRefreshing = refreshing
    }

    /**
     * String messages are dispatched as text and Int ones as error codes; any other type is only
     * logged, and the refresh spinner stops in every case.
     */
    private fun showError(message: Any?) {
        when (message) {
            is String -> {
                UtilsLog.logError("FrgDetailRegisterStatistic", message)
                LibErrors.dispatchErrorMessage(message, null)
            }
            is Int -> LibErrors.dispatchError(message, null)
        }

        setRefreshingState(false)
        UtilsLog.logError("FrgDetailRegisterStatistic", message.toString())
    }

    /**
     * Replacing the whole list also clears any footer loading row.
     */
    private fun showList(list: ArrayList<CstObjOrder>) {
        emptyLayout?.visibility = View.GONE
        swipeRefreshLayout?.visibility = View.VISIBLE
        setRefreshingState(false)
        adapter.updateItems(list)
        adapter.notifyDataSetChanged()
    }

    /**
     * A first load uses the pull-to-refresh spinner; a later page shows a loading row at the
     * list's end instead.
     */
    private fun showLoading(initialLoad: Boolean) {
        if (initialLoad) {
            setRefreshingState(true)
        } else {
            setRefreshingState(false)
            adapter.addLoadingItem()
        }
    }

    private fun showEmpty() {
        emptyLayout?.visibility = View.VISIBLE
        swipeRefreshLayout?.visibility = View.GONE
    }

    /**
     * An empty later page only removes the loading row via addNewOrders.
     */
    private fun renderList(list: ArrayList<CstObjOrder>, initialLoad: Boolean) {
        when {
            list.isEmpty() && initialLoad -> showEmpty()
            initialLoad -> showList(list)
            else -> addNewOrders(list)
        }
    }
}
