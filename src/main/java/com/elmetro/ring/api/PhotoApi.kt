/*
 * Builds the app's photo-album requests on top of the shared RetrofitApi singleton. Each method
 * turns a relative path into a URL, fills a form map with the login token from UserUtil plus its
 * own arguments, and hands both to a RetrofitApi send method together with the caller's
 * CallbackListener. Creating albums and listing albums or photos also send bindId from
 * UserUtil.getOtherUserId(). Uploading is the one multipart call: it turns per-file progress into
 * an overall percentage and turns the raw JSON reply into PhotoItem objects before calling the
 * caller back. Nothing but the path constants is kept between calls.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.PhotoAlbum
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import com.dratadex.drz.okhttp.ProgressListener
import com.dratadex.drz.okhttp.UploadFileRequestBody
import com.dratadex.drz.okhttp.UploadProgressListener
import com.google.gson.JsonObject
import okhttp3.RequestBody
import java.io.File
import java.util.LinkedList

object PhotoApi {
    @JvmField val instance = this
    val albumPath = "user/album/"
    val selectAlbumPath = "user/selectAlbum/"
    val selectImagesPath = "together/selectlListImage2new/"
    val uploadImagePath = "together/uploadImage/"
    val deleteAlbumPath = "user/deleteAlbum/"
    val settingCoverPath = "together/settingAlbumCover/"
    val deleteImagePath = "together/deleteImage/"
    val moveImagePath = "together/moveImage/"
    val modifyImagePath = "together/modifyImage/"

    //创建相册
    fun createAlbum(albumId: String, title: String, des: String, listener: CallbackListener) {
        val url = RetrofitApi.getInstance().buildUrl(albumPath)
        val map = HashMap<String, String>()
        map["albumId"] = albumId
        map["title"] = title
        map["des"] = des
        map["logintoken"] = UserUtil.getUserToken()
        map["bindId"] = UserUtil.getOtherUserId()
        // PhotoAlbum::class.java is passed as the result type expected from this post.
        RetrofitApi.getInstance().postDataByType(PhotoAlbum::class.java, url, map, listener)
    }

    //获取相册列表
    fun listAlbums(page: String, pageSize: String, listener: CallbackListener) {
        val url = RetrofitApi.getInstance().buildUrl(selectAlbumPath)
        val map = HashMap<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["bindId"] = UserUtil.getOtherUserId()
        map["page"] = page
        // The page size is sent under the key page_num.
        map["page_num"] = pageSize
        // The array class asks for a list result rather than a single album, and listPhotos does
        // the same with PhotoItem.
        RetrofitApi.getInstance().getDataByType(Array<PhotoAlbum>::class.java, url, map, listener)
    }

    //相册照片列表
    fun listPhotos(albumId: String, page: String, pageSize: String, listener: CallbackListener) {
        val url = RetrofitApi.getInstance().buildUrl(selectImagesPath)
        val map = HashMap<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["bindId"] = UserUtil.getOtherUserId()
        map["id"] = albumId
        map["page"] = page
        map["page_num"] = pageSize
        RetrofitApi.getInstance().getDataByType(Array<PhotoItem>::class.java, url, map, listener)
    }

    //上传相片
    fun uploadPhotos(photoalbumId: String, content: String,location:String, list: LinkedList<String>, listener: CallbackListener, uploadProgressListener: UploadProgressListener) {
        val url = RetrofitApi.getInstance().buildUrl(uploadImagePath)
        // A LinkedHashMap keeps insertion order, so the text fields go before the image parts and
        // the images stay in list order.
        val map = LinkedHashMap<String, RequestBody>()
        map["id"] = RetrofitApi.getInstance().createTextBody(photoalbumId)
        map["logintoken"] = RetrofitApi.getInstance().createTextBody(UserUtil.getUserToken())
        // Each list entry is a file path, and count is the number of paths sent.
        map["count"] = RetrofitApi.getInstance().createTextBody(list.size.toString())
        map["location"] = RetrofitApi.getInstance().createTextBody(location)
        map["content"] = RetrofitApi.getInstance().createTextBody(content)
        var i = 0
        val size = list.size
        list.forEach {
            val file = File(it)
            // The current i is passed by value, so each body reports its own zero-based file index
            // to onProgress.
            val body = UploadFileRequestBody(i, file, object : ProgressListener {
                override fun onProgress(index: Int, current: Long, total: Long, done: Boolean) {
                    // The percent of the current file is clamped to the range 0..100.
                    var p = (100 * current / total).toInt()
                    if(p > 100){
                        p = 100
                    }
                    if (p < 0) {
                        p = 0
                    }
                    //总进度 = 已上传文件所占进度 + 当前文件进度的分摊
                    var pro = (index * 100 + p) / size
                    if (pro > 100) {
                        pro = 100
                    }
                    // Only multiples of 5 are passed on. The 62 above is dropped, and 65 is
                    // reported. The same value can be reported more than once if several callbacks
                    // land on it.
                    if (pro % 5 == 0) {
                        uploadProgressListener.onUploadProgress(pro)
                    }
                }
            })
            // Parts are named image1, image2 and so on, and each carries the file's own name.
            map[RetrofitApi.getInstance().buildContentDisposition("image${i + 1}", file.name)] = body
            i++

        }
        // This wrapper passes errors straight through and only reshapes successful replies.
        RetrofitApi.getInstance().uploadFile(url, map, object : CallbackListener {
            override fun onError(exception: String?, code: Int) {
                listener.onError(exception, code)
            }


            override fun onSuccess(success: Any?, url: String?) {
                if (success != null) {
                    // The reply is cast to JsonObject and must hold a list array.
                    val jsonObject = success as JsonObject
                    val gson = RetrofitApi.getInstance().createGson()
                    val dataArr = jsonObject.getAsJsonArray("list")
                    val list = ArrayList<PhotoItem>()
                    // An empty array gives the range 0..-1, which is empty, so the caller receives
                    // an empty list.
                    for (j in 0..(dataArr.size() - 1)) {
                        val jsonItem = dataArr.get(j) as JsonObject
                        val item = gson.fromJson(jsonItem, PhotoItem::class.java)
                        list.add(item)
                    }
                    listener.onSuccess(list, url)
                } else {
                    // A null reply is reported as an error, with the url as the message and
                    // RetrofitApi.ERROR_CODE as the code.
                    listener.onError(url, RetrofitApi.ERROR_CODE)
                }

            }
        })

    }
    fun deleteAlbum(albumId: String, listener: CallbackListener) {
        // The album id goes both to buildUrl and into the body as id.
        val url = RetrofitApi.getInstance().buildUrl(deleteAlbumPath, albumId)
        val map = HashMap<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["id"] = albumId
        RetrofitApi.getInstance().postDataByUrlWithoutTag(url, map, listener)
    }

    fun setAlbumCover(albumId: String, photoId: String, listener: CallbackListener) {
        val url = RetrofitApi.getInstance().buildUrl(settingCoverPath)
        val map = HashMap<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["id"] = albumId
        map["photoId"] = photoId

        // Unlike createAlbum, these calls pass no result type to RetrofitApi.
        RetrofitApi.getInstance().postDataByUrlWithoutTag(url, map, listener)
    }

    fun deletePhotos(albumId: String, photoIds: String, listener: CallbackListener) {
        // photoIds is a single string, used both for the URL and as id in the body.
        val url = RetrofitApi.getInstance().buildUrl(deleteImagePath, photoIds)
        val map = HashMap<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["id"] = photoIds
        map["albumId"] = albumId
        RetrofitApi.getInstance().postDataByUrlWithoutTag(url, map, listener)

    }

    fun movePhotos(photoIds: String, formAlbumId: String, toAlbumId: String, listener: CallbackListener) {
        val url = RetrofitApi.getInstance().buildUrl(moveImagePath, photoIds)
        val map = HashMap<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["id"] = photoIds
        // The server key formAlbumId is spelled as written here.
        map["formAlbumId"] = formAlbumId
        map["toAlbumId"] = toAlbumId
        RetrofitApi.getInstance().postDataByUrlWithoutTag(url, map, listener)
    }

    fun modifyPhoto(photoId: String, albumId: String,content: String, listener: CallbackListener) {
        val url = RetrofitApi.getInstance().buildUrl(modifyImagePath, photoId)
        val map = HashMap<String, String>()
        map["logintoken"] = UserUtil.getUserToken()
        map["id"] = photoId
        // The new description is sent under the key des.
        map["des"] = content
        RetrofitApi.getInstance().postDataByUrlWithoutTag(url, map, listener)
    }

}
