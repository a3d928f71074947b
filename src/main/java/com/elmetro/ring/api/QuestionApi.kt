/*
 * Builds and sends the app's question, answer and interest-topic requests through the shared
 * RetrofitApi instance. Each method resolves a relative path with buildUrl, fills a string map
 * with request fields and usually the login token from UserUtil, then issues a GET or POST.
 * Results reach callers in one of two ways. Some methods turn the callback into an EventBus event
 * tagged with the caller's action string, so subscribed screens can filter by it. The rest hand a
 * CallbackListener to RetrofitApi, either directly or wrapped so the payload is converted first.
 * The object holds only constant paths, and the only outside state it touches is the stored
 * interest selection that saveInterestTopics sends and clears.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.CommunitySearchTopicEvent
import com.elmetro.ring.activity.community.event.HotTopicListEvent
import com.elmetro.ring.activity.community.event.QuestionInterestTagsEvent
import com.elmetro.ring.activity.community.event.QuestionsEvent
import com.elmetro.ring.activity.question.tool.InterestManagerEvent
import com.elmetro.ring.activity.question.tool.MyMoneyEvent
import com.elmetro.ring.activity.question.tool.QuestionAISearchEvent
import com.elmetro.ring.activity.question.tool.QuestionSearchUserEvent
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.InterestManagerItem
import com.elmetro.ring.model.MoneyItem
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.Question
import com.elmetro.ring.model.Talent
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent
import com.dratadex.drz.okhttp.GsonObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus

object QuestionApi {
    /**
     * Endpoint paths are relative and only become full URLs through RetrofitApi.instance.buildUrl.
     * searchQuestUrl is the one private path; the rest are public vals that other classes can
     * read.
     */
    private val searchQuestUrl = "shequ/searchQuest/"
    val searchTopicUrl = "quest/topic/search/"
    val fansAddUrl = "fans/add/"
    val adoptAnswerUrl = "quest/adopt/answer/"
    val interestTopicUrl = "shequ/interest/topic/"
    val createInterestTopicUrl = "shequ/create/interest/topic/"
    val rewardUrl = "quest/reward/"
    /**
     * interestManagerUrl and interestTagsUrl hold the same path string, as do answerPraiseUrl and
     * replyPraiseUrl below. Each is still its own val, so editing one leaves the methods built on
     * the other pointing at the old path.
     */
    val interestManagerUrl = "quest/interest/tags/"
    val interestTagsUrl = "quest/interest/tags/"
    val createInterestTagsUrl = "quest/create/interest/tags/"
    val deleteInterestTagsUrl = "quest/del/interest/tags/"
    val emotQuestSearchUrl = "quest/emot/quest/search/"
    val topicListUrl = "quest/topic/list/"
    val questDetailContentUrl = "quest/detail/content/"
    val questDetailFollowUrl = "quest/detail/is/follow/"
    val questDetailPraiseUrl = "quest/detail/is/praise/"
    val answerFollowUrl = "quest/answer/is/follow/"
    val answerPraiseUrl = "quest/answer/is/praise/"
    val answerListUrl = "quest/detail/answer/list/new/"
    val replyPraiseUrl = "quest/answer/is/praise/"
    val commentReplyUrl = "quest/answer/comment/rely/"
    val answerDetailUrl = "quest/answer/detail/"
    val answerCommentListUrl = "quest/answer/detail/comment/"
    val commentPraiseUrl = "quest/answer/comment/is/praise/"
    val createQuestUrl = "quest/create/quest/"
    val createAnswerUrl = "quest/create/answer/"
    val deleteAnswerUrl = "quest/answer/del/"
    val deleteCommentUrl = "quest/answer/comment/del/"
    val deleteQuestUrl = "quest/detail/del/"
    /**
     * Fetches one page of interest topics and reports it as a HotTopicListEvent carrying the
     * caller's action, so subscribers can tell which request it answers. For example,
     * getInterestList(2, 20, "more") sends page "2" and page_num "20".
     */
    fun getInterestList(page:Int, pageNum:Int,action:String){
        val url = RetrofitApi.instance.buildUrl(interestTopicUrl)
        val params  = HashMap<String,String>()
        params["page"]= page.toString()
        params["page_num"]=pageNum.toString()
        params["logintoken"]=UserUtil.getUserToken()
        RetrofitApi.instance.getDataByType(Array<Topic>::class.java,url,params,object :CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                // A success callback with a null result posts nothing, so a subscriber waiting on
                // this action gets no event at all.
                if(t!=null){
                    val topics = t as List<Topic>
                    // msg is parsed with Integer.valueOf and the number becomes the event's second
                    // value; for example, msg "57" gives 57. A null or non-numeric msg throws
                    // NumberFormatException inside the callback before any event is posted.
                    postEvent(HotTopicListEvent(ArrayList(topics),Integer.valueOf(msg),action))
                }
            }

            override fun onError(errorString: String?, status: Int) {
                // Failures post the same event type with a null list and count 0, plus the status
                // and error text, so one subscriber handles both outcomes.
                postEvent(HotTopicListEvent(null,0,action,status,errorString))
            }

        })
    }
    /**
     * Sends the stored interest selection from UserUtil as the ids field; the response body is not
     * read.
     */
    fun saveInterestTopics(){
        val url = RetrofitApi.instance.buildUrl(createInterestTopicUrl)
        val params = HashMap<String,String>()
        params["logintoken"]=UserUtil.getUserToken()
        params["ids"]= UserUtil.getInterestSelect()
        RetrofitApi.instance.postData(url,params,object :CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                // The stored selection is cleared only after a successful response. On error
                // nothing happens, so the selection stays saved and a later call sends it again.
                AppUtil.removePref("interestSelect")
            }

            override fun onError(errorString: String?, status: Int) {

            }

        })
    }
    /**
     * Requests the user's reward figures by POST and wraps them in a MyMoneyEvent tagged with
     * action.
     */
    fun getMoneyItem(action:String){
        val url = RetrofitApi.instance.buildUrl(rewardUrl)
        val params  = HashMap<String,String>()
        params["logintoken"]=UserUtil.getUserToken()
        RetrofitApi.instance.postDataByType(MoneyItem::class.java,url,params,object :CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                t?.let {
                    postEvent(MyMoneyEvent(action,it as MoneyItem))
                }
            }

            override fun onError(errorString: String?, status: Int) {
                // On error, subscribers still receive a MyMoneyEvent holding a default-constructed
                // MoneyItem instead of null, so they need no separate failure path. A successful
                // call with a null result posts nothing.
                postEvent(MyMoneyEvent(action,MoneyItem()))
            }

        })
    }
    /**
     * Searches users with the path held by CommunityApi, sending keyword under the key field.
     */
    fun searchUser(page:Int,pageNum:Int,keyword:String){
        val url = RetrofitApi.instance.buildUrl(CommunityApi.searchNicknameUrl)
        val params = HashMap<String,String>()
        params["key"]= keyword
        params["page"]= page.toString()
        params["page_num"]=pageNum.toString()
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.getDataByType(Array<Talent>::class.java,url,params,object:CallbackListener {
            override fun onSuccess(t: Any?, msg: String?) {
                if(t!=null){
                    val res = t as List<Talent>
                    // The success event echoes keyword back with status 0 and empty error text, so
                    // a screen can compare it against the keyword it currently shows.
                    EventBus.getDefault().post(QuestionSearchUserEvent(ArrayList(res),Integer.valueOf(msg),0,"",keyword))
                }
            }

            override fun onError(errorString: String?, status: Int) {
                // The error event does not carry the keyword, so subscribers cannot match a
                // failure to a specific query.
                EventBus.getDefault().post(QuestionSearchUserEvent(null,0,status,errorString))
            }

        })
    }
    /**
     * Loads a page of interest manager data by POST as a single InterestManagerItem object, not as
     * a list.
     */
    fun getInterestManagerList(page:Int,pageNum:Int,action:String){
        val url = RetrofitApi.instance.buildUrl(interestManagerUrl)
        val params = HashMap<String,String>()
        params["page"]=page.toString()
        params["page_num"]=pageNum.toString()
        params["logintoken"]=UserUtil.getUserToken()
        RetrofitApi.instance.postDataByType(InterestManagerItem::class.java,url,params,object :CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                t?.let {
                    // The success event passes 1 and status 0 before msg, while the error event
                    // passes 0 and the server status, so the second value tells the two outcomes
                    // apart.
                    postEvent(InterestManagerEvent(it as InterestManagerItem,1,0,msg,action))
                }
            }

            override fun onError(errorString: String?, status: Int) {
                postEvent(InterestManagerEvent(null,0,status,errorString,action))
            }

        })
    }
    /**
     * Topic search. keyword is sent under keyword, and both results and failures arrive as a
     * CommunitySearchTopicEvent tagged with action, with the number parsed from msg as in
     * getInterestList.
     */
    fun searchTopic(page:Int,pageNum:Int,keyword:String,action:String){
        val url  = RetrofitApi.instance.buildUrl(searchTopicUrl)
        val params = HashMap<String,String>()
        params["keyword"]=keyword
        params["page"]=page.toString()
        params["page_num"]=pageNum.toString()
        params["logintoken"]= UserUtil.getUserToken()
        RetrofitApi.instance.getDataByType(Array<Topic>::class.java,url,params,object :CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                if(t!=null){
                    val topics = t as List<Topic>
                    EventBus.getDefault().post(CommunitySearchTopicEvent(ArrayList(topics),Integer.valueOf(msg),action))
                }
            }

            override fun onError(errorString: String?, status: Int) {
                EventBus.getDefault().post(CommunitySearchTopicEvent(null,0,action,status,errorString))
            }

        })

    }
    /**
     * Loads the user's topic lists in one request whose result is a single JSON object rather than
     * a typed list, then splits that object by hand.
     */
    fun getInterestTags(){
        val url= RetrofitApi.instance.buildUrl(interestTagsUrl)
        val params = HashMap<String,String>()
        params["logintoken"]=UserUtil.getUserToken()
        RetrofitApi.instance.getDataByUrlWithDefaultType(url,params,object:CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                if(t!=null){
                    val res = t as JsonObject
                    // default_followed, followed and recommend are each pulled out as a JSON array
                    // and parsed into Topic arrays with the Gson from createGson, so whatever
                    // configuration that Gson carries applies to these topics.
                    val rr = GsonObject(res)
                    val default = rr.getJsonArray("default_followed")
                    val defaults = RetrofitApi.instance.createGson().fromJson(default, Array<Topic>::class.java)
                    val follows = rr.getJsonArray("followed")
                    val follow = RetrofitApi.instance.createGson().fromJson(follows,Array<Topic>::class.java)
                    val recommend = rr.getJsonArray("recommend")
                    val recommends = RetrofitApi.instance.createGson().fromJson(recommend,Array<Topic>::class.java)
                    // The three lists go into the event in the order default, followed,
                    // recommended; the error event sets all three to null.
                    postEvent(QuestionInterestTagsEvent(defaults.toList(),follow.toList(),recommends.toList()))
                }
            }

            override fun onError(errorString: String?, status: Int) {
                postEvent(QuestionInterestTagsEvent(null,null,null,status,errorString))
            }

        })
    }
    /**
     * Follows a single topic by id. The caller's listener receives the raw postData callback
     * unchanged, and no event is posted.
     */
    fun createInterestTags(topicId:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(createInterestTagsUrl)
        val params = HashMap<String,String>()
        params["id"]= topicId
        params["logintoken"]=UserUtil.getUserToken()
        RetrofitApi.instance.postData(url,params,listener)
    }
    /**
     * Mirrors createInterestTags against the delete path, with the same id and token fields and
     * the same direct listener.
     */
    fun deleteInterestTags(topicId:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(deleteInterestTagsUrl)
        val params  = HashMap<String,String>()
        params["id"]=topicId
        params["logintoken"]=UserUtil.getUserToken()
        RetrofitApi.instance.postData(url,params,listener)
    }
    /**
     * Searches questions by keyword within topicId, with type fixed at "0". isRecommend defaults
     * to an empty string, which is still sent as an is_recommend field.
     */
    fun getQuestions(page:Int, pageNum:Int, keyword:String, topicId:String, action:String,isRecommend:String=""){
        val url = RetrofitApi.instance.buildUrl(emotQuestSearchUrl)
        val params = HashMap<String,String>()
        params["keyword"]=keyword
        params["id"]= topicId
        params["type"]="0"
        params["is_recommend"] = isRecommend
        params["page"]=page.toString()
        params["page_num"]=pageNum.toString()
        params["logintoken"]=UserUtil.getUserToken()
        RetrofitApi.instance.getDataByType(Array<Question>::class.java,url,params,object :CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                if(t!=null){
                    val res = t as List<Question>
                    // Results and errors both post a QuestionsEvent keyed by action, with the
                    // number parsed from msg as in getInterestList.
                    EventBus.getDefault().post(QuestionsEvent(ArrayList(res),Integer.valueOf(msg),action))
                }
            }

            override fun onError(errorString: String?, status: Int) {
                EventBus.getDefault().post(QuestionsEvent(null,0,action, status, errorString))
            }

        })
    }
    /**
     * Lists the topics attached to a question and hands them to the caller's listener as an
     * ArrayList of Topic.
     */
    fun getQuestionTopics(page:Int,pageNum:Int,questionId:String,listener:CallbackListener){
        val url = RetrofitApi.instance.buildUrl(topicListUrl)
        val params = HashMap<String,String>()
        params["id"]=questionId
        params["page"]=page.toString()
        // This request carries only id, page and page_num; unlike the neighbouring methods, it
        // adds no logintoken.
        params["page_num"]=pageNum.toString()

        RetrofitApi.instance.getDataByType(Array<Topic>::class.java,url,params,object :CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                // When the result is null the listener is not called at all, so a caller waiting
                // for either callback gets neither.
                if(t!=null){
                    listener.onSuccess(ArrayList(t as List<Topic>),msg)
                }
            }

            override fun onError(errorString: String?, status: Int) {
               listener.onError(errorString,status)
            }

        })
    }
    /**
     * Loads a question's detail content by POST, parsed as PostInfoBean, and returns it straight
     * to the listener.
     */
    fun getPostInfo(postId:String,listener: CallbackListener){
        val params = HashMap<String,String>()
        val url = RetrofitApi.instance.buildUrl(questDetailContentUrl)

        params["id"]= postId
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postDataByType(PostInfoBean::class.java,url,params,listener)
    }
    /**
     * followQuestion and praiseQuestion share one shape: the question id, the caller's type value
     * and the token are posted to each method's own path, and the listener is passed through. type
     * is forwarded unchanged.
     */
    fun followQuestion(postId:String,type:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(questDetailFollowUrl)
        val params = HashMap<String,String>()
        params["id"]= postId
        params["type"]=type
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData(url,params,listener)
    }
    fun praiseQuestion(postId:String,type:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(questDetailPraiseUrl)
        val params = HashMap<String,String>()
        params["id"]= postId
        params["type"]=type
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData(url,params,listener)
    }
    /**
     * Pages through a question's answers. page and pageSize arrive as strings and go out as page
     * and page_num, type is sent as sort_type, and the result is parsed as an array of Comment.
     */
    fun getAnswerList(type:String,page:String,pageSize:String,postId:String,listener: CallbackListener){
        val params = HashMap<String,String>()

        val url = RetrofitApi.instance.buildUrl(answerListUrl)

        params["id"]= postId
        params["sort_type"]=type
        params["page"]=page
        params["page_num"]=pageSize
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.getDataByType(Array<Comment>::class.java,url,params,listener)
    }

    /**
     * Praises a reply through replyPraiseUrl, whose path string matches praiseAnswer's, with the
     * reply id sent as id.
     */
    fun praiseReply(type:String,replyId:String,listener: CallbackListener){
        val params = HashMap<String,String>()
        val url = RetrofitApi.instance.buildUrl(replyPraiseUrl)

        params["id"]= replyId
        params["logintoken"] = UserUtil.getUserToken()
        params["type"]=type

        RetrofitApi.instance.postData(url,params,listener)
    }
    /**
     * Posts a reply to a comment. quest_id is always sent as an empty string, and the result is
     * parsed as Comment.
     */
    fun replyComment(postId:String,content:String,commentId:String,userId:String,listener: CallbackListener){
        val params = HashMap<String,String>()
        val url = RetrofitApi.instance.buildUrl(commentReplyUrl)

        params["id"]= postId
        params["content"]=content
        params["comment_id"]=commentId
        params["quest_id"]=""
        params["reply_user_id"]=userId
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.postDataByType(Comment::class.java,url,params,listener)
    }
    /**
     * Answer detail uses the same parameters and result type as getPostInfo, only against the
     * answer path.
     */
    fun getAnswerInfo(postId:String,listener: CallbackListener){
        val params = HashMap<String,String>()
        val url = RetrofitApi.instance.buildUrl(answerDetailUrl)

        params["id"]= postId
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.postDataByType(PostInfoBean::class.java,url,params,listener)
    }
    /**
     * Uses the same paging parameters as getAnswerList, but points at an answer's comment list.
     */
    fun getCommentList(type:String,page:String,pageSize:String,postId:String,listener: CallbackListener){
        val params = HashMap<String,String>()

        val url = RetrofitApi.instance.buildUrl(answerCommentListUrl)

        params["id"]= postId
        params["sort_type"]=type
        params["page"]=page
        params["page_num"]=pageSize
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.getDataByType(Array<Comment>::class.java,url,params,listener)
    }
    /**
     * followAnswer and praiseAnswer post the answer id, type and token, just as the question
     * versions do.
     */
    fun followAnswer(postId:String,type:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(answerFollowUrl)
        val params = HashMap<String,String>()
        params["id"]= postId
        params["type"]=type
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData(url,params,listener)
    }
    fun praiseAnswer(postId:String,type:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(answerPraiseUrl)
        val params = HashMap<String,String>()
        params["id"]= postId
        params["type"]=type
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData(url,params,listener)
    }
    /**
     * The reply id goes in id and the parent comment id goes in comment_id. commentId is the
     * second argument but is not the id field, so callers must keep that order straight.
     */
    fun praiseComment(type:String,commentId:String,replyId:String,listener: CallbackListener){
        val params = HashMap<String,String>()
        val url = RetrofitApi.instance.buildUrl(commentPraiseUrl)

        params["id"]= replyId
        params["comment_id"]=commentId
        params["logintoken"] = UserUtil.getUserToken()
        params["type"]=type

        RetrofitApi.instance.postData(url,params,listener)
    }
    /**
     * userId and type are passed to buildUrl as extra arguments and are also posted in the form
     * fields. type is an Int sent as its decimal string; for example, 1 becomes "1".
     */
    fun followUser(type:Int,userId:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(fansAddUrl,userId,type.toString())
        val params = HashMap<String,String>()
        params["type"]=type.toString()
        params["user_id"]=userId
        params["logintoken"] = UserUtil.getUserToken()
        RetrofitApi.instance.postData(url,params,listener)
    }
    /**
     * Creates a question, with source fixed to "3" alongside the fields listed in the block below.
     */
    fun submitQustionPost(quest_id:String,topicId:String,title:String,content:String,rewNum:String,withName:String,money:String,mgrId:String,listener: CallbackListener){
        /*id 为话题ID
								quest_id 为问题ID
								title 为问题标题
								content 为问题内容
								source 为 3
								is_user 为是否实名
								rew_num 为悬赏
								love_money 爱意值
								asked_user_id 代管ID
								*/
        val url = RetrofitApi.instance.buildUrl(createQuestUrl)
        val params = HashMap<String,String>()
        params["id"]= topicId
        params["quest_id"]=quest_id
        params["title"]=title
        params["content"]=content
        params["source"]="3"
        params["is_user"]=withName
        params["rew_num"]=rewNum
        params["love_money"]=money
        params["asked_user_id"]=mgrId
        params["logintoken"] = UserUtil.getUserToken()


        // The result is cast to JsonObject, written back out as a JSON string and parsed with a
        // new Gson into a Question. The caller's listener therefore receives a Question object
        // rather than raw JSON, while errors pass through untouched.
        RetrofitApi.instance.postData(url,params,object :CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                val res = t as JsonObject

                val question = Gson().fromJson(res.toString(),Question::class.java)

                listener.onSuccess(question,msg)
            }

            override fun onError(errorString: String?, status: Int) {
                listener.onError(errorString,status)
            }

        })
    }
    /**
     * Creates an answer, with the question id under id, answerId under answer_id and atWho under
     * at_userid.
     */
    fun submitAnswerQustionPost(quest_Id:String,answerId:String,content:String,withName:String,atWho:String,money:String,listener: CallbackListener){
        /*id 为问题ID
								content 为回答内容
								source 为 3
								is_user 为是否实名
								love_money 爱意值
								at_userid 代管用户
								*/
        val url = RetrofitApi.instance.buildUrl(createAnswerUrl)
        val params = HashMap<String,String>()
        params["id"]= quest_Id
        params["content"]=content
        params["source"]="3"
        params["is_user"]=withName
        params["at_userid"]=atWho
        params["love_money"]=money
        params["answer_id"]=answerId
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.postData(url,params,object :CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                // As in submitQustionPost, the JsonObject result is round-tripped through a fresh
                // Gson, here into a Comment, before it reaches the listener.
                val res = t as JsonObject

                val comment = Gson().fromJson(res.toString(),Comment::class.java)

                listener.onSuccess(comment,msg)            }

            override fun onError(errorString: String?, status: Int) {
                listener.onError(errorString,status)
            }

        })
    }
    /**
     * Posts answerId, content and type to deleteAnswerUrl and hands the listener a Comment parsed
     * from the result.
     */
    fun addAnswerComment(answerId:String,content:String,type:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(deleteAnswerUrl)
        val params = HashMap<String,String>()
        params["id"]=answerId
        params["content"]=content
        params["type"]=type
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.postDataByType(Comment::class.java,url,params,listener)
    }
    /**
     * Sends both the answer id and the comment id; the result is parsed as Comment for the
     * listener.
     */
    fun deleteComment(answerId:String,commentId:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(deleteCommentUrl)
        val params = HashMap<String,String>()
        params["id"]=answerId
        params["comment_id"]=commentId
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.postDataByType(Comment::class.java,url,params,listener)
    }
    /**
     * Posts to deleteQuestUrl with the id, content, status as type and source "3"; the listener
     * gets the untyped postData result.
     */
    fun updateQuestion(topicId:String,content:String,status:String,listener:CallbackListener){
        val url = RetrofitApi.instance.buildUrl(deleteQuestUrl)
        val params = HashMap<String,String>()
        params["id"]= topicId
        params["content"]=content
        params["type"]=status
        params["source"]="3"
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.postData(url,params,listener)
    }
    /**
     * Adopts an answer. The answer author's id goes under the key answer_userId exactly as
     * spelled, alongside id, quest_id and source "3".
     */
    fun adoptAnswer(id:String,questionId:String,answerUserId:String,listener: CallbackListener){
        val url = RetrofitApi.instance.buildUrl(adoptAnswerUrl)
        val params = HashMap<String,String>()
        params["id"]=id
        params["quest_id"]=questionId
        params["answer_userId"]=answerUserId
        params["source"]="3"
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.postData(url,params,listener)
    }

    /**
     * Searches questions by title. keyword goes under search rather than keyword, and the result
     * arrives as a QuestionAISearchEvent with the number parsed from msg.
     */
    fun searchQuestionByTitle(page:Int,pageNum:Int,keyword:String){
        val url = RetrofitApi.instance.buildUrl(searchQuestUrl)
        val params = HashMap<String,String>()
        params["search"]=keyword
        params["page"]=page.toString()
        params["page_num"]=pageNum.toString()
        params["logintoken"] = UserUtil.getUserToken()

        RetrofitApi.instance.getDataByType(Array<Question>::class.java,url,params,object:CallbackListener{
            override fun onSuccess(t: Any?, msg: String?) {
                if(t!=null){
                    val questions = t as List<Question>
                    postEvent(QuestionAISearchEvent(ArrayList(questions),Integer.valueOf(msg),0,"",keyword))
                }
            }

            override fun onError(errorString: String?, status: Int) {
                // As in searchUser, the error event leaves out the keyword, while the success
                // event includes it.
                postEvent(QuestionAISearchEvent(null,0,status,errorString))
            }

        })
    }
}
