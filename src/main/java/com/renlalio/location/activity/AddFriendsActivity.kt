/*
 * Screen for adding a person to locate by phone number, typed in or picked from the contacts app.
 * A tap on the add button validates the number, shows a bottom sheet, and only the sheet's confirm
 * button passes the caller's user id and the number to AddFriendsViewModel. The user id comes from
 * observing UserInfo2; if it is null the screen starts a login-token request and closes. Contact
 * picking asks for READ_CONTACTS, starts a picker, and onActivityResult reads the chosen row back
 * into the same input field.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.provider.ContactsContract
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.gyf.immersionbar.ImmersionBar
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.AddFriendsViewModel
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.MyViewModel

class AddFriendsActivity : AppCompatActivity(R.layout.activity_add_friends_new) {


    /**
     * Set only by the UserInfo2 observer; stays null until it first delivers a user, so the add
     * button checks it again.
     */
    private var userId: Int? = null


    private val loadingDialog by lazy {
        LoadingDialog(this)
    }

    val addFriendsViewModel by lazy {
        ViewModelProvider(this).get(AddFriendsViewModel::class.java)
    }

    private val myViewModel by lazy {
        ViewModelProvider(this).get(MyViewModel::class.java)
    }

    /**
     * Created once on first use; on the "_vivo" channel, or when the agreement switch is off, one
     * tip line is replaced before first display.
     */
    private val openWechatDialog: BottomSheetDialog by lazy {
        BottomSheetDialog(this).apply {
            setContentView(R.layout.dialog_open_wechat_tip)
            if (BaseConstant.channel == "_vivo" || !PagerEnum.getAgreementSwitch()) {
                findViewById<TextView>(R.id.wenan)?.text = "3、对方需要下载授权本软件才可定位,若对方没有下载本软件,建议您邀请对方下载。"
            }
            findViewById<View>(R.id.cancel)?.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Holds a Builder rather than a dialog, so each show() call builds and shows a fresh dialog.
     */
    private val tipDialog by lazy {
        AlertDialog.Builder(this)
            .setMessage("手机号码格式不正确")
            .setPositiveButton("确定") { _, _ -> }
    }

    /**
     * The custom factory creates the ViewModel by reflection, so HomeActivityViewModel must have a
     * public constructor taking a ComponentActivity or get() fails at runtime.
     */
    private val homeViewModel by lazy {
        ViewModelProvider(
            this, object : ViewModelProvider.Factory {
                override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                    return modelClass.getConstructor(ComponentActivity::class.java)
                        .newInstance(this@AddFriendsActivity)
                }
            }
        ).get(HomeActivityViewModel::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColor(android.R.color.transparent)
            .init()

        findViewById<EditText>(R.id.inputPhoneNumber).requestFocus()


        val activity = this
        findViewById<LinearLayout>(R.id.toContact).setOnClickListener {
            clickStatistics("21002_importaddressbook")
            // Without the permission, an explanation dialog comes first and the system request
            // starts only after "allow"; with it, the request still runs and goes straight to
            // onGranted.
            if (!AndPermission.hasPermissions(
                    activity,
                    arrayOf(Permission.READ_CONTACTS)
                )
            ) {
                AlertDialog.Builder(activity)
                    .setTitle("提示")
                    .setMessage("导入通讯录需要获取通讯录权限，是否允许应用申请通讯录权限？")
                    .setPositiveButton("允许") { _, _ ->
                        AndPermission.with(activity)
                            .runtime()
                            .permission(Permission.READ_CONTACTS)
                            .onGranted { permissions ->
                                val intent = Intent(Intent.ACTION_PICK)
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                // Picking with the phone content type makes the returned URI point
                                // at a phone data row, which is why onActivityResult can read the
                                // Phone columns.
                                intent.type =
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                                startActivityForResult(intent, PICK_PHONE_CODE)
                            }
                            .onDenied { permissions ->
                                toast("缺少权限无法使用")
                            }
                            .start()
                    }
                    .setNegativeButton("不允许") { _, _ ->
                    }
                    .show()
            } else {
                AndPermission.with(activity)
                    .runtime()
                    .permission(Permission.READ_CONTACTS)
                    .onGranted { permissions ->
                        val intent = Intent(Intent.ACTION_PICK)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                        startActivityForResult(intent, PICK_PHONE_CODE)
                    }
                    .onDenied { permissions ->
                        toast("缺少权限无法使用")
                    }
                    .start()
            }
        }


        // Observing with this activity as owner ties the observer to its lifecycle; a null user
        // both asks for a login token and finishes the screen.
        UserInfo2.observe(this) {
            userId = it?.user_id
            if (userId == null) {
                homeViewModel.oneClickLogin.getLoginToken()
                this.finish()
            }
        }

        initListener()

        // Shrink the input text size until the hint fits the field width
        findViewById<EditText>(R.id.inputPhoneNumber).post {
            val paint = Paint()
            val minSize = dp2Px(12f)
            var size = dp2Px(16f)
            paint.textSize = size
            val boundsRect = Rect()
            paint.getTextBounds("输入对方手机号获取位置信息", 0, 13, boundsRect)
            var textWidth = boundsRect.width()

            while (dp2Px(14f) + textWidth + 25 > findViewById<EditText>(R.id.inputPhoneNumber).width && size > minSize) {
                size--
                paint.textSize = size
                paint.getTextBounds("输入对方手机号获取位置信息", 0, 13, boundsRect)
                textWidth = boundsRect.width()
            }
            findViewById<EditText>(R.id.inputPhoneNumber).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                size
            )
        }
    }

    private fun initListener() {

        val activity = this
        findViewById<TextView>(R.id.addFriendBtn).setOnClickListener {
            if (userId == null) {
                toast("获取用户id失败")
                return@setOnClickListener
            }
            val phoneNumberText = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            if (phoneNumberText.isBlank()) {
                toast("请输入手机号码")
                return@setOnClickListener
            }

            // An empty string would pass this check, but the isBlank test above already rejects
            // it; spaces or a leading plus sign fail here.
            val isNumber = phoneNumberText.all { it in ('0'..'9') }

            if (!isNumber) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }

            // Example: "1380013800" passes the digit check but has 10 characters, so it is
            // rejected here; no prefix check is made on typed input.
            if (phoneNumberText.length != 11) {
                toast("请输入11位手机号码")
                return@setOnClickListener
            }

            clickStatistics("21001_location_addlocation")
            val friendUserId = userId!!
            // Captures the id and number now, so edits made while the sheet is open do not change
            // what is sent.
            val action = {
                addFriendsViewModel.addFriend(friendUserId, phoneNumberText)
            }
            addFriend(action)
        }
    }

    /**
     * Each call replaces the confirm listener, so only the latest action runs; confirming runs it
     * before dismissing.
     */
    private fun addFriend(action: () -> Unit) {
        openWechatDialog.show()
        openWechatDialog.findViewById<View>(R.id.confirm)?.setOnClickListener {
            action()
            openWechatDialog.dismiss()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_PHONE_CODE && resultCode == Activity.RESULT_OK) {
            val contactData = data?.data
            if (contactData != null) {
                //查询：
                val cursor: Cursor? = contentResolver.query(
                    contactData,
                    null,
                    null,
                    null,
                    null
                )

                // If the cursor is empty, or a column is missing so getColumnIndex gives -1,
                // getString throws; the catch turns that into a toast, and finally always closes
                // the cursor.
                cursor?.moveToFirst()
                if (cursor != null) {
                    try {
                        //联系人姓名
                        val userName =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        //联系人手机号
                        val userNumber =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        iLog("$userName,$userNumber", "选择了联系人")
                        val formatPhone = formatPhoneNum(userNumber)
                        // Only an 11-character result starting with '1' is accepted: "13800138000"
                        // fills the field, while "02012345678" clears it and shows the format tip.
                        if (formatPhone.length != 11 || formatPhone[0] != '1') {
                            findViewById<EditText>(R.id.inputPhoneNumber).setText("")
                            tipDialog.show()
                        } else {
                            findViewById<EditText>(R.id.inputPhoneNumber).setText(formatPhone)
                        }
                    } catch (e: Exception) {
                        toast("获取手机号失败")
                    } finally {
                        cursor.close()
                    }
                }
            }
        }
    }


    companion object {

        /**
         * Request code shared by the picker launch and the onActivityResult check.
         */
        private const val PICK_PHONE_CODE = 999

        /**
         * Process-wide LiveData on the companion, created on first access and outliving any one
         * activity instance.
         */
        val showAddFriendDialog: MutableLiveData<Boolean> by lazy {
            MutableLiveData<Boolean>()
        }
    }
}
