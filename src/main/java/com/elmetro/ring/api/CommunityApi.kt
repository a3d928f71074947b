/*
 * Builds and sends the community network requests: adverts, talent and category lists, searches
 * for posts, topics and users, topic following, daily sign-in, posts, comments, praise,
 * collecting, deletion, image upload, stories and activities. Each method resolves a relative path
 * with RetrofitApi.instance, fills a fresh HashMap of string parameters (most of them read the
 * login token from UserUtil at call time), and passes the map with a result handler to
 * requestData, postData or an upload call. Results reach callers through handler objects that wrap
 * the caller's listener or action string. Many methods take a group argument: 0 selects the
 * "comm/" endpoints and 1 the "shequ/" endpoints, each with its own parameter names. The object
 * keeps no mutable state, so calls can be made in any order.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.Advert
import com.elmetro.ring.model.Category
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.Story
import com.elmetro.ring.model.Talent
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import java.io.File
import okhttp3.RequestBody

/**
 * A stateless singleton. Because the token and user id are read from UserUtil inside each method,
 * a request always carries the credentials current at the moment it is built, not those current
 * when the object was first used.
 */
object CommunityApi {
    /**
     * Paths are relative and are only usable after buildUrl or buildSignedUrl resolves them. In
     * the group-switching methods below, the "comm/" paths serve group 0 and the "shequ/" paths
     * serve group 1.
     */
    private val uploadUrl = "post/upload/"
    private val postDetailUrl = "comm/getDetail/"
    private val commentUrl = "comm/comment/"
    private val addCollectUrl = "comm/addCollect/"
    private val praiseUrl = "comm/praise/"
    private val addPostUrl = "comm/add/"
    private val deletePostUrl = "comm/deletePost/"
    private val deleteCommentUrl = "comm/deleteComment/"
    private val topicContentInfoUrl = "shequ/topiccontentinfo/"
    private val contentReplyListUrl = "shequ/contentreplylist/"
    private val praiseContentReplyUrl = "shequ/praise/contentreply/"
    private val collectContentUrl = "shequ/collectcontent/"
    private val praiseContentUrl = "shequ/praisecontent/"
    private val replyContentUrl = "shequ/reply/content/"
    private val createTopicUrl = "shequ/create/topic/"
    private val getClassUrl = "comm/getClass/"
    private val postPraiseUrl = "shequ/post/praise/"
    private val deleteContentUrl = "shequ/del/content/"
    private val topicInfoListUrl = "shequ/topicinfo/list/"
    private val activeIsFollowUrl = "shequ/active/is/follow/"
    private val showUserListUrl = "user/show/list/"
    private val getStoryTagsUrl = "shequ/story/tags/"
    private val getStoryListUrl = "shequ/story/list/"
    private val searchActiveUrl = "shequ/search/active/"
    private val checkVeteranUrl = "shequ/check/veteran/"
    private val veteranUrl = "shequ/veteran/"
    private val bannerUrl = "shequ/index/top/banner/"
    private val adUrl = "shequ/ad/"
    private val hotTalentUrl = "shequ/hottalent/"
    private val stewardIndexUrl = "love/steward/index/"
    private val getRecommendTopicUrl = "shequ/recommendTopic/"
    private val getPostCategoryUrl = "shequ/post/category/"
    private val loveCheatsUrl = "shequ/love/cheats/"
    private val emotionQuestAnswerUrl = "shequ/emotion/quest/answer/"
    private val recommendBoardUrl = "shequ/recommend/board/"
    private val searchTopicContentUrl = "shequ/search/topic/content/"
    private val hotTopicUrl = "shequ/hottopic/"
    private val topicInfoUrl = "shequ/topicinfo/"
    private val topicContentListUrl = "shequ/topiccontentlist/"
    private val followTopicUrl = "shequ/follow/topic/"
    private val postCategoryQueryUrl = "shequ/postCategoryQuery/"
    private val searchPostUrl = "shequ/search/post/"
    private val searchTopicUrl = "shequ/searchtopic/"
    /**
     * Unlike the other paths this one is public, so code outside the object can read it; changing
     * the value changes the endpoint for those readers as well as for searchUser.
     */
    val searchNicknameUrl = "shequ/search/nickname/"
    private val hisPostUrl = "comm/hispost/"
    private val hisCommentUrl = "comm/hisComment/"
    private val myReceivedRepliesUrl = "comm/myReceivedReplies/"
    private val getPostCommentsUrl = "comm/new/getPostComments/"
    private val favouritesUrl = "comm/favourites/"

    /**
     * The type is sent to the server as a string and is also given to GetAdvertListHandler, so the
     * handler knows which type a result belongs to. With the default, params holds type = "2". The
     * response is parsed as an Advert array.
     */
    fun getAdvertList(type: Int = 2) {
        val url = RetrofitApi.instance.buildUrl(adUrl)
        val params = HashMap<String, String>()
        params["type"] = type.toString()
        RetrofitApi.instance.requestData("", url, params, GetAdvertListHandler(type)::handleResult, Array<Advert>::class.java, RetrofitApi.typeList)
    }

    /**
     * Reads from the steward index path, not from hotTalentUrl, and parses the reply as a Talent
     * array. The only parameter is the login token.
     */
    fun getHotTalentList() {
        val url = RetrofitApi.instance.buildUrl(stewardIndexUrl)
        val params = HashMap<String, String>()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, GetHotTalentListHandler::handleResult, Array<Talent>::class.java, RetrofitApi.typeList)
    }

    /**
     * Sends an empty parameter map. The reply is parsed as a Category array and handed to
     * GetRecommendCategoryListHandler.
     */
    fun getRecommendCategoryList() {
        val url = RetrofitApi.instance.buildUrl(getPostCategoryUrl)
        val params = HashMap<String, String>()
        RetrofitApi.instance.requestData("", url, params, GetRecommendCategoryListHandler::handleResult, Array<Category>::class.java, RetrofitApi.typeList)
    }

    /**
     * Empty defaults for categoryId and isRecommend are still sent as keys with empty values, not
     * left out. The type is fixed at "0" here; mainRecommendBoard sends "1" to the same path. The
     * nullable listener goes to SearchPostResultHandler unchanged.
     */
    fun searchPost(page: Int, pageSize: Int, keyword: String, categoryId: String = "", isRecommend: String = "", listener: CallbackListener? = null) {
        val url = RetrofitApi.instance.buildUrl(searchPostUrl)
        val params = HashMap<String, String>()
        params["key"] = keyword
        params["class_id"] = categoryId
        params["type"] = "0"
        params["is_recommend"] = isRecommend
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, SearchPostResultHandler(listener)::dispatchSearchPosts, Array<PostInfo>::class.java, RetrofitApi.typeList)
    }

    /**
     * Selects the endpoint by action: 0 recommend board, 1 the question search path from
     * QuestionApi, 2 post search, 3 topic content search, 4 activity search. An action outside 0
     * to 4 keeps the initial post-search URL with only paging and token. Example: action 2 with
     * page 1 and pageSize 20 sends key "", class_id "", type "1", is_recommend "", page "1",
     * page_num "20" and the token. Every action parses the reply as a PostInfo array.
     */
    fun mainRecommendBoard(page: Int, pageSize: Int, action: Int, listener: CallbackListener? = null) {
        var url = RetrofitApi.instance.buildUrl(searchPostUrl)
        val params = HashMap<String, String>()
        when (action) {
            0 -> {
                url = RetrofitApi.instance.buildUrl(recommendBoardUrl)
            }
            1 -> {
                url = RetrofitApi.instance.buildUrl(QuestionApi.emotQuestSearchUrl)
                params["keyword"] = ""
                params["id"] = ""
                params["type"] = "1"
                params["is_recommend"] = ""
            }
            2 -> {
                url = RetrofitApi.instance.buildUrl(searchPostUrl)
                params["key"] = ""
                params["class_id"] = ""
                params["type"] = "1"
                params["is_recommend"] = ""
            }
            3 -> {
                url = RetrofitApi.instance.buildUrl(searchTopicContentUrl)
            }
            4 -> {
                url = RetrofitApi.instance.buildUrl(searchActiveUrl)
                params["key"] = ""
            }
        }
        // Added after the when, so the paging and the token go out with every action, including
        // those that set no other parameters.
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, MainRecommendBoardResultHandler(listener)::dispatchRecommendPosts, Array<PostInfo>::class.java, RetrofitApi.typeList)
    }

    /**
     * The action string is not sent to the server. It is given to SearchTopicResultHandler, so the
     * event that handler posts can be matched to the screen that made the request.
     */
    fun searchTopic(page: Int, pageSize: Int, keyword: String, action: String, isRecommend: String = "") {
        val url = RetrofitApi.instance.buildUrl(searchTopicUrl)
        val params = HashMap<String, String>()
        params["key"] = keyword
        params["is_recommend"] = isRecommend
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, SearchTopicResultHandler(action)::postSearchTopicEvent, Array<Topic>::class.java, RetrofitApi.typeList)
    }

    /**
     * Searches by nickname and parses the matches as a Talent array, the same element class as the
     * hot talent list.
     */
    fun searchUser(page: Int, pageSize: Int, keyword: String) {
        val url = RetrofitApi.instance.buildUrl(searchNicknameUrl)
        val params = HashMap<String, String>()
        params["key"] = keyword
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, SearchUserResultHandler::postSearchUserEvent, Array<Talent>::class.java, RetrofitApi.typeList)
    }

    /**
     * Paging values are converted to decimal strings. The action is only handed to
     * GetHotTopicListHandler, as in searchTopic.
     */
    fun getHotTopicList(page: Int, pageSize: Int, action: String) {
        val url = RetrofitApi.instance.buildUrl(hotTopicUrl)
        val params = HashMap<String, String>()
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, GetHotTopicListHandler(action)::handleResult, Array<Topic>::class.java, RetrofitApi.typeList)
    }

    /**
     * Sends both user_id and the token. The reply is a single Topic and is requested with
     * typeExtra, not with the typeList used for arrays.
     */
    fun getHotTopicDetail(topicId: String) {
        val url = RetrofitApi.instance.buildUrl(topicInfoUrl)
        val params = HashMap<String, String>()
        params["topic_id"] = topicId
        params["user_id"] = UserUtil.getUserId()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, GetHotTopicDetailHandler::handleResult, Topic::class.java, RetrofitApi.typeExtra)
    }

    /**
     * Uses postData with no result class, so CheckDailySignHandler receives the reply without a
     * model class chosen here. The token is the only parameter.
     */
    fun checkDailySign() {
        val url = RetrofitApi.instance.buildUrl(checkVeteranUrl)
        val params = HashMap<String, String>()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData("", url, params, CheckDailySignHandler::handleResult)
    }

    /**
     * Same shape as checkDailySign but posts to the sign-in path itself; CheckDailySignHandler and
     * DailySignHandler handle the two replies separately.
     */
    fun dailySign() {
        val url = RetrofitApi.instance.buildUrl(veteranUrl)
        val params = HashMap<String, String>()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData("", url, params, DailySignHandler::handleResult)
    }

    /**
     * The handler is a TopicFollowPoster object built from isFollow, the whole topic and category,
     * not a method reference, so the result can be matched to that topic. category defaults to -1
     * when not given; the server only receives is_follow, the topic id and the token.
     */
    fun topicFollow(isFollow: Int, topic: Topic, category: Int = -1) {
        val url = RetrofitApi.instance.buildUrl(followTopicUrl)
        val params = HashMap<String, String>()
        params["is_follow"] = isFollow.toString()
        params["model_id"] = topic.topicId
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData("", url, params, TopicFollowPoster(isFollow, topic, category))
    }

    /**
     * Page and page size arrive as strings and are sent as they are, with no conversion or
     * checking. The action goes only to the handler.
     */
    fun getUserPostList(userId: String, page: String, pageSize: String, action: String) {
        val url = RetrofitApi.instance.buildUrl(hisPostUrl)
        val params = HashMap<String, String>()
        params["user_id"] = userId
        params["page"] = page
        params["page_num"] = pageSize
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, UserPostListResultHandler(action)::postUserPostsEvent, Array<PostInfo>::class.java, RetrofitApi.typeList)
    }

    /**
     * The user id is passed both to buildUrl and as a parameter. Unlike getUserPostList, no login
     * token is added.
     */
    fun getUserCommentList(userId: String, page: String, pageSize: String, action: String) {
        val url = RetrofitApi.instance.buildUrl(hisCommentUrl, userId)
        val params = HashMap<String, String>()
        params["user_id"] = userId
        params["page"] = page
        params["page_num"] = pageSize
        RetrofitApi.instance.requestData("", url, params, UserCommentListResultHandler(action)::postUserCommentsEvent, Array<Comment>::class.java, RetrofitApi.typeList)
    }

    /**
     * Uses buildSignedUrl with true and adds no token to params. A reply targets a comment through
     * comment_id; the listener is reached through SubmitCommentResultHandler.
     */
    fun submitComment(postId: String, content: String, commentId: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildSignedUrl(commentUrl, true)
        val params = HashMap<String, String>()
        params["id"] = postId
        params["content"] = content
        params["comment_id"] = commentId
        RetrofitApi.instance.postData("", url, params, SubmitCommentResultHandler(listener)::onSubmitCommentResult)
    }

    /**
     * The comment id goes both into buildUrl and into params. The request uses
     * postDataByUrlWithoutTag with a DeleteCommentCallback.
     */
    fun deleteComment(userId: String, commentId: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(deleteCommentUrl, commentId)
        val params = HashMap<String, String>()
        params["comment_id"] = commentId
        params["user_id"] = userId
        RetrofitApi.instance.postDataByUrlWithoutTag(url, params, DeleteCommentCallback())
    }

    /**
     * Joins the picture paths into one cover string separated by "|". topicId is sent as class_id
     * and source is fixed at "3". The URL is signed, so no token is added to params.
     */
    fun submitPost(isBibe: Boolean, topicId: String, title: String, content: String, pics: Array<String>, listener: CallbackListener) {
        val iconBuilder = StringBuilder()
        // The separator goes only between items. ["a.jpg", "b.jpg"] gives "a.jpg|b.jpg", a single
        // item gives just that path, and an empty array gives "".
        for (i in pics.indices) {
            iconBuilder.append(pics[i])
            if (i < pics.size - 1) {
                iconBuilder.append("|")
            }
        }
        val url = RetrofitApi.instance.buildSignedUrl(addPostUrl, true)
        val params = HashMap<String, String>()
        params["class_id"] = topicId
        params["title"] = title
        params["content"] = content
        params["cover"] = iconBuilder.toString()
        params["source"] = "3"
        RetrofitApi.instance.postDataByUrlWithoutTag(url, params, PostSubmitCallback(listener))
    }

    /**
     * Builds a multipart map. The token and the file count go in as text bodies, and each path
     * becomes a File sent as an image body. The file is not checked for existence before its body
     * is created.
     */
    fun uploadPic(list: List<String>, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(uploadUrl)
        val params = HashMap<String, RequestBody>()
        params["logintoken"] = RetrofitApi.instance.createTextBody(UserUtil.getUserToken())
        // The count is the list size as a decimal string: three paths give "3".
        params["count"] = RetrofitApi.instance.createTextBody("" + list.size.toString())
        // Part names are numbered from 1, not 0. For two files the keys are built from "image1"
        // and "image2", each with that file's own name.
        for (i in list.indices) {
            val file = File(list[i])
            params[RetrofitApi.instance.buildContentDisposition("image" + (i + 1), file.name)] =
                    RetrofitApi.instance.createImageBody(file)
        }
        RetrofitApi.instance.uploadFile(url, params, PicUploadCallback(listener))
    }

    /**
     * Group 0 puts the post id in the URL and in params, sends the token, and passes no result
     * class. Group 1 sends content_id and user_id with no token and parses a single PostInfoBean.
     * For any other group nothing is sent and the listener is never called.
     */
    fun getTopicPostDetailInfo(group: Int, postId: String, listener: CallbackListener) {
        val params = HashMap<String, String>()
        if (group == 0) {
            val url = RetrofitApi.instance.buildUrl(postDetailUrl, postId)
            params["post_id"] = postId
            params["logintoken"] = UserUtil.getUserToken()
            RetrofitApi.instance.requestData("", url, params, TopicPostDetailInfoResultHandler(listener)::onPostDetailResult)
        } else if (group == 1) {
            val url = RetrofitApi.instance.buildUrl(topicContentInfoUrl)
            params["content_id"] = postId
            params["user_id"] = UserUtil.getUserId()
            RetrofitApi.instance.requestData("", url, params, TopicPostDetailResultHandler(listener)::onTopicPostDetailResult, PostInfoBean::class.java, RetrofitApi.typeExtra)
        }
    }

    /**
     * Group 0 puts userId into the URL and sends post_id; group 1 sends content_id instead. For
     * any other group the URL stays "" and the map stays empty, but requestData is still called.
     * Every branch parses the reply as a Comment array.
     */
    fun getTopicPostComments(group: Int, userId: String, page: String, pageSize: String, postId: String, listener: CallbackListener) {
        val url: String
        val params = HashMap<String, String>()
        if (group == 0) {
            url = RetrofitApi.instance.buildUrl(getPostCommentsUrl, userId)
            params["user_id"] = userId
            params["page"] = page
            params["page_num"] = pageSize
            params["post_id"] = postId
        } else if (group == 1) {
            url = RetrofitApi.instance.buildUrl(contentReplyListUrl)
            params["content_id"] = postId
            params["user_id"] = userId
            params["page"] = page
            params["page_num"] = pageSize
        } else {
            url = ""
        }
        RetrofitApi.instance.requestData("", url, params, TopicPostCommentsResultHandler(listener)::onCommentsResult, Array<Comment>::class.java, RetrofitApi.typeList)
    }

    /**
     * Group 0 identifies the comment by post_id plus comment_id. Group 1 sends only reply_id, so
     * postId is not used there. For any other group the URL is "" and postData is still called.
     */
    fun praiseTopicComment(group: Int, replyId: String, postId: String, listener: CallbackListener) {
        val url: String
        val params = HashMap<String, String>()
        if (group == 0) {
            url = RetrofitApi.instance.buildUrl(praiseUrl)
            params["post_id"] = postId
            params["comment_id"] = replyId
            params["logintoken"] = UserUtil.getUserToken()
        } else if (group == 1) {
            url = RetrofitApi.instance.buildUrl(praiseContentReplyUrl)
            params["reply_id"] = replyId
            params["logintoken"] = UserUtil.getUserToken()
        } else {
            url = ""
        }
        RetrofitApi.instance.postData("", url, params, PraiseTopicCommentResultHandler(listener)::onPraiseResult)
    }

    /**
     * Group 0 uses a signed URL and sends no token. Group 1 uses a plain URL and adds the token.
     * Both send the caller's type unchanged. For any other group an empty URL is posted.
     */
    fun addTopicPostCollect(group: Int, postId: String, type: String, listener: CallbackListener) {
        val url: String
        val params = HashMap<String, String>()
        if (group == 0) {
            url = RetrofitApi.instance.buildSignedUrl(addCollectUrl, true)
            params["post_id"] = postId
            params["type"] = type
        } else if (group == 1) {
            url = RetrofitApi.instance.buildUrl(collectContentUrl)
            params["content_id"] = postId
            params["type"] = type
            params["logintoken"] = UserUtil.getUserToken()
        } else {
            url = ""
        }
        RetrofitApi.instance.postData("", url, params, AddTopicPostCollectHandler(listener)::handleResult)
    }

    /**
     * Both groups send the caller's type and the token and differ only in path and in the id key
     * (post_id or content_id). For any other group an empty URL is posted.
     */
    fun addTopicPostPraise(group: Int, postId: String, type: String, listener: CallbackListener) {
        val url: String
        val params = HashMap<String, String>()
        if (group == 0) {
            url = RetrofitApi.instance.buildUrl(postPraiseUrl)
            params["post_id"] = postId
            params["type"] = type
            params["logintoken"] = UserUtil.getUserToken()
        } else if (group == 1) {
            url = RetrofitApi.instance.buildUrl(praiseContentUrl)
            params["content_id"] = postId
            params["type"] = type
            params["logintoken"] = UserUtil.getUserToken()
        } else {
            url = ""
        }
        RetrofitApi.instance.postData("", url, params, AddTopicPostPraiseHandler(listener)::handleResult)
    }

    /**
     * Group 0 matches submitComment's signed request but replies through a TopicCommentHandler
     * object. Group 1 renames the fields to content_id, reply_content and reply_id, adds the
     * token, and parses a single Comment for TopicCommentForwarder. For any other group nothing is
     * sent.
     */
    fun submitTopicComment(group: Int, postId: String, content: String, commentId: String, listener: CallbackListener) {
        val params = HashMap<String, String>()
        if (group == 0) {
            val url = RetrofitApi.instance.buildSignedUrl(commentUrl, true)
            params["id"] = postId
            params["content"] = content
            params["comment_id"] = commentId
            RetrofitApi.instance.postData("", url, params, TopicCommentHandler(listener))
        } else if (group == 1) {
            val url = RetrofitApi.instance.buildUrl(replyContentUrl)
            params["content_id"] = postId
            params["reply_content"] = content
            params["reply_id"] = commentId
            params["logintoken"] = UserUtil.getUserToken()
            RetrofitApi.instance.postData("", url, params, TopicCommentForwarder(listener), Comment::class.java, RetrofitApi.typeExtra)
        }
    }

    /**
     * Group 0 puts the post id into the URL and sends user_id without a token. Group 1 sends
     * content_id with the token. For any other group an empty URL is posted.
     */
    fun deletePost(group: Int, postId: String, listener: CallbackListener) {
        val url: String
        val params = HashMap<String, String>()
        if (group == 0) {
            url = RetrofitApi.instance.buildUrl(deletePostUrl, postId)
            params["post_id"] = postId
            params["user_id"] = UserUtil.getUserId()
        } else if (group == 1) {
            url = RetrofitApi.instance.buildUrl(deleteContentUrl)
            params["content_id"] = postId
            params["logintoken"] = UserUtil.getUserToken()
        } else {
            url = ""
        }
        RetrofitApi.instance.postData("", url, params, DeletePostHandler(listener)::handleResult)
    }

    /**
     * imglist is sent exactly as the caller formatted it; this method does no joining, unlike
     * submitPost. platform is fixed at "3", count is sent empty, and the reply is parsed as a
     * single PostInfo for TopicPostForwarder.
     */
    fun submitTopicPost(id: String, topicId: String, content: String, address: String, imglist: String,
                        listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(createTopicUrl)
        val params = HashMap<String, String>()
        params["id"] = id
        params["topic_id"] = topicId
        params["content"] = content
        params["address"] = address
        params["platform"] = "3"
        params["imglist"] = imglist
        params["count"] = ""
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData("", url, params, TopicPostForwarder(listener), PostInfo::class.java, RetrofitApi.typeExtra)
    }

    /**
     * Sends only paging, with no token and no result class, so GetAllTopicsHandler receives the
     * reply without a model class chosen here.
     */
    fun getAllTopics(page: Int, pageSize: Int, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildUrl(getClassUrl)
        val params = HashMap<String, String>()
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        RetrofitApi.instance.requestData("", url, params, GetAllTopicsHandler(listener)::handleResult)
    }

    /**
     * Differs from submitPost in that cover is always empty and topic_id is added. typeId is sent
     * as class_id. The URL is signed, so no token is added.
     */
    fun newSubmitPost(typeId: String, topicId: String, title: String, content: String, listener: CallbackListener) {
        val url = RetrofitApi.instance.buildSignedUrl(addPostUrl, true)
        val params = HashMap<String, String>()
        params["class_id"] = typeId
        params["title"] = title
        params["content"] = content
        params["cover"] = ""
        params["source"] = "3"
        params["topic_id"] = topicId
        RetrofitApi.instance.postData("", url, params, NewSubmitPostResultHandler(listener)::onSubmitPostResult)
    }

    /**
     * Only the topic id goes to the server, but the whole Topic is kept in
     * GetTopicContentListHandler, so the parsed PostInfo array can be tied back to that topic.
     */
    fun getTopicContentList(page: Int, pageSize: Int, topic: Topic) {
        val url = RetrofitApi.instance.buildUrl(topicInfoListUrl)
        val params = HashMap<String, String>()
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        params["topic_id"] = topic.topicId
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, GetTopicContentListHandler(topic)::handleResult, Array<PostInfo>::class.java, RetrofitApi.typeList)
    }

    /**
     * Takes a CallListener rather than the CallbackListener used elsewhere. The activity id is
     * sent as id together with the caller's type and the token.
     */
    fun addActiveCollect(activeId: String, type: String, listener: CallListener) {
        val url = RetrofitApi.instance.buildUrl(activeIsFollowUrl)
        val params = HashMap<String, String>()
        params["id"] = activeId
        params["type"] = type
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData("", url, params, AddActiveCollectHandler(listener)::handleResult)
    }

    /**
     * Passes the caller's tag as requestData's first argument instead of the empty string most
     * methods use. The type goes to the server as a decimal string, and the reply is parsed as a
     * PostInfoBean array for the PageCall listener.
     */
    fun getDrzPersonalThirdList(tag: String, page: Int, pageSize: Int, type: Int, userId: String, listener: PageCall<PostInfoBean>) {
        val url = RetrofitApi.instance.buildUrl(showUserListUrl)
        val params = HashMap<String, String>()
        params["type"] = type.toString()
        params["user_id"] = userId
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData(tag, url, params, GetDrzPersonalThirdListHandler(listener)::handleResult, Array<PostInfoBean>::class.java, RetrofitApi.typeList)
    }

    /**
     * Sends an empty map under the caller's tag and parses the reply as a Category array.
     */
    fun getStoryCategoryList(tag: String, listener: PageCall<Category>) {
        val url = RetrofitApi.instance.buildUrl(getStoryTagsUrl)
        val params = HashMap<String, String>()
        RetrofitApi.instance.requestData(tag, url, params, GetStoryCategoryListHandler(listener)::handleResult, Array<Category>::class.java, RetrofitApi.typeList)
    }

    /**
     * categoryId is sent as tag_id. An empty isRecommend or keyword is still sent as an empty
     * value. The reply is parsed as a Story array.
     */
    fun getStoryByCategory(tag: String, page: Int, pageSize: Int, categoryId: String, keyword: String, isRecommend: String = "", listener: PageCall<Story>) {
        val url = RetrofitApi.instance.buildUrl(getStoryListUrl)
        val params = HashMap<String, String>()
        params["tag_id"] = categoryId
        params["key"] = keyword
        params["is_recommend"] = isRecommend
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData(tag, url, params, GetStoryByCategoryHandler(listener)::handleResult, Array<Story>::class.java, RetrofitApi.typeList)
    }

    /**
     * Uses the same activity search path as action 4 of mainRecommendBoard, but with a
     * caller-supplied keyword and a PageCall listener in place of an event handler.
     */
    fun getActiveList(page: Int, pageSize: Int, keyword: String, listener: PageCall<PostInfo>) {
        val url = RetrofitApi.instance.buildUrl(searchActiveUrl)
        val params = HashMap<String, String>()
        params["key"] = keyword
        params["page"] = page.toString()
        params["page_num"] = pageSize.toString()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.requestData("", url, params, GetActiveListHandler(listener)::handleResult, Array<PostInfo>::class.java, RetrofitApi.typeList)
    }

}
