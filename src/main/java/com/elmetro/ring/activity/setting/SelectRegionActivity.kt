/*
 * Runs a three-level region picker: a province list goes in first, then city and district lists
 * for the chosen parent, each added or replaced in its own container under the tag "cit" or "dis".
 * The AddressFragment lists call showSubRegion when a province or city is picked, which stores
 * that Region. selectDistrict stores the last pick and returns all three through the result
 * intent, then closes the screen.
 */
package com.elmetro.ring.activity.setting

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.model.Region
import com.elmetro.ring.util.Logger

class SelectRegionActivity: BaseActivity()
{
    private var fragmentTransaction: FragmentTransaction? = null

    /**
     * These hold the picks until selectDistrict sends them back; each starts as an empty Region,
     * so a level never picked comes back empty.
     */
    private var province = Region()
    private var city = Region()
    private var district = Region()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.select_region)

        initToolbar("选择地区")

        fragmentTransaction = supportFragmentManager.beginTransaction()

        // The root list loads from parent id "0" at level 0 under tag "pro"; showSubRegion finds
        // its lists by the tags "cit" and "dis" in the same way.
        fragmentTransaction!!.add(R.id.pro_container, AddressFragment.newInstance("0", 0), "pro")

        fragmentTransaction!!.commit()
    }

    /**
     * @param level 1-已选省，显示其下的市；2-已选市，显示其下的区
     */
    fun showSubRegion(level: Int, province: Region, parentId: String)
    {
        Logger.logDebug("parentId:$parentId")

        val fManager = supportFragmentManager
        val transaction = fManager.beginTransaction()

        if (level == 1)
        {
            this.province = province

            if (fManager.findFragmentByTag("cit") == null)
            {
                transaction.add(R.id.cit_container, AddressFragment.newInstance(parentId, 1), "cit")
            }
            else
            {
                transaction.replace(R.id.cit_container, AddressFragment.newInstance(parentId, 1), "cit")

                // A district list left from an earlier city belongs to the old province, so it is
                // emptied with resetList.
                if (fManager.findFragmentByTag("dis") != null)
                {
                    (fManager.findFragmentByTag("dis") as AddressFragment).resetList()
                }
            }
        }
        else if (level == 2)
        {
            // At level 2 the region argument is stored as the city; any level other than 1 or 2
            // commits an empty transaction.
            city = province
            if (fManager.findFragmentByTag("dis") == null)
            {
                transaction.add(R.id.dis_container, AddressFragment.newInstance(parentId, 2), "dis")
            }
            else
            {
                transaction.replace(R.id.dis_container, AddressFragment.newInstance(parentId, 2), "dis")
            }
        }

        transaction.commit()
    }

    fun selectDistrict(pro: Region)
    {
        this.district = pro

        // The caller gets result code 10 and reads the "province", "city" and "district" extras
        // from it.
        setResult(10, intent.putExtra("province", province).putExtra("city", city).putExtra("district", district))
        finish()
    }
}
