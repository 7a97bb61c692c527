/*
 * Shows the signed-in user's emergency contacts and lets them add contacts, remove them, and send
 * a help request to all of them. Any change seen through UserInfo2 runs updateUrgentList. That
 * method loads the list through UrgentViewModel, fills the adapter, sets which view the
 * ViewSwitcher shows, and wires the delete action. A contact can be typed into a bottom dialog or
 * picked from the phone's contacts. A picked number comes back through onActivityResult and
 * reaches the dialog through the phoneCall callback. isCanShow follows onResume and onPause, so
 * loading dialogs only appear while the fragment is in the foreground.
 */
package com.renlalio.location.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.yanzhenjie.permission.AndPermission
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.UrgentAdapter
import com.renlalio.location.dialog.AskConfirmDialog
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.UrgentViewModel
import com.renlalio.location.vipFun
import kotlinx.android.synthetic.main.fragment_urgent.*

/**
 *@Describe 紧急联系人
 */
class UrgentFragment : Fragment(R.layout.fragment_urgent) {

    // True only between onResume and onPause. It guards each loadingDialog.show(), but dismiss()
    // calls run whatever its value.
    private var isCanShow = false

    // Scoped to this fragment, so it lives as long as the fragment does.
    private val urgentViewModel by lazy {
        ViewModelProvider(this)[UrgentViewModel::class.java]
    }

    private val loadingDialog by lazy {
        LoadingDialog(requireContext())
    }

    private val payTipDialog by lazy {
        PayTipDialog(requireContext(), PayTipDialog.PayTipType.location)
    }

    // Built once, on first use, and reused. Its window is full width, content height, pinned to
    // the bottom, with a transparent, unpadded background.
    private val addUrgentDialog by lazy {
        Dialog(requireContext()).apply {
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.BOTTOM)
            setContentView(R.layout.dialog_add_urgent)

            val text: EditText = findViewById(R.id.urgentEditText)

            findViewById<View>(R.id.urgentAddBtn).setOnClickListener {
                clickStatistics("50002_urgent_add")
                requireActivity().vipFun {
                    val phone = text.text.toString()
                    // Only the length is checked here, so "1380013800" (10 characters) is
                    // rejected, while any 11 characters pass.
                    if (phone.length != 11) {
                        toast("手机号码格式不正确")
                    } else {
                        // With no logged-in user, this returns from the vipFun block and sends no
                        // request. On success the list is reloaded; on failure the server message
                        // is toasted.
                        urgentViewModel.requestAddUrgent(userId ?: return@vipFun, phone, {
                            updateUrgentList()
                        }, { toast(it) })
                        dismiss()
                    }
                }
                // Runs after vipFun on every tap, so the dialog also closes after the bad-length
                // toast.
                dismiss()
            }

            findViewById<View>(R.id.phoneFriends).setOnClickListener {
                clickStatistics("50003_address")
                // The picker opens only once READ_CONTACTS is granted. The chosen contact is
                // handled in onActivityResult.
                AndPermission.with(this@UrgentFragment)
                    .runtime()
                    .permission(Manifest.permission.READ_CONTACTS)
                    .onDenied {
                        toast("无法访问通讯录")
                    }
                    .onGranted {
                        val intent = Intent(Intent.ACTION_PICK).apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                            type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                        }
                        startActivityForResult(intent, TO_CONTACTS_CODE)

                        // Assigned right after launching the picker. This is early enough because
                        // the result is delivered later. onActivityResult passes "" for an
                        // unusable number; that fails the length check, so a second toast follows.
                        phoneCall = { phone ->
                            if (phone.length != 11) {
                                toast("手机号码格式不正确")
                            } else {
                                findViewById<EditText>(R.id.urgentEditText)?.setText(phone)
                            }
                        }
                    }
                    .start()
            }

            findViewById<View>(R.id.cancel_action)?.setOnClickListener {
                dismiss()
            }
        }
    }

    // The factory looks up, by reflection, a constructor of HomeActivityViewModel that takes a
    // ComponentActivity, and passes it the host activity. If no such constructor exists,
    // getConstructor throws NoSuchMethodException.
    private val homeViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getConstructor(ComponentActivity::class.java).newInstance(requireActivity())
        })[HomeActivityViewModel::class.java]
    }

    // One dialog is shared by every row. Each delete tap replaces its positive listener, so
    // confirming acts on the row tapped last.
    private val deleteConfirmDialog by lazy {
        AskConfirmDialog(requireContext()).apply {
            setTitle("删除提示")
            setMsg("点击确认后将删除该联系人，是否删除？")
        }
    }

    private val urgentAdapter: UrgentAdapter by lazy { UrgentAdapter() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment is the lifecycle owner, and each user update reloads the list.
        UserInfo2.observe(this) {
            updateUrgentList()
        }
        initListener()
        urgentRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        urgentRecyclerView.adapter = urgentAdapter
    }

    override fun onResume() {
        super.onResume()
        isCanShow = true
        // With no logged-in user, the host's login dialog is requested.
        if (UserInfo2.getUserInfo()?.user_id == null) {
            homeViewModel.showLoginDialog()
            return
        }
    }

    override fun onPause() {
        super.onPause()
        isCanShow = false
    }

    private fun initListener() {
        addUrgent.setOnClickListener {
            clickStatistics("50001_urgent_button_click")
            requireActivity().vipFun {
                addUrgentDialog.show()
            }
        }

        sendHelp.setOnClickListener {
            clickStatistics("50004_help")
            // The adapter's data is the list from the last successful load, so help needs at least
            // one loaded contact.
            if (urgentAdapter.data.isEmpty()) {
                toast("请先添加紧急联系人")
                return@setOnClickListener
            }

            // A new confirm dialog is built for each tap. With no user, confirming does nothing.
            // Success and failure both close the loading and confirm dialogs and toast the
            // returned text.
            AskConfirmDialog(requireContext()).apply {
                setTitle("求助提示")
                setMsg("是否对所有紧急联系人发出求助信息")
                setPositiveListener {
                    val userId = userId ?: return@setPositiveListener
                    if (isCanShow) {
                        loadingDialog.show()
                    }
                    urgentViewModel.requestSendHelp(userId, {
                        loadingDialog.dismiss()
                        dismiss()
                        toast(it)
                    }, {
                        loadingDialog.dismiss()
                        dismiss()
                        toast(it)
                    })
                }
                show()
            }
        }

    }

    // Connects the add dialog to onActivityResult. It is set when the picker opens and cleared
    // when the picker returns without RESULT_OK.
    private var phoneCall: ((String) -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TO_CONTACTS_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val uri: Uri? = data?.data
                if (uri != null) {
                    // Reads the display name and number from the first row of the picked contact's
                    // URI, then closes the cursor.
                    val cursor = requireContext().contentResolver.query(uri, null, null, null, null)
                    cursor?.moveToFirst()
                    cursor?.let {
                        val name = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        val phone = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        iLog("$name,$phone", "选择了联系人")
                        it.close()
                        val formattedPhone = formatPhoneNum(phone)
                        // The formatted number must have 11 characters and start with '1'. For
                        // example, "13800138000" is put into the edit text.
                        if (formattedPhone.length == 11 && formattedPhone[0] == '1') {
                            phoneCall?.invoke(formattedPhone)
                        } else {
                            phoneCall?.invoke("")
                            toast("手机号格式不正确")
                        }
                    }
                }
            } else {
                // Drops the callback so a cancelled pick leaves no stale handler. The next pick
                // sets it again.
                phoneCall = null
            }
        }
    }

    private fun updateUrgentList() {
        val userId = userId
        // With no user, the switcher moves away from urgentView and no request is made.
        if (userId == null) {
            if (urgentViewSwitcher.currentView == urgentView) {
                urgentViewSwitcher.showNext()
            }
            return
        }
        if (isCanShow) {
            loadingDialog.setTitleText("更新紧急联系人...").show()
        }
        urgentViewModel.requestGetUrgentList(userId, {
            // urgentView should be current exactly when the list is non-empty. If urgentView is
            // current (true) and the list is empty (false), the xor is true and the switcher
            // flips. If urgentView is current and the list has items, it stays.
            if ((urgentViewSwitcher.currentView == urgentView) xor it.isNotEmpty()) {
                urgentViewSwitcher.showNext()
            }
            
            urgentAdapter.setData(it)

            // Set again on every reload, so the handler uses the userId from the latest call. A
            // successful delete reloads the list, which sets this action again.
            urgentAdapter.setDeleteAction { bean ->
                deleteConfirmDialog.setPositiveListener {
                    if (isCanShow) {
                        loadingDialog.setTitleText("请稍后...").show()
                    }
                    urgentViewModel.requestDeleteUrgent(userId, bean.fred_phone, {
                        loadingDialog.dismiss()
                        updateUrgentList()
                    }, {
                        loadingDialog.dismiss()
                        toast(it)
                    })
                    // Closes the confirm dialog as soon as the request is sent, without waiting
                    // for its result.
                    deleteConfirmDialog.dismiss()
                }
                deleteConfirmDialog.show()
            }

            loadingDialog.dismiss()
        }, {
            // When the load fails, the switcher moves away from urgentView, as in the no-user
            // case.
            if (urgentViewSwitcher.currentView == urgentView) {
                urgentViewSwitcher.showNext()
            }

            loadingDialog.dismiss()
            toast(it)
        })
    }

    companion object {
        /**
         * Ties the picker launched from the add dialog to its handling in onActivityResult.
         */
        private const val TO_CONTACTS_CODE = 12
    }

    // Read again from UserInfo2 on each access, so it is null whenever no user is logged in.
    private val userId: Int?
        get() = UserInfo2.getUserInfo()?.user_id

}
