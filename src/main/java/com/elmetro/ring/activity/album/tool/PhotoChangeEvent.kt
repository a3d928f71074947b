/*
 * Carries a photo list; the empty constructor leaves items as an empty list.
 */
package com.elmetro.ring.activity.album.tool

import com.elmetro.ring.model.PhotoItem

class PhotoChangeEvent {

    var items=ArrayList<PhotoItem>()

    constructor(list:ArrayList<PhotoItem>){
        items = list
    }
    constructor()

}
