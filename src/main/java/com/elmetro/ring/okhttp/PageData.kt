/*
 * One page of results: the item list plus the total count, with a list view that is never null.
 */
package com.elmetro.ring.okhttp

/**
 * 功能：分页数据模型
 */
class PageData<T> {
    var list: List<T>? = null
    var total:Int = 0

    val totalCount: Int
        get() = total

    val listOrEmpty: List<T>
        get() = this.list ?: ArrayList()
}
