/*
 * Renders a mixed discovery feed of PostInfo entries in a RecyclerView built on BaseAdapter. Each
 * entry's type string picks one of four layouts: createItemViewHolder inflates the matching layout
 * and holder, and bindItemViewHolder recomputes the type to cast the holder and call its bind.
 * Every holder fills the custom view with id post_item_container and sends taps to itemClick with
 * the entry and its position. The paging fields at the end are stored here, but none of the
 * adapter's own methods use them.
 */
package com.elmetro.ring.activity.main.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.view.ActiveItem
import com.elmetro.ring.activity.community.view.PostItem
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.main.view.TopicContentItem
import com.elmetro.ring.activity.question.view.QuestionItem
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.Question

class DiscoveryListAdapter(context: Context, listData: List<PostInfo>, val itemClick: (PostInfo, Int) -> Unit) : BaseAdapter<PostInfo>(context, listData) {

    /**
     * These values must match the numeric type strings in PostInfo: "1" is a question, "2" a post,
     * "3" a topic and "4" an active entry.
     */
    val questionType = 1
    val postType = 2
    val topicType = 3
    val activeType = 4

    /**
     * Indexes the cast list directly, so an out-of-range index throws.
     */
    fun getPost(index: Int): PostInfo = getPosts()[index]

    fun getPosts(): List<PostInfo> = list as List<PostInfo>

    /**
     * For example, type "3" parses to 3, which is topicType. A null or empty type, or a position
     * past the end of the list, gets the base class's type instead. Non-numeric text makes toInt
     * throw NumberFormatException.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < getPosts().size) {
            val typeStr = getPost(position).type
            if (!typeStr.isNullOrEmpty())
                return typeStr.toInt()
        }
        return super.getItemViewType(position)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        var itemView: View

        when (viewType) {
            questionType -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.question_list_item, parent, false)
                viewHolder = QuestionViewHolder(itemView)
            }

            postType -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.post_list_item, parent, false)
                viewHolder = ContentViewHolder(itemView)
            }

            topicType -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.topic_content_list_item, parent, false)
                viewHolder = TopicViewHolder(itemView)
            }

            activeType -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.active_list_item, parent, false)
                viewHolder = ActiveViewHolder(itemView)
            }

            else -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.post_list_item, parent, false)
                viewHolder = ContentViewHolder(itemView)
            }

        }

        return viewHolder
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed from the same position, so each cast matches the holder that
        // createItemViewHolder built for that type.
        val model = list[position] as PostInfo
        val viewType: Int = getItemViewType(position)
        when (viewType) {
            questionType -> {
                val holder = viewHolder as QuestionViewHolder
                holder.bind(model, position)
            }

            postType -> {
                val holder = viewHolder as ContentViewHolder
                holder.bind(model, position)
            }

            topicType -> {
                val holder = viewHolder as TopicViewHolder
                holder.bind(model, position)
            }

            activeType -> {
                val holder = viewHolder as ActiveViewHolder
                holder.bind(model, position)
            }
        }

    }

    /**
     * The holder is inner so it can call the adapter's itemClick. The container view is looked up
     * again on each bind.
     */
    inner class ContentViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v) {
        val rootView = v

        /**
         * The click passes the position from bind time, which goes stale if rows move without
         * being rebound.
         */
        internal fun bind(model: PostInfo, position: Int) {
            (rootView.findViewById<View>(R.id.post_item_container) as PostItem).setInfo(model)
            (rootView.findViewById<View>(R.id.post_item_container) as PostItem).setOnClickListener { itemClick.invoke(model, position) }
        }
    }

    /**
     * This cast needs the container in active_list_item to be an ActiveItem.
     */
    inner class ActiveViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v) {
        val rootView = v

        internal fun bind(model: PostInfo, position: Int) {
            (rootView.findViewById<View>(R.id.post_item_container) as ActiveItem).setInfo(model)
            (rootView.findViewById<View>(R.id.post_item_container) as ActiveItem).setOnClickListener { itemClick.invoke(model, position) }
        }
    }

    inner class QuestionViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v) {
        val rootView = v

        internal fun bind(model: PostInfo, position: Int) {
            // QuestionItem takes a Question, so a new one is filled on each bind with only the
            // fields copied below. Every other field keeps the value Question() gives it.
            val questionRef = Question()
            with(questionRef) {
                id = model.id
                topicId = model.topicId
                topicName = model.topicName
                topicPic = model.topicPic
                rewardValue = model.rewardValue
                scanNum = model.scanNum

                title = model.title
                content = model.content
                images = model.images

                isCollect = model.isCollect
                favouriteNum = model.favouriteNum

                isPraise = model.isPraise
                praiseNum = model.praiseNum
                commentNum = model.commentNum
            }

            (rootView.findViewById<View>(R.id.post_item_container) as QuestionItem).setInfo(questionRef)
            (rootView.findViewById<View>(R.id.post_item_container) as QuestionItem).setOnClickListener { itemClick.invoke(model, position) }
        }
    }

    /**
     * This cast succeeds only if the container in topic_content_list_item is a TopicContentItem.
     */
    inner class TopicViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v) {
        val rootView = v

        internal fun bind(model: PostInfo, position: Int) {
            (rootView.findViewById<View>(R.id.post_item_container) as TopicContentItem).setInfo(model)
            (rootView.findViewById<View>(R.id.post_item_container) as TopicContentItem).setOnClickListener { itemClick.invoke(model, position) }
        }
    }

    /**
     * Starts at 0, and no method in this class reads or changes it.
     */
    var currentIndex = 0

    // 分页状态：是否还有下一页、是否正在加载
    var hasMore = false
    var isLoading = false
}
