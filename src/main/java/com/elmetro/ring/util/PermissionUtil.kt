/*
 * Runtime-permission helpers for an Activity. Each requestX method names one permission, a fixed
 * request code and an app-name prompt, then goes through checkPermission, which returns true at
 * once when the permission is held, or else shows a prompt dialog or fires the system request and
 * returns false. Results arrive later in the activity's permission or activity result callback
 * keyed by the request code, so callers must match those codes. A per-permission flag in AppUtil
 * preferences remembers whether the dialog already asked, which switches the next confirm to the
 * app settings page.
 */
package com.elmetro.ring.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.view.CustomDialog

object PermissionUtil {
    /**
     * Codes 1 to 8 are each distinct, so a result callback can tell which request it answers.
     */
    val readStorageRequestCode = 1

    val cameraRequestCode = 2

    val phoneStateRequestCode = 3

    val settingsRequestCode = 4

    val locationRequestCode = 5

    val audioRequestCode = 6

    val callPhoneRequestCode = 7

    val writeStorageRequestCode = 8

    /**
     * The JvmName renames keep these functions from clashing with the JVM getters that the vals
     * above already generate under the same get names.
     */
    @JvmName("readStorageRequestCodeFun") fun getReadStorageRequestCode() = readStorageRequestCode
    @JvmName("cameraRequestCodeFun") fun getCameraRequestCode() = cameraRequestCode
    @JvmName("locationRequestCodeFun") fun getLocationRequestCode() = locationRequestCode

    /**
     * Returns true only when the permission is already held, or below API 23 where permissions
     * come with install. Returns false while a request or the dialog is pending, and also when an
     * exception is caught. The outcome then comes back through the activity's permission result
     * callback, or onActivityResult after the settings page, with requestCode.
     */
    fun checkPermission(
        activity: Activity,
        permission: String,
        requestCode: Int,
        message: String
    ): Boolean {
        try {
            // Stays false on every path that shows the dialog or fires a request, so callers must
            // wait for the callback.
            var checkPermission = false

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // is version less than M
                checkPermission = true
            } else {
                // api>=23
                val hasReadStoragePermission = ContextCompat.checkSelfPermission(
                    activity,
                    permission
                )
                //缺少权限
                if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    // before request permission, check  should show permission dialog
                    val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        permission
                    )
                    // When no rationale is needed, a dialog shows message first. Its confirm button
                    // starts the system request the first time, and opens the app's settings page
                    // once the permission was asked before (denied for good). Otherwise the
                    // request is made at once.
                    if (!shouldShowRequestPermissionRationale) {
                        // The view is inflated with no parent; CustomDialog receives it together
                        // with title, message and the two button labels.
                        val view =
                            LayoutInflater.from(activity).inflate(R.layout.dialog_with_two_btn, null)
                        val conflictDialog = CustomDialog(
                            activity, view, "温馨提示", message,
                            "去设置", "取消", object : CustomDialog.OnCustomDialogListener {
                                override fun onConfirm() {
                                    // The key is per permission, e.g.
                                    // permission_asked_android.permission.CAMERA, so each
                                    // permission gets one system request from this dialog before
                                    // later confirms go to settings.
                                    if (AppUtil.getBooleanPref("permission_asked_$permission", false)) {
                                        openAppSettings(activity, requestCode)
                                    } else {
                                        // The flag is saved before the request, so even if the
                                        // user dismisses the system prompt, the next confirm opens
                                        // settings.
                                        AppUtil.saveBoolean("permission_asked_$permission", true)
                                        ActivityCompat.requestPermissions(
                                            activity,
                                            arrayOf(permission),
                                            requestCode
                                        )
                                    }
                                }
                            }
                        )
                        // Non-cancelable, so back presses and outside taps do not close it; only
                        // its buttons do.
                        conflictDialog.setCancelable(false)
                        conflictDialog.show()
                    } else {
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(permission),
                            requestCode
                        )
                    }
                } else {
                    checkPermission = true
                }
            }

            return checkPermission
        } catch (e: Exception) {
            // Any exception is printed and the method returns false, the same as a pending
            // request.
            e.printStackTrace()
        }

        return false
    }

    fun requestReadStorage(activity: Activity): Boolean {
        return checkPermission(
            activity, Manifest.permission.READ_EXTERNAL_STORAGE,
            readStorageRequestCode, activity.getString(R.string.app_name) + "需要访问您的存储空间"
        )
    }

    fun requestCamera(activity: Activity): Boolean {
        return checkPermission(
            activity, Manifest.permission.CAMERA,
            cameraRequestCode, activity.getString(R.string.app_name) + "需要访问您的相机"
        )
    }

    fun requestCallPhone(activity: Activity): Boolean {
        return checkPermission(
            activity, Manifest.permission.CALL_PHONE,
            callPhoneRequestCode,
            activity.getString(R.string.app_name) + "需要使用您的手机拨打电话"
        )
    }

    fun requestPhoneState(activity: Activity): Boolean {
        return checkPermission(
            activity, Manifest.permission.READ_PHONE_STATE,
            phoneStateRequestCode, activity.getString(R.string.app_name) + "需要读取您的手机状态"
        )
    }

    fun requestSettings(activity: Activity): Boolean {
        // From API 23, WRITE_SETTINGS is granted only from a system screen, so canWrite decides;
        // if not allowed, this app's manage-write-settings page opens and the answer comes in
        // onActivityResult with code 4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(activity)) return true
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.fromParts("package", AppUtil.getAppPackageName(), null)
            activity.startActivityForResult(intent, settingsRequestCode)
            return false
        }
        // Below API 23, checkPermission takes its first branch and returns true without showing
        // anything.
        return checkPermission(
            activity, Manifest.permission.WRITE_SETTINGS,
            settingsRequestCode,
            activity.getString(R.string.app_name) + "需要读取或写入您的系统设置"
        )
    }

    fun requestLocation(activity: Activity): Boolean {
        return checkPermission(
            activity, Manifest.permission.ACCESS_FINE_LOCATION,
            locationRequestCode, activity.getString(R.string.app_name) + "需要访问您的位置"
        )
    }

    fun requestAudio(activity: Activity): Boolean {
        return checkPermission(
            activity, Manifest.permission.RECORD_AUDIO,
            audioRequestCode, activity.getString(R.string.app_name) + "需要访问您的麦克风"
        )
    }

    /**
     * Read and write storage share one message but use codes 1 and 8, so their results arrive
     * separately.
     */
    fun requestWriteStorage(activity: Activity): Boolean {
        return checkPermission(
            activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            writeStorageRequestCode, activity.getString(R.string.app_name) + "需要访问您的存储空间"
        )
    }

    /**
     * Opens this app's details page in system settings; when the user returns, onActivityResult
     * gets requestCode so the caller can check again.
     */
    fun openAppSettings(activity: Activity, requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", AppUtil.getAppPackageName(), null)
        intent.data = uri
        activity.startActivityForResult(intent, requestCode)
    }
}
