/*
 * Shared string key constants; searchTopic is the only one defined.
 */
package com.elmetro.ring.activity.question.tool

object QuestionAction {
    val searchTopic="question_search_topic"
}
