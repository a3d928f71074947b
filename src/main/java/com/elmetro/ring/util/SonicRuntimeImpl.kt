package com.elmetro.ring.util

import android.content.Context
import com.tencent.sonic.sdk.SonicRuntime

/**
 * 应用提供给 Sonic 引擎的运行环境
 */
class SonicRuntimeImpl(context: Context?) : SonicRuntime(context?.applicationContext)
