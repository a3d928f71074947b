/*
 * Holds app-wide constants: small numeric codes, platform names, action and event strings, string
 * keys for stored settings, colour tables, status and gender labels, and two external-storage
 * paths. `const val` members are inlined into callers at compile time, so changing one means
 * rebuilding every module that reads it. `@JvmField` members are real static fields built when the
 * object is first initialised. Reading a `const` never triggers that initialisation.
 */
package com.elmetro.ring.util

import android.os.Environment
import java.io.File

object Constants {

    // ----------------------------------------- 固定常量 ---------------------------------------------------------

    const val codeZero = 0
    /**
     * Several of these share a value: `codeOne`, `codeOneAlt` and `stateOne` are all 1. An `Int`
     * compared against them cannot tell which name was meant, and editing one leaves the others
     * unchanged.
     */
    const val codeOne = 1
    const val codeTwo = 2
    const val codeThree = 3
    const val codeFive = 5
    const val codeSix = 6
    const val codeFifteen = 15
    const val codeSixteen = 16
    const val codeHundred = 100
    const val stateOne = 1
    const val stateTwo = 2

    const val qqPlatform = "qq"
    const val weixinPlatform = "weixin"
    const val weiboPlatform = "weibo"

    /**
     * This is the text "38", not the number 38, so it must be compared with strings or parsed with
     * `toInt()` first.
     */
    const val appCode = "38"
    const val codeOneAlt = 1
    const val codeTwoAlt = 2
    /**
     * The explicit `Long` type is needed because a bare `-1` would be an `Int`. Comparing an `Int`
     * with a `Long` id does not compile in Kotlin.
     */
    const val invalidLong: Long = -1
    /**
     * These action strings only work when sender and receiver use the same exact value. Referring
     * to the constant instead of retyping the text keeps them matched.
     */
    const val changeMemorBackgroundAction = "changeMemorBackground"
    const val readChatMsgAction = "read.chat.msg.action"
    const val fromLoginAction = "from.login.action"
    const val loginToMainUi = "login_to_main_ui"
    const val mainUserInfoEventAction = "main.user.info.event.action"
    const val changeAvatarEventAction = "change.avatar.event.action"
    const val modifyUserInfoEventAction = "modify.user.info.event.action"
    const val userFollowEventAction = "user.follow.event.action"
    const val userCancelFollowEventAction = "user.cancel.follow.event.action"
    const val changeMobileEventAction = "change.mobile.event.action"
    const val changeLoveStatusEventAction = "change.love.status.event.action"
    const val mainExclusiveSpaceEventAction = "main.exclusive.space.event.action"

    const val stateThree = 3
    const val stateFour = 4

    const val countTen = 10
    const val countNine = 9

    // ----------------------------------------- SharedPreferences ---------------------------------------------------------
    const val loggedIn = "logged_in"
    /**
     * All key strings in this file are distinct. Giving two names the same value would make them
     * read and write one shared entry in whatever store uses them.
     */
    const val firstGuide = "first_guide"
    const val loginId = "login_id"
    const val loginType = "login_type"
    const val thirdPlatformLoginType = "third_platform_login_type"
    const val guessAnswerOverUpdate = "guess_answer_over_update"

    // 个人信息
    const val userId = "user_id"
    const val userNickname = "user_nickname"
    const val userMobile = "user_mobile"
    const val userAvatar = "user_avatar"
    const val userOtherAvatar = "user_other_avatar"
    const val userOtherId = "user_other_id"
    const val userOtherNickname = "user_other_nickname"
    const val userGender = "user_gender"
    const val userOtherGender = "user_other_gender"
    const val userBirth = "user_birth"
    const val userSign = "user_sign"
    const val slogan = "一生 · 唯一 · 真爱"
    const val userStatus = "user_status"
    const val userState = "user_state"
    const val userStateColor = "user_state_color"
    const val userProhibition = "user_prohibition"
    const val userHomeAddr = "user_home_addr"
    const val userToken = "user_token"
    const val userRealname = "user_realname"
    const val userIsSuperDrz = "user_is_super_drz"
    const val userSpaceDiff = "user_space_diff"
    const val userSpaceUnbind = "user_space_unbind"
    const val userTalentColumn = "user_talent_column"
    const val jpushAlias = "jpush_alias"
    const val jpushTag = "jpush_tag"

    // 几何围栏
    const val geofenceRadius = 500f
    const val pushLocationId = "push_location_id"
    const val lastLocationLat = "last_location_lat"
    const val lastLocationLng = "last_location_lng"
    const val lastLocationCity = "last_location_city"
    const val lastLocationCityCode = "last_location_city_code"
    const val lastLocationPushTime = "last_location_push_time"
    const val lastLocationAddr = "last_location_addr"
    const val lastLocationAdcode = "last_location_adcode"
    const val lastLocationOtherLat = "last_location_other_lat"
    const val lastLocationOtherLng = "last_location_other_lng"

    // 图像选择
    const val whetherModifiedAvatar = "whether_modified_avatar"

    const val geofenceLat = "geofence_lat"
    const val geofenceLng = "geofence_lng"
    const val geofenceHomeState = "geofence_home_state"

    // 推送
    const val tinyStoryPushMessage = "tiny_story_push_message"
    const val communityMessageReadState = "community_message_read_state"
    const val userBindMessage = "user_bind_message"
    const val userLogoutMessage = "user_logout_message"
    const val appMessageReadState = "app_message_read_state"
    const val leaveMsgReadState = "leave_msg_read_state"
    const val guessMsgReadState = "guess_msg_read_state"
    const val cuteMsgReadState = "cute_msg_read_state"
    const val impressMsgReadState = "impress_msg_read_state"
    const val albumMsgReadState = "album_msg_read_state"
    const val detailAlbumMsgReadState = "detail_album_msg_read_state"
    const val messagePushSetting = "message_push_setting"
    const val chatMessageNotifySetting = "chat_message_notify_setting"
    const val mainThemePic = "main_theme_pic"
    const val mainThemeTips = "main_theme_tips"
    const val userThemePic = "user_theme_pic"
    // 保存是来源消息
    const val fromMsgUi = "from_msg_ui"
    const val msgMarkRead = "msg_mark_read"

    // 其它
    const val platformName = "android"
    const val questFirstTips = "quest_first_tips"
    const val appVersionCode = "app_version_code"
    /**
     * Holds 4 labels, matching the 4 entries of `stateColors`, so any index 0..3 is valid for both
     * arrays. Index 4 throws `ArrayIndexOutOfBoundsException`.
     */
    @JvmField
    val relationshipStatuses = arrayOf("单身", "热恋中", "订婚ing", "已结婚")
    /**
     * These are hex strings, not colour ints. A reader must pass them through `Color.parseColor`,
     * which throws `IllegalArgumentException` on malformed text. By contrast, `colorPalette` below
     * is parsed once at initialisation into 7 ints, and `lightColors` stays as 12 strings.
     */
    @JvmField
    val stateColors = arrayOf("#7cbdfa", "#fc8381", "#e6bc4b", "#ff94b8")

    const val happinessImprintLastQueryId = "happiness_imprint_last_query_id"
    // 关注人的数量
    const val userFollowCount = "user_follow_count"

    // ----------------------------------------- Remind ---------------------------------------------------------
    const val remindList = "remind_list"
    const val firstPost = "first_post"

    const val tencentImUserSig = "tencent_im_user_sig"
    const val tencentImUserSigExpire = "tencent_im_user_sig_expire"
    const val tencentImUserIdentifier = "tencent_im_user_identifier"

    // 调色板
    @JvmField
    val colorPalette = intArrayOf(
        android.graphics.Color.parseColor("#bb9d5a"),
        android.graphics.Color.parseColor("#fb6de8"),
        android.graphics.Color.parseColor("#c688fd"),
        android.graphics.Color.parseColor("#72c9fc"),
        android.graphics.Color.parseColor("#9aa1fb"),
        android.graphics.Color.parseColor("#6ad5f5"),
        android.graphics.Color.parseColor("#9ddafa")
    )

    // 颜色数组
    @JvmField
    val lightColors = arrayOf(
        "#f1eefa",
        "#eff0fb",
        "#e9f2fb",
        "#e7f3f6",
        "#e7f5f1",
        "#e9f5ea",
        "#edf5e9",
        "#f1f5e5",
        "#f7f4e6",
        "#faf1eb",
        "#faf0f0",
        "#faeef2"
    )

    // 文件保存的路径
    @JvmField
    val appStorageDir = Environment.getExternalStorageDirectory().toString() + "/com.sample.app"
    /**
     * `drataDexDir` ends with `File.separator` but `appStorageDir` does not. So a file name is
     * joined as `appStorageDir + "/a.jpg"` but as `drataDexDir + "a.jpg"`. Both are computed once,
     * when the object initialises.
     */
    @JvmField
    val drataDexDir = Environment.getExternalStorageDirectory().toString() + File.separator + "sampleapp" + File.separator

    /**
     * Holds the values 1..4, the same as `stateOne` through `stateFour`, with the same count as
     * the two 4-entry arrays above.
     */
    @JvmField
    val statusIds = intArrayOf(1, 2, 3, 4)

    /**
     * This is the string "3", unlike `codeThree`, which is the `Int` 3. They are never equal under
     * `==`.
     */
    const val threeCode = "3"

    const val screenWidth = "screen_width"
    const val screenHeight = "screen_heigh"
    /**
     * Entries 0 and 3 hold the same text. Lookup by index works for 0..3, but `indexOf` on that
     * text always returns 0, so the index cannot be recovered from the label.
     */
    @JvmField
    val genderNames = arrayOf("保密", "男", "女", "保密")

    /**
     * These are two separate empty arrays: `===` between them is false, while `contentEquals` is
     * true.
     */
    @JvmField
    val emptyIntArrayA = intArrayOf()
    @JvmField
    val emptyIntArrayB = intArrayOf()

    const val loggedTourist = "logged_tourist"

    // ---------------------------------------- 环境 ---------------------------------------------------------
    const val appEnv = "app_env"

}
