/*
 * Shows and edits the signed-in user's profile: nickname, real name, declaration, gender, housing
 * estate and avatar. onCreate fills the form from UserUtil.buildUser() and registers with
 * EventBus; the gender wheel popup writes its pick into `gender` and then into `user`. Saving
 * validates the text fields, copies them into `user` and passes it to PersonalApi, and the outcome
 * is handled when a ModifyPersonalInfoEvent arrives. The avatar goes through a picker (request
 * 500), a MyMediaTool crop and an upload, answered by ModifyUserAvatarEvent. The EventBus
 * registration lasts until onDestroy.
 */
package com.elmetro.ring.activity.personal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.byl.datepicker.wheelview.OnWheelScrollListener
import com.byl.datepicker.wheelview.WheelView
import com.byl.datepicker.wheelview.adapter.ArrayWheelAdapter
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.album.tool.MyMediaTool
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.ModifyPersonalInfoEvent
import com.elmetro.ring.activity.main.event.ModifyUserAvatarEvent
import com.elmetro.ring.activity.main.event.UpdateUserInfoEvent
import com.elmetro.ring.activity.setting.SetHousingEstateActivity
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.glide.CropCircleTransformation
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Constants
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.SelectImagePopu
import java.io.File
import kotlinx.android.synthetic.main.edit_personal_info.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditPersonalInfoActivity() : BaseActivity() {
    private var selectImagePopu: SelectImagePopu? = null
    private var genderWheel: WheelView? = null
    /**
     * Pending gender code, 1-based, used directly as an index into Constants.genderNames; it
     * reaches `user` only when the popup's complete button is tapped.
     */
    private var gender: Int = 0
    var mediaTool: MyMediaTool? = null
    var contextMenuPopu: ContextMenuPopu? = null
    /**
     * Working copy of the profile that validateInput and the gender popup fill in and that
     * submitUserInfo sends whole.
     */
    private var user: User = User()
    /**
     * Replaced in onCreate by three labels whose order is the wheel's item order, so position 0 is
     * male, 1 female and 2 secrecy.
     */
    private var genderOptions: Array<String?> = arrayOfNulls(size = 3)
    var wheelScrollListener: OnWheelScrollListener = object :
        OnWheelScrollListener {
        override fun onScrollingStarted(wheel: WheelView) {
        }

        // Only records the code in the field; the gender label and `user` stay unchanged until the
        // complete button is tapped.
        override fun onScrollingFinished(wheel: WheelView) {
            // Wheel positions start at 0, gender codes start at 1
            val currentItem = wheel.currentItem
            this@EditPersonalInfoActivity.gender = (currentItem + 1)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.edit_personal_info)
        // Must be set before initUI, which dereferences `context` with !! for the circle-crop
        // transformation.
        context = this
        this.genderOptions = arrayOf(
            getString(R.string.gender_male),
            getString(R.string.gender_female),
            getString(R.string.gender_secrecy)
        )
        this.initToolbar3()
        this.initUI()
        EventBus.getDefault().register(this)
    }

    private fun initToolbar3() {
        val title: String =
            getString(R.string.modify_personal_info)
        this.initToolbar(title)

        val rightText: String = getString(R.string.save)
        this.showRight(rightText)
    }

    private fun initUI() {
        // The cursor is placed at the end of each prefilled name, so typing appends to the
        // existing text.
        this.user = UserUtil.buildUser()
        val editText1: EditText = findViewById(R.id.et_nickname)
        editText1.setText(user.nickname)
        val editText2: EditText = findViewById(R.id.et_nickname)
        editText2.setSelection(user.nickname.length)
        val editText3: EditText = findViewById(R.id.et_realname)
        editText3.setText(user.realname)
        val editText4: EditText = findViewById(R.id.et_realname)
        editText4.setSelection(user.realname.length)
        val editText5: EditText = findViewById(R.id.et_declaration)
        editText5.setText(user.loveSign)
        // Seeding `gender` from the stored profile lets the wheel open on the current value
        // instead of code 0.
        this.gender = user.gender
        val textView: TextView = findViewById(R.id.tv_gender)
        textView.setText(Constants.genderNames[user.gender])
        // An empty avatar loads the bundled default; otherwise the URL loads with the default as
        // placeholder, and both are cropped to a circle.
        if (Utils.isNullOrEmpty(user.avatar)) {
            val requestManager: RequestManager = Glide.with(this)
            requestManager
                .load(R.drawable.ic_default_avatar)
                .apply(
                    RequestOptions()
                        .transform(CropCircleTransformation(context!!)))
                .into(findViewById<ImageView>(R.id.iv_head_img))
        } else {
            Glide.with(this)
                .load(user.avatar)
                .apply(RequestOptions()
                    .placeholder(R.drawable.ic_default_avatar)
                    .transform(CropCircleTransformation(context!!)))
                .into(findViewById<ImageView>(R.id.iv_head_img))
        }
        val textView2: TextView = findViewById(R.id.tv_housing_estate)
        // Housing estate text comes from the "user_home_addr" preference, defaulting to empty, and
        // is later replaced by onActivityResult when a "home" extra returns.
        textView2.setText(AppUtil.getStringPref("user_home_addr", ""))
        textView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@EditPersonalInfoActivity.showGenderPopup()
            }
        })
        val textView3: TextView = findViewById(R.id.tv_housing_estate)
        textView3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Request code 0 is not checked on return; onActivityResult reacts to resultCode
                // 100 carrying a "home" extra, whatever the request code.
                this@EditPersonalInfoActivity.startActivityForResult(
                    Intent(
                        this@EditPersonalInfoActivity, SetHousingEstateActivity::class.java
                    ), 0
                )
                this@EditPersonalInfoActivity.overridePendingTransition(
                    R.anim.layout_out_alpha,
                    R.anim.layout_enter_alpha
                )
            }
        })
        this.mediaTool = MyMediaTool(this)
        val scrollView: ScrollView = findViewById(R.id.scroll_view)
        // Any touch on the scroll view hides the keyboard, and returning false leaves the touch to
        // the ScrollView so scrolling still works.
        scrollView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val context = this@EditPersonalInfoActivity.context
                val windowToken: IBinder? = this@EditPersonalInfoActivity.currentFocus?.windowToken
                InputTool.hideSoftInput(context, windowToken)
                return false
            }
        })

        // Tapping the avatar opens the avatar menu; the toolbar's right "save" text starts
        // saveUserInfo.
        iv_head_img.bindNoDoubleClick {
            this.showAvatarMenu()
        }
        tv_right!!.bindNoDoubleClick {
            this.saveUserInfo()
        }
    }

    /**
     * The single menu entry opens the album picker limited to one photo; request code 500 routes
     * the result to the crop step in onActivityResult.
     */
    fun showAvatarMenu() {
        InputTool.hideSoftInput(this, iv_head_img!!.windowToken)
        showContextMenu(arrayOf("更换头像"),
                View.OnClickListener {
                    val intent = Intent(this@EditPersonalInfoActivity, SelectAllPicActivity::class.java)
                    intent.putExtra("fromWhere", "EditPersonalInfoActivity")
                    intent.putExtra("selectMaxNum", 1)
                    this@EditPersonalInfoActivity.startUIForResult(intent, 500)
                }
        )
    }

    /**
     * Converts the 1-based code to a wheel index: gender 2 selects item 1, the female label.
     */
    private fun initGenderWheel(view: View) {
        val adapter = ArrayWheelAdapter(this, this.genderOptions)
        this.genderWheel!!.setViewAdapter(adapter)
        this.genderWheel!!.setCyclic(false)
        this.genderWheel!!.addScrollingListener(this.wheelScrollListener)
        this.genderWheel!!.setCurrentItem(gender - 1)
    }

    /**
     * The popup is built once and reused, so a reopened wheel keeps its last position and listener
     * rather than being rebuilt from `user`.
     */
    private fun showGenderPopup() {
        InputTool.hideSoftInput(this, et_nickname!!.windowToken)
        if (selectImagePopu == null) {
            val inflate: View = LayoutInflater.from(context!!).inflate(R.layout.choose_gender_wheel, null)
            this.genderWheel = inflate.findViewById(R.id.gender)
            this.genderWheel!!.setCurrentItem(user.gender)
            this.initGenderWheel(inflate)
            val textView: TextView = inflate.findViewById(R.id.tv_complete)
            textView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val gender: TextView = findViewById(R.id.tv_gender)
                    // On complete, the label, `user.gender` and the popup all follow the last
                    // scrolled value; e.g. scrolling to index 2 gives code 3 and genderNames[3].
                    gender.setText(Constants.genderNames[this@EditPersonalInfoActivity.gender])
                    this@EditPersonalInfoActivity.user.gender = (this@EditPersonalInfoActivity.gender)
                    this@EditPersonalInfoActivity.selectImagePopu!!.dismiss()
                }
            })
            this.selectImagePopu = SelectImagePopu(context!!, inflate)
        }
        // The vertical offset of the navigation bar height keeps the popup above the system
        // navigation bar.
        this.selectImagePopu!!.showAtLocation(this.base_layout, 81, 0, AppUtil.getNavigationBarHeight())
    }

    /**
     * The loading dialog opened here is dismissed only by the ModifyPersonalInfoEvent handler.
     */
    fun saveUserInfo() {
        if (validateInput()) {
            val waitTips: String =
                getString(R.string.wait_tips)
            this.showLoadingDialog(waitTips)
            this.submitUserInfo()
        }
    }

    /**
     * Each text is trimmed of characters up to ' ', so "  Bob " becomes "Bob". An empty or
     * Utils.isValidName-rejected nickname shows a warning and leaves `user` untouched; real name
     * and declaration may be empty. Fields are copied into `user` only on success.
     */
    private fun validateInput(): Boolean {
        val nickname: EditText = findViewById(R.id.et_nickname)
        val nicknameText: String = nickname.text.toString().trim { it <= ' ' }
        val realname: EditText = findViewById(R.id.et_realname)
        val realnameText: String = realname.text.toString().trim { it <= ' ' }
        val declaration: EditText = findViewById(R.id.et_declaration)
        val declarationText: String = declaration.text.toString().trim { it <= ' ' }
        var isValid: Boolean = false
        if (Utils.isNullOrEmpty(nicknameText)) {
            val context = this.context
            val nickname2: String = getString(R.string.please_input_nickname)
            DringUtil.showWarning(context, nickname2)
        } else {
            if (!Utils.isValidName(nicknameText)) {
                val context1 = this.context
                val correctNickname: String = getString(R.string.please_input_nickname_correct)
                DringUtil.showWarning(context1, correctNickname)
            } else {
                this.user.nickname = nicknameText
                this.user.realname = realnameText
                this.user.loveSign = declarationText
                isValid = true
            }
        }
        return isValid
    }

    /**
     * Sends the whole `user`, including the gender set by the popup and the birth value carried
     * over from buildUser.
     */
    private fun submitUserInfo() {
        PersonalApi.modifyPersonalInfo(this.user)
    }

    /**
     * A null or missing file does nothing: no dialog opens and no upload starts.
     */
    private fun uploadAvatar(photoFile: File?) {
        if (photoFile != null && photoFile.exists()) {
            val tips: String = "请稍候"
            this.showLoadingDialog(tips)
            val path: String = photoFile.absolutePath
            PersonalApi.modifyUserAvatar(path)
        }
    }

    /**
     * Runs on the main thread so it can update views. Success writes nickname, real name, gender,
     * birth and sign to preferences, posts UpdateUserInfoEvent so other screens can refresh, and
     * closes the screen; failure shows the event message, or an empty warning, and keeps the form
     * open for another try.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(event: ModifyPersonalInfoEvent) {
        this.dismissLoadingDialog()
        if (event.resultCode == RetrofitApi.successCode) {
            AppUtil.saveString("user_nickname", this.user.nickname)
            AppUtil.saveString("user_realname", this.user.realname)
            AppUtil.saveInt("user_gender", this.user.gender)
            AppUtil.saveString("user_birth", this.user.birth)
            AppUtil.saveString("user_sign", this.user.loveSign)
            AppUtil.showToastObject("修改成功")
            EventBus.getDefault().post(UpdateUserInfoEvent())
            this.finish()
        } else {
            val context = this.context
            DringUtil.showWarning(context, event.message ?: "")
        }
    }

    /**
     * On success the new avatar URL is loaded circle-cropped into the header image and stored
     * under "user_avatar"; otherwise `event.path` is used as the warning text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(event: ModifyUserAvatarEvent) {
        this.dismissLoadingDialog()
        if (event.source == RetrofitApi.successCode) {
            Glide.with(this.applicationContext)
                .load(event.avatar)
                .apply(
                    RequestOptions()
                        .transform(CropCircleTransformation(context!!)))
                .into(this.findViewById<ImageView>(R.id.iv_head_img))
            AppUtil.saveString("user_avatar", event.avatar ?: "")
        } else {
            val context = this.context
            DringUtil.showWarning(context, event.path ?: "")
        }
    }

    /**
     * A resultCode of 1 returns before any handling and before the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == 1) {
            return
        }
        // Housing estate screen result: only the label changes here; nothing is written to `user`
        // or to preferences.
        if (resultCode == 100 && data != null && data.hasExtra("home")) {
            val textView: TextView = this.findViewById(R.id.tv_housing_estate)
            textView.setText(data.getStringExtra("home"))
        }
        // Picker result: the first selected path becomes a file Uri handed to
        // MyMediaTool.startCrop; an empty list skips cropping.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            val photoList =
                data!!.getStringArrayListExtra("selectPhotoList")
            if (photoList.size > 0) {
                val uri: Uri = Uri.fromFile(File(photoList[0]))
                this.mediaTool!!.startCrop(uri, 9, 9, 500, 500)
            }
        } else if (requestCode == MyMediaTool.cropRequestCode && resultCode == Activity.RESULT_OK) {
            // Crop result: uploads the file MyMediaTool holds as photoFile.
            this.uploadAvatar(this.mediaTool!!.photoFile)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the registration in onCreate, so no event is delivered to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Each call builds a new popup and overwrites the previous reference; it is shown at the
     * bottom only when base_layout exists.
     */
    fun showContextMenu(menuText: Array<String>, onClickListener: View.OnClickListener) {
        this.contextMenuPopu =
            ContextMenuPopu(this, menuText,
                onClickListener)
        if (this.base_layout != null) {
            this.contextMenuPopu!!.showAtLocation(this.base_layout!!, 81, 0, 0)
        }
    }
}
