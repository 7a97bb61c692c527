/*
 * Shows the signed-in user's own location card and their friend list, and handles the actions on
 * each friend. A change in user info triggers a friend request through HomeViewModel. The result
 * comes back through the shared userDataModel LiveData into FriendAdapter, and the refresh spinner
 * is switched on with each request and off when data arrives. Location updates are written into
 * the shared myselfUserBean, and updateMySelfState then redraws the card and the permission
 * switcher. Delete, visibility and remark actions show loadingDialog before their request and
 * dismiss it in both the success and failure callbacks.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.PreviewFriendTrackActivity
import com.renlalio.location.adapter.FriendAdapter
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import kotlinx.android.synthetic.main.fragment_home.view.*
import java.text.SimpleDateFormat
import java.util.TimeZone

class HomeFragment : Fragment(R.layout.fragment_home) {
    /**
     * Scoped to the host activity rather than this fragment, so any other caller using the same
     * activity's provider gets this same instance.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }

    private val homeActivityViewModel: HomeActivityViewModel by lazy {
        // The factory builds the model by reflection. It passes the host activity to a public
        // constructor that takes a ComponentActivity, and getConstructor throws if the class has
        // no such constructor.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return modelClass.getConstructor(ComponentActivity::class.java)
                    .newInstance(requireActivity())
            }

        }).get(HomeActivityViewModel::class.java)
    }

    var friendAdapter = FriendAdapter(listOf())

    /**
     * Lazy, so requireContext is not called until the fragment is attached and the dialog is first
     * used.
     */
    val loadingDialog by lazy { LoadingDialog(requireContext()) }

    /**
     * Formats to minute precision in a fixed GMT+8 zone, whatever the device's zone is.
     */
    private val simpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm").apply {
            timeZone = TimeZone.getTimeZone("GMT+8")
        }
    }

    private val newMsgAnimation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.set_new_msg)
            .apply { repeatMode = Animation.REVERSE }
    }

    /**
     * Only the builder is cached. Each delete action sets the positive button again before calling
     * show, replacing the earlier listener, so the confirm handler always acts on the friend
     * tapped last.
     */
    private val deleteDialog by lazy {
        AlertDialog.Builder(requireContext())
            .setMessage("删除后,双方将不再是好友,双方位置将不再共享")
            .setNegativeButton("取消") { dialog, which -> }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().friendRecyclerView.isNestedScrollingEnabled = true
        // 观察用户信息,拿到id去获取好友列表
        UserInfo2.observe(viewLifecycleOwner) {
            // A user with an id starts a friend request and the spinner. A null user or a null id
            // clears the data instead. This runs on every UserInfo2 change while the view is
            // alive.
            it?.user_id?.let { id ->
                homeViewModel.requestFriendData(id)
                requireView().swipeRefresh.isRefreshing = true
            } ?: kotlin.run {
                homeViewModel.resetData()
            }
        }

        // 好友列表
        requireView().friendRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        requireView().friendRecyclerView.adapter = friendAdapter
        // userDataModel lives on HomeViewModel's companion, so every fragment instance shares it.
        // A null value is shown as an empty list. On the request path, this is where the spinner
        // started by a request is stopped.
        HomeViewModel.userDataModel.observe(viewLifecycleOwner) {
            friendAdapter.setData(it ?: listOf())
            requireView().swipeRefresh.isRefreshing = false
        }

        // Null locations are ignored. Without a user, user_id falls back to 0, and a missing
        // address is stored as "未知". create_time is the time the update was received.
        LocationUpdateService.observe(viewLifecycleOwner) {
            if (it != null) {
                HomeViewModel.myselfUserBean.apply {
                    user_id = UserInfo2.getUserInfo()?.user_id ?: 0
                    longitude = it.longitude.toString()
                    latitude = it.latitude.toString()
                    create_time = simpleDateFormat.format(System.currentTimeMillis())
                    place_str = it.address ?: "未知"
                }
                updateMySelfState()
            }
        }
        // Draws the card and the switcher from whatever myselfUserBean already holds, before any
        // new location arrives.
        updateMySelfState()

        initListener()
        // Runs before LiveData delivers anything, because delivery waits until the view lifecycle
        // is started. The observer above then replaces this empty list.
        friendAdapter.setData(listOf())
    }

    private fun initListener() {
        // 添加好友事件
        requireView().addFriendBtn2.setOnClickListener {
            // Delegates to the main button, so the statistics event and the launch are handled in
            // one place.
            requireView().addFriendBtn.performClick()
        }
        requireView().addFriendBtn.setOnClickListener {
            clickStatistics("20001_addfriends")
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // 刷新
        requireView().swipeRefresh.setOnRefreshListener {
            // With no user id no request is made and the observer will not fire, so the spinner is
            // stopped here.
            UserInfo2.getUserInfo()?.user_id?.let {
                homeViewModel.requestFriendData(it)
            } ?: kotlin.run {
                requireView().swipeRefresh.isRefreshing = false
            }
        }

        // 查看好友轨迹事件
        friendAdapter.friendTrackAction = {
            requireActivity().toSeeFriendTrack(it)
        }

        // 重新备注事件
        friendAdapter.reRemarksAction = {
            modifyRemarks(it)
        }

        // 删除好友事件
        friendAdapter.deleteFriendAction = {
            UserInfo2.getUserInfo()?.user_id?.let { userId ->
                deleteDialog.setPositiveButton("确定") { dialog, which ->
                    loadingDialog
                        .setTitleText("正在删除...")
                        .show()
                    // On success the shared list is updated locally through removeFriend instead
                    // of being fetched again.
                    homeViewModel.requestDeleteFriends(
                        userId, it.user_id,
                        {
                            toast("删除成功")
                            HomeViewModel.removeFriend(it)
                            loadingDialog.dismiss()
                        },
                        {
                            toast(it)
                            loadingDialog.dismiss()
                        }
                    )
                }.show()
            } ?: kotlin.run {
                toast("获取用户id失败")
            }
        }

        // 是否可见事件
        friendAdapter.seeSetAction = { userBean ->
            UserInfo2.getUserInfo()?.user_id?.let { id ->
                loadingDialog.setTitleText("请稍后...").show()
                // On success only this friend's row is redrawn, not the whole list.
                homeViewModel.requestNotSeeFriends(
                    id,
                    userBean,
                    {
                        toast("设置成功")
                        friendAdapter.notifyItemChanged(userBean)
                        loadingDialog.dismiss()
                    },
                    {
                        toast(it)
                        loadingDialog.dismiss()
                    }
                )
            } ?: kotlin.run {
                toast("获取用户id失败")
            }
        }

        requireView().tryUse.setOnClickListener {
            startActivity(Intent(requireContext(), PreviewFriendTrackActivity::class.java))
        }
    }

    private fun updateMySelfState() {
        requireView().lastAddress.text = HomeViewModel.myselfUserBean.address
        requireView().myItemDate.text = HomeViewModel.myselfUserBean.create_time
        // The retry listener is attached only while permission is denied. It casts the activity to
        // HomeActivity, so the fragment must be hosted there.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            requireView().notPermission.setOnClickListener {
                (activity as HomeActivity).requestLocationPermission()
            }
        }

        // 当前显示的页面与定位权限状态不一致时切换
        if ((requireView().notPermissionSwitcher.currentView == requireView().notPermission) xor
            (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
                    != PackageManager.PERMISSION_GRANTED)
        ) {
            // The xor is true only when the displayed child and the permission state disagree. If
            // notPermission is showing and permission is now granted, true xor false gives true
            // and the switcher moves on. If notPermission is showing and permission is still
            // denied, true xor true gives false and nothing changes. This relies on the switcher
            // having two children.
            requireView().notPermissionSwitcher.showNext()
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is requested again every time the fragment resumes, so changes made in other
        // screens, such as added friends, appear on return.
        UserInfo2.getUserInfo()?.user_id?.let {
            homeViewModel.requestFriendData(it)
            requireView().swipeRefresh.isRefreshing = true
        } ?: kotlin.run {
            requireView().swipeRefresh.isRefreshing = true
            requireView().swipeRefresh.isRefreshing = false
        }
    }

    private fun modifyRemarks(userBean: UserBean) {

        // The window is made transparent, padding-free and full width, so the layout's own
        // background sets the dialog's look.
        val dialog = Dialog(requireContext()).apply {
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_re_remarks)
        }
        val input = dialog.findViewById<EditText>(R.id.inputRemark)

        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.tv_sure).setOnClickListener {
            UserInfo2.getUserInfo()?.user_id?.let { id ->
                val remarks = input.text.toString()

                // A blank remark is rejected with a toast, and the input dialog stays open.
                if (!remarks.isBlank()) {
                    loadingDialog.setTitleText("请稍后...")
                    loadingDialog.show()

                    // On success the remark is written into the shared list locally, without
                    // fetching it again.
                    homeViewModel.requestModifyRemarks(
                        id,
                        userBean.user_id,
                        remarks,
                        {
                            // 成功，进行本地更新
                            HomeViewModel.setRemarks(userBean, remarks)
                            loadingDialog.dismiss()
                        },
                        {
                            // 失败，进行错误提示
                            toast(it)
                            loadingDialog.dismiss()
                        })

                    // The input dialog closes as soon as the request is sent, before any result.
                    // On failure only a toast appears, and the typed text is gone.
                    dialog.dismiss()
                } else {
                    toast("请输入新昵称")
                }

            } ?: kotlin.run {
                // Without a user id nothing is sent, and the dialog stays open.
                toast("获取用户id失败")
            }
        }

        dialog.show()

    }

}
