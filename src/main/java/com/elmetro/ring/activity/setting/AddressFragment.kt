/*
 * Shows one level of a region picker as a checkable list, filled asynchronously with the children
 * of the region named by the parentId argument. newInstance stores the arguments, and onCreate
 * reads them back. onActivityCreated then builds the adapter and starts the load, whose result
 * replaces the shared regions list on the UI thread. Tapping a row records its id as the checked
 * one and passes the region to the host SelectRegionActivity, which either opens the next level or
 * takes the final choice. Pending region requests are cancelled by tag when the view is destroyed.
 */
package com.elmetro.ring.activity.setting

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import com.elmetro.ring.R
import com.elmetro.ring.api.SignApi
import com.elmetro.ring.model.Region
import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AddressFragment : Fragment() {
    /**
     * Reads the regions field on every call, so replacing or clearing that list must be followed
     * by notifyDataSetChanged.
     */
    private var adapter: ProvinceAdapter? = null
    private var type = 0
    private var regions: MutableList<Region> = ArrayList()
    /**
     * Id of the last tapped row in this level; the adapter checks whichever row's id equals it.
     */
    private var selectedId = ""
    /**
     * Region whose children are requested; the default is kept when no arguments bundle is set.
     */
    private var parentId = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            parentId = arguments!!.getString("parentId")
            type = arguments!!.getInt("type")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.region_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupList()
    }

    private fun setupList() {
        // type is the region level shown here; levels 0 and 1 open the next level, level 2 completes the selection
        adapter = ProvinceAdapter({ province: Region, _: Int ->
            this.selectedId = province.getId()
            if (type == 0) {
                (activity as SelectRegionActivity).showSubRegion(1, province, province.getId())
            } else if (type == 1) {
                (activity as SelectRegionActivity).showSubRegion(2, province, province.getId())
            } else if (type == 2) {
                (activity as SelectRegionActivity).selectDistrict(province)
            }
            // Redraws so the check mark moves to the tapped row.
            adapter!!.notifyDataSetChanged()
        })
        // Needs the view inflated in onCreateView, which is why setupList runs from
        // onActivityCreated.
        view!!.findViewById<ListView>(R.id.recycler_view).adapter = adapter
        loadRegions()
    }

    private fun loadRegions() {
        try {
            doAsync {
                // The same string is the tag that onDestroyView cancels.
                SignApi.loadRegionsInfo("getRegionsInfo", parentId, object : CallListener {
                    override fun onResult(result: ResponseResult<*>) {
                        uiThread {
                            if (result.isSuccess) {
                                // Swaps in a new list rather than filling the old one; the adapter
                                // sees it because it reads the field each time.
                                regions = result.getList() as MutableList<Region>
                                adapter?.notifyDataSetChanged()
                            } else {
                                AppUtil.showToastOnMainThread(result.message ?: AppUtil.getGenericErrorText())
                            }
                        }
                    }
                })

            }
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    fun resetList() {
        // Empties the current list in place. The clear and redraw are posted to the UI thread, so
        // this can be called from any thread.
        activity!!.runOnUiThread {
            regions.clear()
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        RetrofitApi.instance.cancelCalls("getRegionsInfo")
    }

    inner class ProvinceAdapter(val itemClick: (Region, Int) -> Unit) :
        BaseAdapter() {

        override fun getItem(i: Int): Any {
            return regions[i]
        }

        override fun getItemId(i: Int): Long {
            // Row ids are not used, so every row reports 0.
            return 0
        }

        override fun getCount(): Int {
            return regions.size
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var itemView = view
            var holder: ContentViewHolder
            if (itemView == null) {
                holder = ContentViewHolder()
                itemView = LayoutInflater.from(context).inflate(R.layout.region_item, null)
                holder.clickView = itemView.findViewById(R.id.clickLayout)
                holder.nameView = itemView.findViewById(R.id.nick_name)
                itemView.tag = holder
            } else {
                holder = itemView.tag as ContentViewHolder
            }
            val region: Region = regions[position]
            holder.nameView!!.text = region.getName()
            // Only rows whose id matches the last tap are checked, so at most one row is checked
            // when ids are unique.
            holder.nameView!!.isChecked = region.getId() == selectedId
            // The listener is replaced on every bind, so a recycled row reports its current region
            // and position rather than those it showed before.
            holder.clickView!!.setOnClickListener {
                itemClick.invoke(region, position)
            }
            return itemView!!
        }
    }

    class ContentViewHolder {
        var clickView: View? = null
        var nameView: CheckedTextView? = null
    }

    companion object {
        /**
         * Both values travel in the arguments bundle and are read in onCreate; with type 0 or 1 a
         * tap opens level 1 or 2, and with type 2 a tap completes the selection.
         */
        fun newInstance(parentId: String, type: Int): AddressFragment {
            val fragment = AddressFragment()
            val args = Bundle()
            args.putString("parentId", parentId)
            args.putInt("type", type)
            fragment.arguments = args
            return fragment
        }
    }
}
