/*
 * Holds the state for a screen that shows one register and a paged list of its orders, all in a
 * single LiveData of RegisterStatisticState. On creation it restores the register, list and offset
 * from the arguments Bundle that saveState writes. It fetches the first page only when no list was
 * restored. Every request goes through UtilsHttpHelper under one tag, and each new load first
 * cancels any request still open under that tag. Replies set the statistics field to Success or
 * Error, and the offset field is shared by restoring, paging and saving.
 */
package com.mellelor.fragment.registerDetailStatistics

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.mellelor.cstobj.CstObjOrder
import com.mellelor.cstobj.CstObjRegister
import com.mellelor.utils.UtilsHttpHelper
import com.mellelor.utils.UtilsLog
import com.mellelor.utils.UtilsTimeProvider
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.min

class DetailRegisterStatisticViewModel(private val arguments: Bundle?) : ViewModel() {

    /**
     * The defaults give an empty register, a loading list and initialLoad true, which is the state
     * mutableState starts with.
     */
    data class RegisterStatisticState(
        val register: CstObjRegister = CstObjRegister(),
        val statistics: LoadingState = LoadingState.Loading,
        val initialLoad: Boolean = true
    )

    /**
     * Number of items asked for in each request; it also caps how far offset moves after one
     * reply.
     */
    private val pageSize = 50
    private val mutableState = MutableLiveData(RegisterStatisticState())
    val state: LiveData<RegisterStatisticState> get() = mutableState

    /**
     * Position of the next page to request: loadPage sets it, a successful reply advances it, and
     * init and saveState read and write it through the Bundle.
     */
    private var offset = 0

    init {
        if (arguments != null) {
            // If the register is missing, the default empty one stays and statistics becomes an
            // error, which a restored list or the refresh below can then replace.
            val register = arguments.getSerializable("ARG.data") as CstObjRegister?
            register?.let { mutableState.value = mutableState.value?.copy(register = it) } ?: postUnknownRegister()

            val statistics = arguments.getSerializable("ARG.list") as ArrayList<CstObjOrder>?
            statistics?.let { mutableState.value = mutableState.value?.copy(statistics = LoadingState.Success(it)) }
            offset = arguments.getInt("ARG.offset", 0)
        } else {
            postRegisterNotFound()
        }

        // Only a restored list skips the network; in every other case, including a null Bundle,
        // refresh runs and turns any error state into Loading.
        if (mutableState.value?.statistics !is LoadingState.Success<*>) {
            refresh()
        }
    }

    /**
     * Replaces the whole state, not only statistics, so any register already set is dropped.
     */
    private fun postRegisterNotFound() {
        mutableState.value = RegisterStatisticState(
            register = CstObjRegister(),
            statistics = LoadingState.Error("Register does not exist")
        )
    }

    private fun postUnknownRegister() {
        mutableState.value = mutableState.value?.copy(statistics = LoadingState.Error("Unknown register"))
    }

    /**
     * Cancels any open request under the shared tag before starting this one; initialLoad is true
     * only when offset is 0.
     */
    private fun loadPage(offset: Int) {
        UtilsHttpHelper.cancelRequests("FrgDetailRegisterStatistic")
        mutableState.value = mutableState.value?.copy(statistics = LoadingState.Loading, initialLoad = offset == 0)

        // Stored before the call so that the reply handler advances from the offset that was
        // requested.
        this.offset = offset
        UtilsHttpHelper.searchMoney(
            "FrgDetailRegisterStatistic", this.buildRequestParams(),
            this.offset, this.pageSize,
            object : UtilsHttpHelper.ResponseJSON {
                override fun onSuccess(obj: JSONObject?) {
                    UtilsLog.logDebug("FrgDetailRegisterStatistic", "getShifts: $obj")
                    val shifts = ArrayList<CstObjOrder>()
                    if (obj != null && obj.optBoolean("status", false)) {
                        val total = obj.optInt("total", 0)
                        val objects = obj.optInt("objects", 0)
                        // Offset moves by the returned count, capped by pageSize and total: at
                        // offset 50 with objects 30 and total 80 it becomes min(50+30, 80) = 80,
                        // and with objects 0 it stays at 50.
                        this@DetailRegisterStatisticViewModel.offset = min(this@DetailRegisterStatisticViewModel.offset + min(pageSize, objects), total)
                        val shiftsArr = obj.optJSONArray("data")
                        if (shiftsArr != null) {
                            val numShifts = shiftsArr.length()
                            for (i in 0 until numShifts) {
                                // Entries for which fromJson gives null are skipped, so the list
                                // can be shorter than objects.
                                val shift = CstObjOrder.fromJson(shiftsArr.optJSONObject(i))
                                shift?.let { shifts.add(it) }
                            }
                        }
                        // The new page replaces the previous list in state rather than being added
                        // to it.
                        mutableState.value = mutableState.value?.copy(statistics = LoadingState.Success(shifts))
                    } else {
                        // A false or missing status gives Error holding the reply's error code, or
                        // 0 when the reply is null or has no code.
                        mutableState.value = mutableState.value?.copy(statistics = LoadingState.Error(obj?.optInt("error", 0) ?: 0))
                    }
                }

                override fun onError(errorMessage: String) {
                    mutableState.value = mutableState.value?.copy(statistics = LoadingState.Error(errorMessage))
                }
            }
        )
    }


    /**
     * Builds the search filter from a fixed start, getDayEnd divided by 1000 and the current
     * register's id; on a JSONException it returns an empty object instead.
     */
    private fun buildRequestParams(): JSONObject {
        return try {
            val ret = JSONObject()
            ret.put("start", 3L)
            ret.put("end", UtilsTimeProvider.getDayEnd() / 1000)
            ret.put("_register", state.value?.register?.id)
            ret
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONObject()
        }
    }
    /**
     * Always restarts from offset 0 and discards the current paging position.
     */
    fun refresh() {
        mutableState.value = mutableState.value?.copy(statistics = LoadingState.Loading)
        UtilsHttpHelper.cancelRequests("FrgDetailRegisterStatistic")

        loadPage(0)
    }

    /**
     * Requests the page at the offset left by the last successful reply; after a failed reply
     * offset still holds the failed request's value, so the same page is asked for again.
     */
    fun loadNextPage() {
        mutableState.value = mutableState.value?.copy(statistics = LoadingState.Loading)
        loadPage(this.offset)
    }


    /**
     * Writes the register, the list only when it is loaded, and the offset under the keys that
     * init reads, so a rebuilt view model can skip the first fetch.
     */
    fun saveState(outState: Bundle?) {
        val outState = outState ?: Bundle()
        state.value?.let {
            if (it.register != null)
                outState.putSerializable("ARG.data", it.register)

            val statistics = it.statistics
            if (statistics is LoadingState.Success<*>) {
                outState.putSerializable("ARG.list", statistics.data as ArrayList<CstObjOrder>)
            }
        }
        outState.putInt("ARG.offset", this.offset)

    }

    companion object {
        /**
         * The Bundle is captured when the factory is made, and every create call passes that same
         * Bundle to a new view model.
         */
        fun createWithFactory(bundle: Bundle?) = object : ViewModelProvider.Factory {

            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                DetailRegisterStatisticViewModel(bundle) as T
        }
    }

}
