/*
 * Carries optional MgrQuestion results with a type, action label, numeric code and message.
 */
package com.elmetro.ring.activity.lovemgr.tool

import com.elmetro.ring.model.MgrQuestion

class MgrQuestionEvent(val questions: List<MgrQuestion>?, val type: Int = 0, val action: String = "", val code: Int = 0, val message: String? = "")
