/*
 * Holds the nullable strings code, mdcode, reg and msg, each defaulting to null.
 */
package com.elmetro.ring.model

class RegCode(var code: String? = null,
              var mdcode: String? = null,
              var reg: String? = null,
              var msg: String? = null)
