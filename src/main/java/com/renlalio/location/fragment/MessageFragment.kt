package com.renlalio.location.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.adapter.MessageAdapter
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MessageViewModel
import com.renlalio.location.view.MyFrameLayout

class MessageFragment : Fragment(R.layout.fragment_message) {
    private val newMessage by lazy { MutableLiveData<Int>() }
    private val loadingDialog by lazy {
        LoadingDialog(requireContext()).apply {
            this.setTitleText("请稍后...")
        }
    }
    private val messageViewModel by lazy {
        if (isAdded) {
            ViewModelProvider(requireActivity()).get(MessageViewModel::class.java)
        } else {
            null
        }
    }

    private val messageType: MessageType by lazy {
        val messageType = arguments?.getString(MESSAGE_TYPE_KEY, MessageType.friends.name)?:MessageType.friends.name
        lastUpdateTime = getOldMsgTime(MessageType.valueOf(messageType))
        MessageType.valueOf(messageType)
    }

    enum class MessageType(val label: String, val id: Int) {
        all("全部", -1), friends("好友申请", 1), urgent("紧急消息", 2), didian(
            "地点提醒",
            4
        ),
        sys("系统消息", 3),
    }

    fun observerNewMsg(
        owner: LifecycleOwner,
        observer: Observer<Int>
    ) {
        newMessage.observe(owner, observer)
    }
    fun getNewMsgCount(): Int {
        return newMessage.value ?: 0
    }
    companion object {
        private const val MESSAGE_TYPE_KEY = "message_type_k"

        fun newInstance(msgType: MessageType): MessageFragment {
            return MessageFragment().apply {
                this.arguments = Bundle().apply {
                    this.putString(MESSAGE_TYPE_KEY, msgType.name)
                }
            }
        }

        private const val MESSAGE_TIME_KEY = "msg_time_key_"
        fun putMsgTime(time: Long, type: MessageType) {
            SPUtil.getInstance()
                .putLong(MESSAGE_TIME_KEY + type.name, time)
        }

        fun getOldMsgTime(type: MessageType): Long {
            return SPUtil.getInstance()
                .getLong(MESSAGE_TIME_KEY + type.name, 0L)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        UserInfo2.observe(this) {
            userId = it?.user_id
        }
        requireView().findViewById<RecyclerView>(R.id.messageRecycler).apply {
            this.setNestedScrollingEnabled(true)
            this.layoutManager = LinearLayoutManager(requireContext())
            this.adapter = messageAdapter

        }
        messageListLiveData.observe(viewLifecycleOwner) {
            messageAdapter.setData(it)
            // Switch between the list and the empty tip whenever the shown view no longer fits the data
            if (it.isNotEmpty() xor (requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).currentView == requireView().findViewById<NestedScrollView>(
                    R.id.contentView
                ))
            ) {
                requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).showNext()
            }
            it?.firstOrNull()?.let {
                maxTime = it.lastUpdateTime
            }
        }
        initListener()
        requireView().findViewById<TextView>(R.id.notDataTip).text = "还没有收到消息"

        requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.observe(viewLifecycleOwner) { value ->
            if (value == true) {
                putMsgTime(lastUpdateTime, messageType)

                newMessage.value?.let {
                    if (it > 0)
                        newMessage.value = 0
                }
            }
        }
    }

    private var isFirst = true

    override fun onResume() {
        super.onResume()
        if ((!isFirst || (messageType != MessageType.friends)))
            if (requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value != true)
                requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value =
                    true
        isFirst = false
        MessageViewModel.updateOldCount(maxTime)
    }

    override fun onPause() {
        super.onPause()
        if (requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value != false)
            requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value = false
    }

    private var userId: Int? = null
    private val messageAdapter: MessageAdapter = MessageAdapter(emptyList())
    private var maxTime: Long = 0
    private fun initListener() {
        messageAdapter.agreeAction = { bean ->
            loadingDialog.show()
            messageViewModel?.requestAgree(userId ?: 0, bean.id, bean.sendout_user_id,
                {
                    loadingDialog.dismiss()
                    messageListLiveData.value = messageListLiveData.value?.filter { item -> item.id != bean.id }
                }, { msg ->
                    loadingDialog.dismiss()
                    toast(msg)
                })
        }
        messageAdapter.rejectAction = { bean ->
            loadingDialog.show()
            messageViewModel?.requestReject(
                userId ?: 0,
                bean.id,
                {
                    loadingDialog.dismiss()
                    messageListLiveData.value = messageListLiveData.value?.filter { item -> item.id != bean.id }
                },
                { msg ->
                    loadingDialog.dismiss()
                    toast(msg)
                }
            )
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).setOnRefreshListener {
            refreshUiMessage()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh)
            .setOnLoadMoreListener {
                val userId = UserInfo2.getUserInfo()?.user_id
                if (userId == null) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh)
                        .finishLoadMore(false)
                    if (requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).currentView == requireView().findViewById<NestedScrollView>(
                            R.id.contentView
                        )
                    ) {
                        requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher)
                            .showNext()
                    }
                    return@setOnLoadMoreListener
                }
                pager+=1
                messageViewModel?.requestMessage(
                    messageType,
                    userId,
                    pager,
                    { list ->
                        requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).finishLoadMore(true)
                        messageListLiveData.value = (messageListLiveData.value ?: emptyList()) + list
                    },
                    { msg ->
                        // The page was not loaded, so the next load more asks for it again.
                        pager -= 1
                        requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).finishLoadMore(false)
                        toast(msg)
                    }
                )
            }
        requireView().findViewById<LinearLayout>(R.id.addFriendBtn).setOnClickListener {
            clickStatistics("20001_addfriends")
            startActivity(
                Intent(requireContext(), AddFriendsActivity::class.java)
            )
        }
    }

    private var lastUpdateTime:Long = 0
    private fun refreshUiMessage() {
        val userId = UserInfo2.getUserInfo()?.user_id
        if (userId == null) {
            requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).finishRefresh(false)
            if (requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).currentView == requireView().findViewById<NestedScrollView>(
                    R.id.contentView
                )
            ) {
                requireView().findViewById<ViewSwitcher>(R.id.messageViewSwitcher).showNext()
            }
            return
        }
        pager = 1
        refreshMessage(userId, {
            requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).finishRefresh(true)
        }, {
            requireView().findViewById<SmartRefreshLayout>(R.id.messageRefresh).finishRefresh(false)
            toast(it)
        })

    }
    internal val messageListLiveData = MutableLiveData<List<MessageBean>>()


    internal val homeViewModel by lazy {
        ViewModelProvider(requireActivity())
            .get(HomeViewModel::class.java)
    }
    fun refreshMessage(
        userId: Int,
        successAction: (List<MessageBean>) -> Unit,
        failAction: (String) -> Unit
    ) {
        iLog("${messageType.label},请求")
        pager=1
        messageViewModel?.requestMessage(messageType, userId, pager, {
            messageListLiveData.value = it
            successAction(it)
            val maxTime =it.map { it.lastUpdateTime }.maxOrNull()
            val old =  getOldMsgTime(messageType)
            if(maxTime!=null){
                if(requireView().findViewById<MyFrameLayout>(R.id.myFrameLayout).touchValue.value==true){
                    putMsgTime(maxTime,messageType)
                    lastUpdateTime = maxTime
                }else{
                    // Messages newer than the last seen time count as new
                    newMessage.value = it.count{
                        it.lastUpdateTime>old
                    }
                    lastUpdateTime  =maxTime
                }
            }else{
                newMessage.value = 0
            }
        }, {
            newMessage.value = 0
            messageListLiveData.value = emptyList()
            failAction(it)
        })
    }
    internal var pager =1
}
