/*
 * Builds the account page from the shared UserInfo2 state and turns each menu row into a
 * statistics event plus an action. The observer fills in the avatar state, the phone number and
 * the VIP line, and caches the user in userInfo. The avatar and logout handlers read that cache to
 * choose between a logout dialog and one-click login. Sharing runs through MyViewModel behind a
 * non-cancelable loading dialog. The login helper comes from HomeActivityViewModel, which is built
 * lazily the first time login is needed.
 */
package com.renlalio.location.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AccountManagerActivity
import com.renlalio.location.activity.AppInfoActivity
import com.renlalio.location.activity.FeedbackActivity
import com.renlalio.location.activity.QuestionActivity
import com.renlalio.location.activity.SetPermissionActivity
import com.renlalio.location.activity.UseTutorialsActivity
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.MyViewModel
import com.renlalio.location.openVip
import com.renlalio.location.utils.OneClickLogin
import kotlinx.android.synthetic.main.fragment_my.*
import java.text.SimpleDateFormat
import java.util.Locale

class MyFragment : Fragment(R.layout.fragment_my) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()

        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed. The avatar is
        // selected only while a user is present.
        UserInfo2.observe(viewLifecycleOwner) {
            myHead.setSelected(it != null)
            userInfo = it

            userName.text = it?.user_mobile ?: "点击登录"

            // Text is shown only for a VIP with a user object: fixed text for a permanent VIP,
            // otherwise vipExpire as year-month-day. Anyone else gets the upgrade prompt.
            vipValidity.text = if (UserInfo2.isVip() && it != null) {
                if (it.isPermanentVip()) {
                    "永久会员"
                } else {
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    simpleDateFormat.format(it.vipExpire)
                }
            } else {
                "开通vip,解锁黑科技"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On every resume, a non-VIP whose trial has not yet ended sees the trial end time (month,
        // day and time, no year) instead. The next observer emission overwrites it again.
        if (!UserInfo2.isVip() && PagerEnum.trialExpireTime() > System.currentTimeMillis()) {
            vipValidity.text = SimpleDateFormat("MM-dd HH:mm:ss",Locale.CHINA).format(PagerEnum.trialExpireTime())
        }
    }

    /**
     * Holds the last user the observer delivered. It is null before any delivery, or when null is
     * delivered.
     */
    private var userInfo: UserInfo2? = null

    /**
     * Scoped to the activity's store, so any other caller in the same activity gets this same
     * instance.
     */
    private val myViewModel: MyViewModel by lazy {
        ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
    }

    /**
     * Built on the first share tap. Because it cannot be cancelled, only the share callbacks below
     * close it.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(requireContext())
            .setTitleText("请稍后...")
            .setCancelable(false)
    }

    private fun initListener() {
        // Reads UserInfo2 directly rather than the cached userInfo, so it shows "ID:null" when
        // logged out. Returning true consumes the press, so no click follows.
        myHead.setOnLongClickListener {
            toast("ID:${UserInfo2.getUserInfo()?.user_id}")
            true
        }

        openHuiy.setOnClickListener {
            clickStatistics("60002_my_open_vip")
            activity?.openVip()
        }

        shareFriend.setOnClickListener {
            clickStatistics("60004_my_share")
            loadingDialog.show()
            // The first lambda receives the link and the second the error. Both dismiss the dialog
            // first. The link's toString becomes the shared text, and the chooser has no title.
            myViewModel.requestShareLink({
                loadingDialog.dismiss()
                val shareIntent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, it.toString())
                startActivity(Intent.createChooser(shareIntent, null))
            }, {
                loadingDialog.dismiss()
                toast(it.toString())
            })
        }

        question.setOnClickListener {
            clickStatistics("60005_my_qa")
            startActivity(Intent(requireContext(), QuestionActivity::class.java))
        }

        feedback.setOnClickListener {
            clickStatistics("60006_my_customer_service")
            startActivity(Intent(requireContext(), FeedbackActivity::class.java))
        }

        // The name label reuses the avatar's handler, so both follow the same login/logout logic.
        userName.setOnClickListener {
            myHead.performClick()
        }
        myHead.setOnClickListener {
            // Logged in means a non-empty mobile number. A null user or an empty number takes the
            // login branch.
            if (userInfo?.user_mobile?.isNotEmpty() == true) {
                clickStatistics("60003_my_exit")
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ -> UserInfo2.logOut() }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            } else {
                clickStatistics("60001_my_head_login")
                // First use resolves oneClickLogin and, through it, homeViewModel.
                oneClickLogin.getLoginToken()
            }
        }

        logOut.setOnClickListener {
            if (userInfo?.user_mobile?.isNotEmpty() == true) {
                clickStatistics("60003_my_exit")
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                        // Only this path scrolls back to the top after a confirmed logout. The
                        // avatar path does not.
                        scrollView.scrollTo(0, 0)
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            } else toast("您还未登录")
        }

        aboutUs.setOnClickListener {
            startActivity(Intent(requireContext(), AppInfoActivity::class.java))
        }

        myMessage.setOnClickListener {
            startActivity(Intent(requireContext(), AccountManagerActivity::class.java))
        }

        useTutorial.setOnClickListener {
            startActivity(Intent(requireContext(), UseTutorialsActivity::class.java))
        }

        permission.setOnClickListener {
            clickStatistics("60007_my_permission_setting")
            startActivity(Intent(requireContext(), SetPermissionActivity::class.java))
        }


    }

    // HomeActivityViewModel is constructed with the hosting activity
    private val homeViewModel: HomeActivityViewModel by lazy {
        // The factory finds by reflection a public constructor taking exactly one
        // ComponentActivity. getConstructor throws NoSuchMethodException if there is none. The
        // instance lives in this fragment's own store.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                val constructor = modelClass.getConstructor(ComponentActivity::class.java)
                return constructor.newInstance(requireActivity())
            }
        }).get(HomeActivityViewModel::class.java)
    }

    private val oneClickLogin: OneClickLogin by lazy { homeViewModel.oneClickLogin }
}
