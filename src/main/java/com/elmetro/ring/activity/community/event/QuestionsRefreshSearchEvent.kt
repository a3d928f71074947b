/*
 * Holds one keyword string, fixed at construction and empty when none is given.
 */
package com.elmetro.ring.activity.community.event

class QuestionsRefreshSearchEvent(val keyword:String = "") {
}
