/*
 * Holds string identifiers for actions on community posts, hot topics, questions and answers, plus
 * memorial-day, remind and main-screen actions. The members are plain `val`, not `const`, so Java
 * reaches them through generated getters such as `getEditCommPost()`. Some properties also get
 * explicit `get…` functions, renamed on the JVM with `@JvmName`, so Kotlin callers can use getter
 * syntax.
 */
package com.elmetro.ring.util

object DrAction {

    /**
     * Every value in this object is distinct, so a string comparison against one of them matches
     * only that action. New entries need to keep that.
     */
    val editCommPost = "edit_comm_post"
    val deleteCommPost = "delete_comm_post"

    // 获取恋爱管的详细信息
    val lovemgrDetail = "get_lovemgr_detail_action"

    val mgrChangeToNotAnswer = "mgr_change_to_not_answer"
    val mgrChangeAlreadyAnswer = "mgr_change_already_answer"
    val columnReadMessage = "column_read_message"
    val personalReadMessage = "personal_read_message"

    val readQuestionDetail = "read_question_detail"
    val readTopicItemDetail = "read_topicitem_detail"

    val indexMemorialDayUpdate = "index_memorialday_update"
    val memorialDayUpdateList = "memorialday_update_list"
    val memorialDayItemBackgroundUpdate = "memorialday_item_background_update"
    val indexMemorialDayReset = "index_memorialday_reset"

    // 提醒
    val checkRemind = "check_remind"
    val timeToRemind = "time_to_remind"

    // 主页面
    val openMainActivity = "open_main_activity"
    val onlyOpenMainActivity = "only_open_main_activity"

    val addHotTopic = "add_hot_topic"
    val editHotTopic = "edit_hot_topic"
    val deleteHotTopic = "delete_hot_topic"
    val changeHotTopicPraise = "change_hot_topic_praise"
    val changeHotTopicCollect = "change_hot_topic_collect"

    val addQuestion = "add_question"
    val editQuestion = "edit_question"
    val deleteQuestion = "delete_question"
    val changeQuestionPraise = "change_question_praise"
    val changeQuestionCollect = "change_question_collect"

    val addAnswer = "add_answer"
    val editAnswer = "edit_answer"
    val deleteAnswer = "delete_answer"
    val chooseBestAnswer = "choose_best_answer"
    val changeAnswerPraise = "change_answer_praise"
    val changeAnswerCollect = "change_answer_collect"

    val addCommPost = "add_comm_post"

    /**
     * Gives Java a static field pointing to the same singleton as the generated `INSTANCE`.
     */
    @JvmField
    val instance = this

    // getter forms the callers use
    @JvmName("addAnswerFun") fun getAddAnswer() = addAnswer
    @JvmName("addCommPostFun") fun getAddCommPost() = addCommPost
    @JvmName("addHotTopicFun") fun getAddHotTopic() = addHotTopic
    @JvmName("changeAnswerCollectFun") fun getChangeAnswerCollect() = changeAnswerCollect
    @JvmName("changeAnswerPraiseFun") fun getChangeAnswerPraise() = changeAnswerPraise
    @JvmName("changeHotTopicCollectFun") fun getChangeHotTopicCollect() = changeHotTopicCollect
    @JvmName("changeHotTopicPraiseFun") fun getChangeHotTopicPraise() = changeHotTopicPraise
    @JvmName("changeQuestionCollectFun") fun getChangeQuestionCollect() = changeQuestionCollect
    @JvmName("changeQuestionPraiseFun") fun getChangeQuestionPraise() = changeQuestionPraise
    @JvmName("chooseBestAnswerFun") fun getChooseBestAnswer() = chooseBestAnswer
    @JvmName("columnReadMessageFun") fun getColumnReadMessage() = columnReadMessage
    @JvmName("deleteAnswerFun") fun getDeleteAnswer() = deleteAnswer
    @JvmName("deleteCommPostFun") fun getDeleteCommPost() = deleteCommPost
    @JvmName("deleteHotTopicFun") fun getDeleteHotTopic() = deleteHotTopic
    @JvmName("deleteQuestionFun") fun getDeleteQuestion() = deleteQuestion
    @JvmName("editAnswerFun") fun getEditAnswer() = editAnswer
    @JvmName("editHotTopicFun") fun getEditHotTopic() = editHotTopic
    @JvmName("editQuestionFun") fun getEditQuestion() = editQuestion
    @JvmName("memorialDayItemBackgroundUpdateFun") fun getMemorialDayItemBackgroundUpdate() = memorialDayItemBackgroundUpdate
    @JvmName("memorialDayUpdateListFun") fun getMemorialDayUpdateList() = memorialDayUpdateList
    @JvmName("readQuestionDetailFun") fun getReadQuestionDetail() = readQuestionDetail
    @JvmName("readTopicItemDetailFun") fun getReadTopicItemDetail() = readTopicItemDetail
}
