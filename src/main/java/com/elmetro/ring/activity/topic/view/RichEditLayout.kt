/*
 * A vertical editor that mixes text fields and image items, reporting whether it has any content
 * to a listener and serializing its content into a string with image tags. Every child is either
 * an REditText or a RelativeLayout image item whose tag holds the image path. Each read method
 * tells the two kinds apart by type alone. lastFocusEdit, updated by focus changes and by the
 * insert and delete paths, marks where new images go. The first text field, with id edit_first, is
 * created in init and kept: its hint and minimum height change with the child count.
 */
package com.elmetro.ring.activity.topic.view

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.question.tool.REditText
import com.elmetro.ring.activity.question.tool.RObject
import com.elmetro.ring.model.Info
import com.elmetro.ring.util.AppUtil

import java.util.Collections

/**
 * 富文本编辑器
 * 主要功能介绍：支持多图、文本图文混排
 */
class RichEditLayout : LinearLayout {

    // 图片删除接口回调监听
    var richEditTextListener: RichEditTextListener? = null

    /**
     * Callbacks for image removal and for whether the layout holds any content; state is true when
     * at least one non-blank text field or image exists.
     */
    interface RichEditTextListener {
        fun onImageRemoved(path: String)

        fun onContentStateChanged(state: Boolean)
    }

    // 文本框触摸回调监听
    var richEditTextTouchListener: RichEditTextTouchListener? = null

    /**
     * Fired on every touch of any text field created here; the touch is never consumed.
     */
    interface RichEditTextTouchListener {
        fun onTouched()
    }

    /**
     * Minimum height for new text fields, set in init to half the screen height.
     */
    var minHeighDefault = 0// 默认控件高度

    /**
     * Transition attached to this layout; delete-key removals detach it briefly so those removals
     * are not animated.
     */
    var mTransitioner: LayoutTransition? = null// 添加/删除 图片动画

    /**
     * Hint restored on the first text field when it is the only child again.
     */
    var hint = "分享你的心情"// 提示语

    /**
     * Needs init to have run, since it looks up the edit_first field.
     */
    fun setFirstEditHin(hint: String) {
        this.findViewById<REditText>(R.id.edit_first).setHint(hint)
        this.hint = hint
    }

    /**
     * Target for addImage and splitAndInsertImages; the focus listener, addTextEdit and the
     * delete-key handler also set it.
     */
    var lastFocusEdit: REditText? = null// 获得输入焦点的Edit

    /**
     * Both constructors run init, so every instance starts with exactly one text field.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * The context must be an Activity, because init casts it to read the screen size.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    /**
     * Builds the permanent first text field; its id lets later calls find it without keeping a
     * reference.
     */
    fun init() {
        minHeighDefault = AppUtil.getScreenHeight(context as Activity) / 2
        initLayoutTransition()

        val editText = createEditText("")
        editText.hint = hint
        editText.id = R.id.edit_first
        this.addView(editText)

        lastFocusEdit = editText
    }

    /**
     * 上传或选择第一个图片时其hint
     */
    fun setFirstEditHintNoContent() {
        // Runs only while the first text field is the sole child: it drops the tall minimum height
        // and replaces the hint with a single space before images follow it.
        if (this.childCount <= 1) {
            val editText = findViewById<REditText>(R.id.edit_first)
            editText.minHeight = 0
            editText.setHint(" ")
        }
    }

    /**
     * 判断是否有数据内容
     */
    fun hasContent(): Boolean? {
        // Stops at the first non-blank text field or at any image item, so one image alone counts
        // as content. Blank means only characters up to the space character after trimming.
        for (i in 0 until this.childCount) {
            val view = getChildAt(i)
            if (view is EditText) {
                val str = view.text.toString().trim { it <= ' ' }
                if (str.isNotEmpty()) {
                    return true
                }
            } else if (view is RelativeLayout) {
                return true
            }

        }
        return false
    }

    /**
     * Does nothing when no text field has taken focus yet.
     */
    fun setObjectOnLastFocusEdit(myobject: RObject) {
        lastFocusEdit?.setObject(myobject)
    }

    /**
     * 数据回显
     */
    fun loadInfos(lists: ArrayList<Info>) {

        // first() and last() require a non-empty list. infoId "0" is handled as text and "1" as an
        // image path. Example: [text "a", image p] reuses the first field for "a", inserts p after
        // it, then appends an empty field because the list ends with an image.
        if (lists.first().infoId == "1") {
            setFirstEditHintNoContent()
        }

        for (info in lists) {
            if (info.infoId == "0") {
                addTextEdit(info.infoTitle!!.trim())
            } else if (info.infoId == "1") {
                addImage(info.infoTitle!!)
            }
        }

        if (lists.last().infoId == "1") {
            addTextEdit("")
        }
    }

    /**
     * 添加一个EditText
     */
    fun addTextEdit(content: String) {
        val childCount = childCount
        if (childCount == 1) {
            val editText = findViewById<REditText>(R.id.edit_first)
            editText.minHeight = 0
            editText.setHint(" ")
            editText.setText(content)
            lastFocusEdit = editText
        } else {
            val editText = createEditText(content)

            editText.minHeight = 0
            this.addView(editText)
            lastFocusEdit = editText
        }

    }

    /**
     * 添加图片item
     */
    fun addImage(path: String) {
        val editIdx = this.indexOfChild(lastFocusEdit)
        val title = this.createImageItem(path)
        this.addView(title, editIdx + 1)
    }

    /**
     * 分割编辑文本插入图片功能
     * 1.获取焦点文本内容、获取焦点文本在父控件的索引、获取焦点文本光标
     * 2.将焦点文本分隔成要插入图片前的和要插入图片后的两个文本对象
     * 3.将焦点文本更新为图片前的文本
     * 4.在焦点文本后创建并添加插入图片后的文本（获取焦点）
     * 5.在两个文本之间批量插入图片
     *
     * @param lists 图片地址列表
     */
    fun splitAndInsertImages(lists: MutableList<String>) {
        setFirstEditHintNoContent()
        //1.1获取焦点文本内容
        val focusEditText = lastFocusEdit!!
        val originalText = focusEditText.text.toString()
        val editTextZIndex = this.indexOfChild(focusEditText)//获取焦点文本在父控件的索引
        val selectionStart = focusEditText.selectionStart//获取焦点文本光标
        //2.1为下一个文本获取字符串
        val secondPartEditString = originalText.substring(0, selectionStart)
        val firstPartEditString = secondPartEditString.trim { it <= ' ' }
        //3.将焦点文本更新为图片前的文本
        focusEditText.setText(firstPartEditString)
        focusEditText.minHeight = 0
        //4.在焦点文本后创建并添加插入图片后的文本（获取焦点）
        val firstPartOriginString = originalText.substring(selectionStart)
        val firstPartString = firstPartOriginString.trim { it <= ' ' }
        val latestEdit = createEditText(firstPartString)
        this.addView(latestEdit, editTextZIndex + 1)
        //5.批量插入图片
        //因为addView到指定位置是从后往前，所以逆序遍历
        Collections.reverse(lists)
        for (image in lists) {
            val imageItem = createImageItem(image)
            this.addView(imageItem, editTextZIndex + 1)
        }

        // The cursor lands at the start of the text that followed the insertion point.
        latestEdit.requestFocus()
        latestEdit.setSelection(0)
    }

    /**
     * 初始化EditText添加/移除动画 包括动画变换过程
     */
    private fun initLayoutTransition() {
        mTransitioner = LayoutTransition()
        this.layoutTransition = mTransitioner
        mTransitioner!!.setDuration(600)
    }

    /**
     * 重置第一个EditText的Hint
     */
    fun resetFirstEditHint() {
        val childCount = this.childCount
        if (childCount == 1) {
            val editText = findViewById<REditText>(R.id.edit_first)
            editText.minHeight = minHeighDefault
            editText.setHint(hint)
        }
    }

    /**
     * 新生成文本框
     *
     * @param content 文本内容
     * @return
     */
    fun createEditText(content: String): REditText {
        val editText: REditText = REditText.create(context)
        editText.setText(content)
        editText.gravity = Gravity.TOP
        editText.minHeight = minHeighDefault
        editText.setBackgroundColor(resources.getColor(R.color.white))
        editText.setTextSize(14f)
        editText.setHintTextColor(resources.getColor(R.color.mark_color))
        editText.setTextColor(resources.getColor(R.color.input_text_color))
        editText.setLineSpacing(0f, 1.2f)

        editText.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only a key-down of delete is handled; all other keys fall through to the default
                // handling.
                if (keyCode != KeyEvent.KEYCODE_DEL || event?.getAction() != KeyEvent.ACTION_DOWN) return false
                if (editText.isFocused) {
                    val startIndex = editText.selectionStart
                    // A delete with the cursor at position 0 acts on the previous child.
                    // getChildAt returns null at index -1, so nothing happens in the first field.
                    if (startIndex == 0) {
                        val editIdx = this@RichEditLayout.indexOfChild(editText)//获取当前焦点文本在父容器的索引
                        val preHisObj: View? = getChildAt(editIdx - 1)//获取删除按键前一个控件来进行判断
                        if (preHisObj != null) {

                            if (preHisObj is RelativeLayout) {// 前一个控件是图片
                                val nextObj = getChildAt(editIdx + 1)
                                // An empty field squeezed between two images is removed instead of
                                // the image, and focus moves to the nearest earlier text field.
                                // findEditAt(editIdx) starts at editIdx - 1, which after the
                                // removal is the image, so it steps past it.
                                if (nextObj is RelativeLayout && editText.text.toString() == "") {//空文本情况
                                    this@RichEditLayout.layoutTransition = null
                                    this@RichEditLayout.removeView(editText)
                                    this@RichEditLayout.layoutTransition = mTransitioner

                                    val preEdit = this@RichEditLayout.findEditAt(editIdx)
                                    if (preEdit != null) {
                                        preEdit.requestFocus()
                                        preEdit.setSelection(preEdit.text.toString().length)
                                        this@RichEditLayout.lastFocusEdit = preEdit
                                    }
                                    return false
                                } else {// 否则删除前一个图片
                                    // Removes the image before the cursor. The listener receives
                                    // its path from the tag, then the recomputed content state.
                                    this@RichEditLayout.layoutTransition = null
                                    this@RichEditLayout.removeView(preHisObj)
                                    this@RichEditLayout.layoutTransition = mTransitioner
                                    val path = preHisObj.tag as String
                                    richEditTextListener?.onImageRemoved(path)
                                    richEditTextListener?.onContentStateChanged(hasContent()!!)
                                    this@RichEditLayout.resetFirstEditHint()
                                }
                            } else if (preHisObj is REditText) {// 是文字，则与前面文本合并
                                // Merges this field's text onto the end of the previous field and
                                // puts the cursor at the join. Example: "ab" + "cd" leaves the
                                // cursor at index 2.
                                val str1 = editText.text.toString()
                                val str2 = preHisObj.text.toString()
                                this@RichEditLayout.layoutTransition = null
                                this@RichEditLayout.removeView(editText)
                                this@RichEditLayout.layoutTransition = mTransitioner
                                preHisObj.setText(str2 + str1)
                                preHisObj.requestFocus()
                                preHisObj.setSelection(str2.length, str2.length)
                                this@RichEditLayout.lastFocusEdit = preHisObj

                                this@RichEditLayout.resetFirstEditHint()
                                return false
                            }
                        }
                    }else if (editText.handleBackspace()) {
                        return true
                    }
                }
                return false
            }
        })

        editText.onFocusChangeListener =
                OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        // Keeps lastFocusEdit on the most recently focused field, which is where
                        // addImage inserts.
                        lastFocusEdit = v as REditText
                    }
                }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Non-blank text reports true directly; otherwise the whole layout is rescanned, since
            // other fields or images may still hold content.
            override fun afterTextChanged(s: Editable) {
                val strTxt = s.toString()
                if (strTxt.trim { it <= ' ' }.isNotEmpty()) {
                    richEditTextListener?.onContentStateChanged(true)
                } else {
                    richEditTextListener?.onContentStateChanged(hasContent()!!)
                }
            }
        })

        editText.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                richEditTextTouchListener?.onTouched()
                return false
            }
        })
        return editText
    }

    /**
     * 查找当前焦点文本控件距离为index的上一个文本EditText
     */
    fun findEditAt(index: Int): REditText? {
        val preItemView = getChildAt(index - 1) ?: return null

        return if (preItemView is REditText) {
            preItemView
        } else {
            findEditAt(index - 1)
        }
    }

    /**
     * 生成图片View
     *
     * @param path 图片地址
     * @return
     */
    private fun createImageItem(path:String): RelativeLayout {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: RelativeLayout = inflater.inflate(R.layout.richedit_item, null) as RelativeLayout
        val imageView: ImageView = layout.findViewById(R.id.iv_image)

        layout.setTag(path)
        val width = AppUtil.getScreenWidth(context as Activity) / 3

        imageView.setLayoutParams(RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT))
        Glide.with(context)
            .load(AppUtil.appendImageSuffix(path))
            .apply(RequestOptions().priority(Priority.HIGH))
            .into(imageView)

        //删除
        val btnDel = layout.findViewById<TextView>(R.id.btn_del)
        btnDel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // These removals keep the layout transition attached and leave the neighbouring
                // text fields unmerged.
                this@RichEditLayout.removeView(layout)
                richEditTextListener?.onImageRemoved(path)
                richEditTextListener?.onContentStateChanged(hasContent()!!)
            }
        })

        //长按删除
        imageView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                this@RichEditLayout.removeView(layout)
                richEditTextListener?.onImageRemoved(path)
                richEditTextListener?.onContentStateChanged(hasContent()!!)
                // Returning false leaves the long click unconsumed after the image has been
                // removed.
                return false
            }
        })
        richEditTextListener?.onContentStateChanged(true)
        return layout
    }

    /**
     * 对外获取Html形式文本数据内容，按顺序拼接文本与图片标签
     */
    fun getEditLayoutContent(): String {
        val builder = StringBuilder()
        for (i in 0 until this.childCount) {
            val itemView = getChildAt(i)
            if (itemView is EditText) {
                val et = itemView.text.toString()
                builder.append(et).append("\n")
            } else if (itemView is RelativeLayout) {
                builder.append("<img src=\"").append(itemView.tag as String).append("\" />").append("\n")
            }
        }
        return builder.toString()
    }

    /**
     * 获取Edittext文本信息
     */
    fun getJustEditLayoutContent(): String {
        val builder = StringBuilder()
        for (i in 0 until this.childCount) {
            val itemView = getChildAt(i)
            if (itemView is EditText) {
                val text = itemView.text.toString()
                builder.append(text).append("\n")
            }
        }
        return builder.toString()
    }

    /**
     * 获取图片的数量
     */
    fun getImageNum(): Int {
        var count = 0
        for (i in 0 until this.childCount) {
            val itemView = getChildAt(i)
            if (itemView is RelativeLayout) {
                count++
            }
        }
        return count
    }

    /**
     * Joins the extra value of every object from every text field, in child order, with commas.
     * Example: objects x and y give "x,y," and then "x,y" after the last comma is dropped.
     */
    fun getAtWhoContent(): String {
        val builder = StringBuilder()
        for (i in 0 until this.childCount) {
            val itemView = getChildAt(i)
            if (itemView is REditText) {
                val objectList = itemView.getObjects()
                for (obj in objectList) {
                    builder.append(obj.extra).append(",")
                }
            }
        }
        // 去掉末尾多余的逗号
        if (builder.isNotEmpty()) builder.deleteCharAt(builder.length-1)
        return builder.toString()
    }
}
