/*
 * Keeps one shared, ordered selection of photo keys, each mapped to a PhotoItem or to null when
 * only the key was checked. putItem adds entries and notifies the listener on every add.
 * removeItem and clearCheckedItems notify it when the selection becomes empty. checkKey and
 * checkWithFeedback add null placeholders up to maxCount, and post a PhotoEvent on EventBus when
 * the count reaches maxCount. The same instance is handed out by getInstance, so every screen
 * shares this state until something clears it.
 */
package com.elmetro.ring.activity.album.tool

import android.content.Context
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.util.AppUtil
import org.greenrobot.eventbus.EventBus

class MyCheckManager private constructor(var context: Context) {
    /**
     * LinkedHashMap keeps insertion order, which getFirstCheckedItem and joinKeys rely on.
     */
    private var checkedItems: MutableMap<String, PhotoItem?> = LinkedHashMap()
    var keys: MutableList<String> = ArrayList()
    var currentKey = ""
    var maxCount = 0
    /**
     * Row that refreshCurrentItem redraws in adapter; -1 means none, and reset restores it.
     */
    var position = -1
    var adapter: ImageAdapter? = null
    var listener: MangerCheckListener? = null
    var pendingKey = ""
    var groupedKeys: HashMap<String, ArrayList<String>>? = HashMap()
    var selectedKeys: ArrayList<String>? = ArrayList()

    interface MangerCheckListener {
        fun onSelectionAdded()
        fun onSelectionEmpty()
    }

    /**
     * Clears only the current-row fields; checkedItems, keys, maxCount and listener survive.
     */
    fun reset() {
        position = -1
        currentKey = ""
        adapter = null
        pendingKey = ""
    }

    fun refreshCurrentItem() {
        adapter?.notifyItemChanged(position)
    }

    fun getCheckedItems(): MutableMap<String, PhotoItem?> {
        return checkedItems
    }

    /**
     * Returns the value of the earliest-added key, so it gives null both for an empty map and for
     * a key added as a placeholder.
     */
    fun getFirstCheckedItem(): PhotoItem? {
        for (key in checkedItems.keys) {
            return checkedItems[key]
        }
        return null
    }

    /**
     * Swaps in the caller's map itself, so later changes act on that object and its iteration
     * order.
     */
    fun setCheckedItems(checkedItems: MutableMap<String, PhotoItem?>) {
        this.checkedItems = checkedItems
    }

    fun getCheckedMap(): MutableMap<String, PhotoItem?> {
        return checkedItems
    }

    /**
     * Overwrites an existing key and does not check maxCount; the listener fires on every call,
     * including replacements.
     */
    fun putItem(key: String, photoItem: PhotoItem) {
        checkedItems[key] = photoItem
        listener?.onSelectionAdded()
    }

    /**
     * Fires onSelectionEmpty whenever the map is empty afterwards, even if the key was absent.
     */
    fun removeItem(key: String) {
        checkedItems.remove(key)
        if (checkedItems.size == 0) {
            listener?.onSelectionEmpty()
        }
    }

    fun isChecked(key: String): Boolean {
        return checkedItems.containsKey(key)
    }

    fun clearCheckedItems() {
        checkedItems.clear()
        listener?.onSelectionEmpty()
    }

    /**
     * Each key gets a trailing comma: keys a and b give "a,b,", and an empty map gives "".
     */
    fun joinKeys(): String {
        val sb = StringBuilder()
        for ((key) in checkedItems) {
            sb.append("$key,")
        }
        return sb.toString()
    }

    fun getKeyList(): ArrayList<String> {
        // Returns a copy, so changing the list leaves the selection untouched.
        return ArrayList(checkedItems.keys)
    }

    fun removeKey(key: String) {
        // Unlike removeItem, never notifies the listener.
        checkedItems.remove(key)
    }

    /**
     * Ignores keys already checked and any add beyond maxCount. With maxCount 3 and 2 keys
     * checked, a third key is added and posts PhotoEvent, and a fourth is dropped; with maxCount 0
     * nothing is ever added.
     */
    fun checkKey(key: String) {
        val hasChecked = checkedItems.containsKey(key)

        if (!hasChecked && checkedItems.size < maxCount) {
            checkedItems[key] = null
            if (checkedItems.size == maxCount) {
                postPhotoEvent()
            }
        }

    }

    /**
     * Locks on the manager. A checked key is left as is, with no toggle-off. When the selection is
     * full, row position is redrawn so its check state is restored, and a toast shows the limit.
     */
    @Synchronized
    fun checkWithFeedback(key: String, adapter: BaseAdapter<*>, position: Int) {

        val hasChecked = checkedItems.containsKey(key)

        if (!hasChecked) {
            if (checkedItems.size < maxCount) {
                checkedItems[key] = null
                if (checkedItems.size == maxCount) {
                    postPhotoEvent()
                }
            } else {
                adapter.notifyItemChanged(position)
                AppUtil.showToastObject("一次只能最多选择${maxCount}张哦")
            }
        }

    }

    fun postPhotoEvent(){
        val event = PhotoEvent()
        EventBus.getDefault().post(event)
    }

    companion object {
        private var instance: MyCheckManager? = null

        /**
         * The first call creates the instance with the application context, so it holds no
         * Activity.
         */
        fun getInstance(context: Context): MyCheckManager {
            if (instance == null) {
                instance = MyCheckManager(context.applicationContext)
            }
            return instance!!
        }
    }
}
