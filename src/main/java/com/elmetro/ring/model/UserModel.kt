/*
 * Keeps the current user's session state, such as id, token, login flag and bound user, in one
 * shared mutable object for the whole process; the private constructor means it is reached only
 * through UserModel.instance.
 */
package com.elmetro.ring.model

/**
 * 具体用户对象，可以全局管理用户
 */
class UserModel private constructor() {
    /**
     * 用户ID
     */
    var userId = ""
    /**
     * 用户昵称
     */
    var nickname = ""
    /**
     * 头像
     */
    var avatar = ""
    /**
     *性别 1-男，2-女
     */
    var gender = 3
    /**
     * 手机号码
     */
    var mobile = ""
    /**
     * 用户标识
     */
    var userToken = ""
    /**
     * 激活状态
     */
    var isActivated = false
    /**
     * 禁言状态
     */
    var isProhibition = false
    /**
     * 是否已登录
     */
    var loggedIn = false
    /**
     * 绑定用户ID
     */
    var bindUserId = ""
    /**
     * 绑定用户昵称
     */
    var bindNickname = ""
    /**
     * 绑定用户头像
     */
    var bindAvatar = ""

    /**
     * 静态内部类，实现单例,线程安全
     */
    private object UserModelHolder {
        /**
         * Created once, when the holder object is first accessed.
         */
        val instance = UserModel()
    }

    companion object {
        val instance: UserModel
            get() = UserModelHolder.instance
    }
}
