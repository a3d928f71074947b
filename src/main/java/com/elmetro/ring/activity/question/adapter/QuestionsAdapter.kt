/*
 * Binds Question entries to question_list_item rows and leaves all drawing to the QuestionItem
 * view inside each row. createItemViewHolder inflates a row with the click lambda.
 * bindItemViewHolder casts the holder and passes the Question at that position to bind.
 * getQuestions and getQuestion expose the base list typed as Question.
 */
package com.elmetro.ring.activity.question.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.question.view.QuestionItem
import com.elmetro.ring.model.Question
import com.elmetro.ring.util.bindNoDoubleClickListener

class QuestionsAdapter(context: Context, listData: List<Question>, val itemClick: (question: Question, position: Int) -> Unit): BaseAdapter<Question>(context, listData) {
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContentViewHolder(context, LayoutInflater.from(parent.context).inflate(R.layout.question_list_item, parent, false), itemClick)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(list[position] as Question, position)
    }

    fun getQuestions(): List<Question> {
        return list as List<Question>
    }

    fun getQuestion(position: Int): Question {
        return getQuestions()[position]
    }

    /**
     * Nested rather than inner, so it holds no reference to the adapter; everything it uses
     * arrives through its constructor.
     */
    class ContentViewHolder(val context: Context, v: View, val itemClick: (question: Question, position: Int) -> Unit): RecyclerView.ViewHolder(v) {

        fun bind(model: Question, position: Int) {
            itemView.findViewById<QuestionItem>(R.id.post_item_container).setInfo(model)
            // Set again on each bind so that a recycled row reports the Question and position it
            // now shows.
            itemView.findViewById<QuestionItem>(R.id.post_item_container).bindNoDoubleClickListener {
                itemClick(model, position)
            }
        }
    }
}
