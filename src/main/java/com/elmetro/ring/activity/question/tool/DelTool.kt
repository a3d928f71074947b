/*
 * Shows a dialog asking why the user is deleting a question or answer, then sends the reasons to
 * the server. showDeleteDialog inflates the layout into dialogView, wires a live character counter
 * and routes the two buttons to submit. submit reads the reasons back from that same view and
 * picks the API by type. On success it toasts, may post a delete event and leave the screen, then
 * calls the listener. showDeleteDialog must run first, since submit dereferences dialogView with
 * !!.
 */
package com.elmetro.ring.activity.question.tool

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.postEvent

/**
 * type 0 sends through updateQuestion with the layout's labels; type 1 relabels the dialog and
 * sends through addAnswerComment. questionId goes to either call and into the posted event.
 */
class DelTool(var activity:BaseActivity,var type:Int,var questionId:String="") {
    /**
     * Only shown as the counter's denominator, e.g. five typed characters display "5/36"; nothing
     * here stops longer input.
     */
    val maxLength=36
    var dialogView: View?=null
    /**
     * Read only after a type 1, mode 1 success: 0 makes the activity go back, any other value
     * keeps it open.
     */
    var returnMode:Int=0

    interface DelResultListener{
        fun onResult()
    }

    fun showDeleteDialog(listener:DelResultListener?){
        dialogView= LayoutInflater.from(activity).inflate(R.layout.dialog_question_del_tips, null)
        dialogView!!.apply {
            val ed_tips = findViewById<TextView>(R.id.ed_tips)
            val del_title = findViewById<TextView>(R.id.del_title)
            val tv_count = findViewById<TextView>(R.id.tv_count)

            val checkBox1 = findViewById<CheckBox>(R.id.cb_child1)
            val checkBox2 = findViewById<CheckBox>(R.id.cb_child2)
            val checkBox3 = findViewById<CheckBox>(R.id.cb_child3)
            val checkBox4 = findViewById<CheckBox>(R.id.cb_child4)
            // Other types keep the layout's own text, and submit sends whichever labels are shown.
            if (type == 1) {
                del_title.text = "什么原因,让你突然放弃..."
                checkBox1.text = "没有提供合理奖赏"
                checkBox2.text = "我很认真的回答,居然没被采纳"
                checkBox3.text = "产品功能满足不了我的需求"
                checkBox4.text = "突然感觉有点累了..."
            }

            ed_tips.addTextChangedListener(object :TextWatcher{
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Recounts the field's whole text on each change, so pasting or deleting updates
                // the counter like typing does.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val getTextString = ed_tips.text.toString()
                    tv_count.text = "${getTextString.length}" + "/$maxLength"
                }
            })


            val dialog=CustomDialog(activity,this,"什么原因,使你如此狠心...","",
                    "提交,但我心软了","继续,删除",null)
            // onConfirm submits mode 2 and cancel mode 1; the dialog closes at once without
            // waiting for the reply.
            dialog.allListener=object : CustomDialog.OnCustomDialogAllListener{
                override fun onConfirm() {
                    submit(2,listener)
                    dialog.dismiss()
                }

                override fun cancel() {
                    submit(1,listener)
                    dialog.dismiss()
                }
            }
            dialog.show()
        }
    }


    /**
     * Builds the reason as each checked label plus ';' followed by the free text, e.g. boxes 1 and
     * 3 with "abc" gives "label1;label3;abc"; with nothing checked only the typed text is sent.
     */
    fun submit(mode: Int,listener:DelResultListener?) {
        val tips= StringBuilder()
        dialogView!!.apply {
            // i runs 1 to 4, matching cb_child1 to cb_child4 looked up by name in the app package.
            for (i in 1 until 5) {
                val checkBox = findViewById<CheckBox>(activity.resources.getIdentifier("cb_child$i", "id", AppUtil.getAppPackageName()))
                if (checkBox.isChecked){
                    tips.append("${checkBox.text};")
                }
            }

            val getTextString = findViewById<TextView>(R.id.ed_tips).text.toString()
            tips.append(getTextString)

            activity.updateLoadingDialog("请稍候")
            if (type == 0) {
                QuestionApi.updateQuestion(questionId, tips.toString(), mode.toString(), object : CallbackListener {
                    override fun onSuccess(t: Any?, msg: String?) {
                        // Mode 1 posts deleteQuestion and leaves the screen; mode 2 only toasts.
                        // The listener fires only on success, after the loading dialog closes.
                        if (mode == 1) {
                            AppUtil.showToastObject("问题删除成功")
                            this.postEvent(DrEvent(DrAction.deleteQuestion,questionId))
                            activity.back()
                        } else if (mode == 2) {
                            AppUtil.showToastObject("意见反馈成功")
                        }
                        activity.dismissLoadingDialog()
                        listener?.onResult()
                    }

                    // A null message is shown as "null"; the listener is not called on failure.
                    override fun onError(msg: String?, code: Int) {
                        AppUtil.showToastOnMainThread(msg + "")
                        activity.dismissLoadingDialog()
                    }
                })
            } else if (type == 1) {
                QuestionApi.addAnswerComment(questionId, tips.toString(), mode.toString(), object : CallbackListener {
                    override fun onSuccess(t: Any?, msg: String?) {
                        if (mode == 1) {
                            AppUtil.showToastObject("答案删除成功")
                            this.postEvent(DrEvent(DrAction.deleteAnswer,questionId))
                            if (returnMode==0){
                                activity.back()
                            }

                        } else if (mode == 2) {
                            AppUtil.showToastObject("意见反馈成功")
                        }
                        activity.dismissLoadingDialog()
                        listener?.onResult()
                    }

                    override fun onError(msg: String?, code: Int) {
                        AppUtil.showToastOnMainThread(msg + "")
                        activity.dismissLoadingDialog()
                    }
                })
            }
        }
    }
}
