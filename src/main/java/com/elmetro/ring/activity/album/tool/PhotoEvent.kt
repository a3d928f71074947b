/*
 * Data-less marker posted through EventBus by MyCheckManager.postPhotoEvent.
 */
package com.elmetro.ring.activity.album.tool

//照片选择达最大数目
class PhotoEvent {

    constructor()

}
