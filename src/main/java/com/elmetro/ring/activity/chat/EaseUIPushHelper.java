/*
 * Lazily created single helper for sending pushes to a user ID. Both sendPush forms end in the
 * two-argument method, so nothing is sent.
 */
package com.elmetro.ring.activity.chat;

import android.content.Context;

public class EaseUIPushHelper {
	Context context;
	private static EaseUIPushHelper instance = null;

	/**
	 * 构造函数
	 * @param context 上下文对象
	 */
	private EaseUIPushHelper(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * 获取推送帮助工具单例
	 * @param context  上下文对象
	 */
	public static EaseUIPushHelper getInstance(Context context) {
		// The first caller's context is kept, and the context passed on later calls is ignored.
		if (instance == null) {
			instance = new EaseUIPushHelper(context);
		}
		return instance;
	}

	public void sendPush(String userID) {
		sendPush(userID, "");
	}

    /**
     * 空实现
     */
    public void sendPush(String userId, String matterialID) {
	}
}
