/*
 * Plain holder for an image count, top image path and folder name.
 */
package com.elmetro.ring.model

class LocalAlbumBean {

    var imageCounts: Int = 0
    var topImagePath: String? = null
    var folderName: String? = null

}
