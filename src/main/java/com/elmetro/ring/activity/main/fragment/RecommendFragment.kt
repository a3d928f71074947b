/*
 * Shows a list of posts using the shared list layout and machinery from BaseListFragment.
 * loadData() builds a fixed list of four PostInfo entries and posts it as a HotPostListEvent
 * instead of setting it directly. This fragment's own subscriber receives the event on the main
 * thread, stores the list and its total, and calls showData(). Because the event goes through the
 * default EventBus, every other HotPostListEvent subscriber gets it too, and this fragment also
 * accepts lists posted from elsewhere. position and info come from the arguments written by
 * newInstance.
 */
package com.elmetro.ring.activity.main.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elmetro.manager.activity.order.adapter.PostListAdapter
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.event.HotPostListEvent
import com.elmetro.ring.activity.main.base.BaseListFragment
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.PostInfo

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecommendFragment : BaseListFragment<PostInfo>() {

    var position = 0
    var info: Info = Info()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments exist only when the fragment is created through newInstance; otherwise
        // position stays 0 and info stays an empty Info.
        val args = arguments
        if (args != null) {
            position = args.getInt("position")
            info = args.getParcelable<Info>("info")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.base_list_fragment, null)
        initViews(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The isRegistered check stops a recreated view from registering twice, because
        // onActivityCreated can run again while unregistering happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun loadData() {
        val list = arrayListOf<PostInfo>()
        // The entries differ in how many extra image URLs they carry, from none in the first to
        // three in the fourth.
        list.add(PostInfo("风成沉积石英绿光", "381250", "http://img.hb.aicdn.com/78fe667b5cd42f792f6ae807a49d28cee89883fd125e25-AZ2eLB_fw658", "测试用户一", "深爱达人", "", "123", "415", "554", "345", arrayListOf()))
        list.add(PostInfo("风成沉积石英绿光", "236588", "http://img.hb.aicdn.com/dadb8885e45bcdff2e21da08fa6a71c6d862022c4ed5f-1mR5YW_fw658", "测试用户二", "深爱达人", "", "123", "415", "554", "345", arrayListOf("http://img.hb.aicdn.com/d7db08167fb821c452b86d26d593c0af75868c95215cb-G5M1ln_fw658")))
        list.add(PostInfo("风成沉积石英绿光", "281516", "http://img.hb.aicdn.com/52bdf50c1fa6375989d0af76b1f1c13509ec345c2b947-Y8jUtY_fw658", "测试用户三", "深爱达人", "", "123", "415", "554", "345", arrayListOf("http://img.hb.aicdn.com/a1e46a2973eb50dadaecc7477e093ee3c3b59e459a7b0-3s7Wdj_fw658", "http://img.hb.aicdn.com/f5af68c1c40303e8fa367663311eb263be9234922a938-1QSgYx_fw658")))
        list.add(PostInfo("风成沉积石英绿光", "281130", "http://img.hb.aicdn.com/b18e97dc2600e444e783700d5d8f17487c9eb5f12a1bd-PPCRqV_fw658", "测试用户四", "深爱达人", "", "123", "415", "554", "345", arrayListOf("http://img.hb.aicdn.com/317cb9c87770f723d5e37a1a6807fe2bc2c7bc912e39e-HrDl5C_fw658", "http://img.hb.aicdn.com/7530d80bbf96a98bd089ef9fd1db2e5833fa689a6c09c-QrWW4K_fw658", "http://img.hb.aicdn.com/57bf8dcba0277ca596a5093298ba6365df387e486c2e9-5OmSyY_fw658")))

        // The total is the list size, which is 4 here.
        EventBus.getDefault().post(HotPostListEvent(list, list.size))
    }

    override fun initAdapter() {
        // The adapter receives a copy of dataList made by toMutableList, plus an empty click
        // handler; the !! assertions require both activity and dataList to be set when this runs.
        adapter = PostListAdapter(activity!!, dataList!!.toMutableList(), { model, position ->
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HotPostListEvent) {
        // A null list is ignored, so the current data and totalCount stay unchanged.
        if (event.list != null) {
            dataList = event.list
            totalCount = event.total
            showData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {

        /**
         * The keys position and info must match the keys read in onCreate.
         */
        fun newInstance(position: Int, info: Info): RecommendFragment {
            val fragment = RecommendFragment()
            val args = Bundle()
            args.putInt("position", position)
            args.putParcelable("info", info)
            fragment.arguments = args
            return fragment
        }

    }
}
