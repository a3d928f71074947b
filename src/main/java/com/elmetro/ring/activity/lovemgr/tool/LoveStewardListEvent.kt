/*
 * Carries an optional list of Talent models with an integer type tag.
 */
package com.elmetro.ring.activity.lovemgr.tool

import com.elmetro.ring.model.Talent

class LoveStewardListEvent(val talents: List<Talent>?, val type: Int = 0)
