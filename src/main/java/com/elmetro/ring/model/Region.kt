/*
 * Describes one region node: an id, a name, a city code and a parent id, with nested lists of
 * child Regions for cities and districts. It also carries separate province, city and district
 * strings. The Parcelable code writes the nested lists recursively through the same CREATOR, so a
 * whole subtree travels in one parcel. The fields are private and reached through explicit getter
 * and setter pairs, while Gson sets them directly by reflection.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

class Region : Parcelable {
    /**
     * The backing fields are private. Kotlin code reaches them only through the get and set
     * methods below.
     */
    private var id: String = ""
    private var name: String = ""
    @SerializedName("citycode")
    private var cityCode: String = ""
    @SerializedName("parent_id")
    private var parentId: String = ""
    /**
     * Each entry is itself a Region that may hold its own cities or districts, so one object can
     * carry a tree of regions.
     */
    private var cities: ArrayList<Region> = ArrayList()
    private var districts: ArrayList<Region> = ArrayList()
    @Expose
    private var province: String = ""
    @Expose
    private var city: String = ""
    @Expose
    private var district: String = ""

    fun getId(): String {
        return this.id
    }

    fun setId(id: String) {
        this.id = id
    }

    fun getName(): String {
        return this.name
    }

    fun setName(name: String) {
        this.name = name
    }

    fun getCityCode(): String {
        return this.cityCode
    }

    fun setCityCode(cityCode: String) {
        this.cityCode = cityCode
    }

    fun getParentId(): String {
        return this.parentId
    }

    fun setParentId(parentId: String) {
        this.parentId = parentId
    }

    fun getCities(): ArrayList<Region> {
        return this.cities
    }

    fun setCities(cities: ArrayList<Region>) {
        this.cities = cities
    }

    fun getDistricts(): ArrayList<Region> {
        return this.districts
    }

    fun setDistricts(districts: ArrayList<Region>) {
        this.districts = districts
    }

    fun getProvince(): String {
        return this.province
    }

    fun setProvince(province: String) {
        this.province = province
    }

    fun getCity(): String {
        return this.city
    }

    fun setCity(city: String) {
        this.city = city
    }

    fun getDistrict(): String {
        return this.district
    }

    fun setDistrict(district: String) {
        this.district = district
    }

    constructor()

    /**
     * Reads the fields back in the same order writeToParcel writes them, so the two methods must
     * change together.
     */
    protected constructor(parcel: Parcel) {
        this.id = parcel.readString()
        this.name = parcel.readString()
        this.cityCode = parcel.readString()
        this.parentId = parcel.readString()
        // createTypedArrayList calls CREATOR.createFromParcel once per element, so each child
        // region is rebuilt through this same constructor, nested lists included. It pairs with
        // writeTypedList in writeToParcel.
        this.cities = parcel.createTypedArrayList(CREATOR)
        this.districts = parcel.createTypedArrayList(CREATOR)
        this.province = parcel.readString()
        this.city = parcel.readString()
        this.district = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.name)
        dest.writeString(this.cityCode)
        dest.writeString(this.parentId)
        // writeTypedList writes the list size and then each child through its own writeToParcel.
        // This recursion is why a deep tree can make the parcel large.
        dest.writeTypedList(this.cities)
        dest.writeTypedList(this.districts)
        dest.writeString(this.province)
        dest.writeString(this.city)
        dest.writeString(this.district)
    }

    companion object {
        /**
         * Besides serving Android, this CREATOR is passed to createTypedArrayList in the Parcel
         * constructor to rebuild child regions.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Region> = object : Parcelable.Creator<Region> {
            override fun createFromParcel(source: Parcel): Region {
                return Region(source)
            }

            override fun newArray(size: Int): Array<Region?> {
                return arrayOfNulls(size)
            }
        }
    }
}
