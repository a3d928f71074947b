/*
 * Collects an application form, checks it, and submits it through LoveMgrApi; on success it shows
 * a confirmation dialog that leaves the screen. Gender is chosen from a bottom popup whose
 * listeners write "男" or "女" into tv_gender, which submitApply later reads back and maps to a
 * code. The toolbar share button opens the share popup held by sharehandle, and doShareAction then
 * sets up the share for the chosen platform. initShareLitener must run before that button can be
 * clicked, because the click handler uses sharehandle with !!.
 */
package com.elmetro.ring.activity.lovemgr

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.api.LoveMgrApi
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.ContextMenuPopu
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import kotlinx.android.synthetic.main.apply_talent_column.*
import kotlinx.android.synthetic.main.feedback_dialog.view.*
import org.jetbrains.anko.toast
import java.net.URLEncoder

class ApplyTalentColumnActivity : BaseActivity() {

    /**
     * Holds the popup built by the latest showMenu call; each call replaces it with a new
     * instance.
     */
    var menuView: ContextMenuPopu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.apply_talent_column)
        initToolbar("申请爱情管家栏目")
        showRightBtn(R.drawable.ic_action_share)
        // Must come before the click binding below, since that handler uses sharehandle with !!.
        initShareLitener()
        btn_right?.bindNoDoubleClickListener { _ ->
            sharehandle!!.showPopup(base_layout)
        }
        initUI()
    }

    private fun initUI() {
        // The nickname is shown read-only and is not among the values submitApply sends.
        et_nickname.isEnabled = false
        et_nickname.setText(UserUtil.getNickname())
        // Each listener carries the index of its option, so tapping the first entry sets "男" and
        // the second sets "女".
        tv_gender.bindNoDoubleClickListener { showMenu(base_layout, arrayOf("男", "女"), MenuOnClickListener(0), MenuOnClickListener(1)) }
        tv_apply.bindNoDoubleClickListener { submitApply() }
    }

    private fun submitApply() {
        val age = et_age.text.toString().trim()
        val gender = tv_gender.text.toString().trim()
        val profession = et_profession.text.toString().trim()
        val contact = et_contact.text.toString().trim()
        val opinion1 = et_opinion1.text.toString().trim()
        val opinion2 = et_opinion2.text.toString().trim()
        val opinion3 = et_opinion3.text.toString().trim()

        // Every check runs even after one fails, so all empty fields are marked in one pass.
        var success = true

        if (TextUtils.isEmpty(age)) {
            success = false
            // Single-line fields mark an error only by recoloring their hint, which shows only
            // while the field is empty, so no reset is needed once it is filled.
            et_age.setHintTextColor(resources.getColor(R.color.main_theme_color))
        }
        if (TextUtils.isEmpty(gender)) {
            success = false
            tv_gender.setHintTextColor(resources.getColor(R.color.main_theme_color))
        }
        if (TextUtils.isEmpty(profession)) {
            success = false
            et_profession.setHintTextColor(resources.getColor(R.color.main_theme_color))
        }
        if (TextUtils.isEmpty(contact)) {
            success = false
            et_contact.setHintTextColor(resources.getColor(R.color.main_theme_color))
        }
        // Opinion boxes swap in an error background, and a filled box is reset to flat grey so a
        // mark left by an earlier attempt is cleared.
        if (TextUtils.isEmpty(opinion1)) {
            success = false
            et_opinion1.setBackgroundResource(R.drawable.bg_input_error)
        } else {
            et_opinion1.setBackgroundColor(Color.parseColor("#f0f0f0"))
        }
        if (TextUtils.isEmpty(opinion2)) {
            success = false
            et_opinion2.setBackgroundResource(R.drawable.bg_input_error)
        } else {
            et_opinion2.setBackgroundColor(Color.parseColor("#f0f0f0"))
        }
        if (TextUtils.isEmpty(opinion3)) {
            success = false
            et_opinion3.setBackgroundResource(R.drawable.bg_input_error)
        } else {
            et_opinion3.setBackgroundColor(Color.parseColor("#f0f0f0"))
        }
        if (!success) return

        showLoadingDialog()
        // The catch only covers exceptions thrown while issuing the request; server and network
        // failures arrive through onError.
        try {
            // "男" is sent as "1" and anything else as "2"; the menu writes only "男" or "女", so "女"
            // becomes "2".
            LoveMgrApi.applyTalentColumn(age, if (gender == "男") "1" else "2",
                    profession, contact, opinion1, opinion2, opinion3, object : CallbackListener{
                override fun onSuccess(response: Any?, message: String?) {
                    dismissLoadingDialog()
                    showSuccessDialog()
                }

                override fun onError(errMsg: String?, errorCode: Int) {
                    dismissLoadingDialog()
                    toast(errMsg ?: AppUtil.getGenericErrorText())
                }
            })
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    private fun showSuccessDialog() {
        // Stores "1" under "user_talent_column" once the application succeeds.
        AppUtil.saveString("user_talent_column", "1") // 记录申请
        val feedback_dialog = LayoutInflater.from(context).inflate(R.layout.feedback_dialog, null)
        feedback_dialog.button_layout.visibility = View.GONE
        feedback_dialog.msgTv.gravity = Gravity.CENTER_HORIZONTAL
        // Builds three lines: the submitted notice, then two lines about being contacted.
        val content = StringBuilder("").append("申请已提交")
                .append("\n    ").append("若申请成功，").append("\n")
                .append("将会在3个工作日进行联系。")
        val builder = SpannableString(content.toString())
        // The color and size spans run from 0 to the length of "申请已提交", which is 5 characters, so
        // only the first line is styled.
        AppUtil.applyColorSpan(context!!, builder, R.color.intro_color, 0, "申请已提交".length)
        AppUtil.applyAbsoluteSizeSpan(context!!, builder, 14, 0, "申请已提交".length)
        feedback_dialog.msgTv.text = builder
        // Confirming and dismissing both call back(), so the screen is left however the dialog
        // closes.
        val uploaddialog = CustomDialog(context, feedback_dialog, object : CustomDialog.OnCustomDialogListener{
            override fun onConfirm() {
                back()
            }
        })
        uploaddialog.setOnDismissListener { back() }
        uploaddialog.show()
    }

    fun showMenu(parent: View?, menuText: Array<String>, vararg onClickListener: OnClickListener) {
        menuView = ContextMenuPopu(this, menuText, *onClickListener)
        // With a null parent the popup is still created and stored but never shown.
        if (parent != null) {
            menuView?.showAtLocation(parent, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }

    inner class MenuOnClickListener(var index: Int) : OnClickListener {

        override fun onClick(v: View) {
            // Any other index leaves the text unchanged.
            when (index) {
                0 -> tv_gender.text = "男"
                1 -> tv_gender.text = "女"
            }
        }
    }

    override fun doShareAction(share_media: SHARE_MEDIA) {
        val shareInfo = ShareInfo()
        shareInfo.title = "爱情管家栏目申请"
        shareInfo.content = "我在申请LM族爱情管家栏目，如果你也是情感高手，快加入吧！"
        // The link is the community URL plus "apply/column", passed through UserUtil.buildShareUrl
        // for the chosen platform.
        shareInfo.url = UserUtil.buildShareUrl(share_media, "${AppUtil.getCommunityUrl()}apply/column")
        // The Sina text joins the bracketed title, the content and the URL with no separators.
        shareInfo.sina = "【${shareInfo.title}】${shareInfo.content}${shareInfo.url}"
        shareInfo.image = "https://static.shop.example/ueditor/2017-12-05/1512466369.jpg"

        val image_url = resources.getString(R.string.share_image_url_default)
        // Image precedence is a nonzero imageRes first, then a non-empty image string, then the
        // default from resources.
        var image: UMImage? = UMImage(this@ApplyTalentColumnActivity, image_url)

        if (null != shareInfo.imageRes && shareInfo.imageRes != 0) {
            image = UMImage(this@ApplyTalentColumnActivity, shareInfo.imageRes!!)
        } else if (!TextUtils.isEmpty(shareInfo.image)) {
            image = UMImage(this@ApplyTalentColumnActivity, shareInfo.image)
        }

        when (share_media) {
            SHARE_MEDIA.SINA -> {
                // Sina gets plain text plus an image, not a web card.
                sharehandle!!.shareAction.withText(shareInfo.sina).withMedia(image)
            }

            SHARE_MEDIA.DOUBAN -> {
                // Douban skips shareAction: the link, content and image are URL-encoded into query
                // parameters and opened in X5WebViewActivity.
                val url_douban = "https://www.douban.com/share/service?href=" + URLEncoder.encode(shareInfo.url, "UTF-8") + "&name=" + URLEncoder.encode(shareInfo.content, "UTF-8") + "&image=" + URLEncoder.encode(shareInfo.image, "UTF-8")
                val intent = Intent(this@ApplyTalentColumnActivity, X5WebViewActivity::class.java)
                        .putExtra("title", "豆瓣分享")
                        .putExtra("url", url_douban)
                        .putExtra("do_not_exchange_login", true)
                startIntentFromContext(this@ApplyTalentColumnActivity, intent)
            }

            else -> {
                // Every other platform receives a web card with title, thumbnail and description
                // pointing at the shared URL.
                val url_other = shareInfo.url
                val umWeb = UMWeb(url_other)
                umWeb.setTitle(shareInfo.title)
                umWeb.setThumb(image)// 缩略图
                umWeb.setDescription(shareInfo.content)
                sharehandle!!.shareAction.withMedia(umWeb)
            }
        }
    }
}
