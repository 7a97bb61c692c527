/*
 * Shows the membership purchase page and runs a back-press retention flow around it. The view
 * model's plan list goes into a horizontal list; the chosen row and the WeChat or Alipay choice
 * are passed to startPay, which pays through Lakala or the view model and shows a success dialog.
 * finish() is overridden so that, until isAsk is set, leaving opens one retention dialog: a timed
 * discount, a pay tip or a bottom sheet. The discount start time is stored in SPUtil, and both the
 * countdown and VipList prices read it. Coroutines run on the activity's MainScope, which is
 * cancelled in onDestroy.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.forEach_
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.VipItemAdapter
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.LakalaPay
import com.renlalio.location.model.OpenMemberViewModel
import com.zdc.findlocation.wxapi.WXPayEntryActivity
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Delegating CoroutineScope to MainScope makes every launch here run on the main thread, so the
 * countdown and animator loops can update views directly.
 */
class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member_new),
    CoroutineScope by MainScope() {
    private var currentInfo: UserInfo2? = null
    /**
     * The countdown posts true when it starts and false when it expires; the observer redraws the
     * list so prices gain or lose the 5% discount.
     */
    private val discountState = MutableLiveData<Boolean>()


    // Once set, finish() closes the page without showing a retention dialog
    private var isAsk = false

    private val adapter by lazy {
        VipItemAdapter()
    }

    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setCancelable(false)
            setTitleText("请稍后...")
        }
    }

    /**
     * Dismissing the pay tip sets isAsk, so the next finish() closes the page without another
     * dialog.
     */
    private val payTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.leave).apply {
            setOnDismissListener { isAsk = true }
        }
    }

    private val successDialog by lazy {
        Dialog(this).apply {
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setContentView(R.layout.dialog_pay_success)
            findViewById<View>(R.id.ok).setOnClickListener {
                // super.finish() skips the overridden finish() and its retention check.
                super.finish()
            }
        }
    }


    private val discountDialog by lazy {
        createDialog(this, R.layout.dialog_discount).apply {
            // The show listener has already set isAsk, so this finish() goes straight to closing.
            findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
                dismiss()
                finish()
            }
            findViewById<TextView>(R.id.getAndPay).setOnClickListener {
                startPay()
                dismiss()
            }

            // The countdown job is kept here so the dismiss listener can cancel it.
            var job: Job? = null
            setOnShowListener {
                isAsk = true
                // Count down the remaining discount time once per second
                job = launch {
                    val format = NumberFormat.getInstance()
                    format.minimumIntegerDigits = 2
                    val startTime = getDiscountStartTime()
                    // For example, if the stored start is T and now is T+55,000 ms, then 180,000 −
                    // 55,000 = 125,000 ms remain, shown as 02:05. On first display
                    // getDiscountStartTime stores the current time, so the full 180 s runs.
                    var lastTime = startTime + DISCOUNT_TERM_TIME * 1000 - System.currentTimeMillis()
                    // The start time is now stored, so isRunDiscount turns true and the redraw
                    // shows discounted prices.
                    discountState.postValue(true)
                    while (lastTime > 0) {
                        findViewById<TextView>(R.id.discountMinute).text =
                            format.format(lastTime / 1000 / 60)
                        findViewById<TextView>(R.id.discountSecond).text =
                            format.format(lastTime / 1000 % 60)
                        delay(1000)
                        lastTime = startTime + DISCOUNT_TERM_TIME * 1000 - System.currentTimeMillis()
                    }
                    // After expiry the list redraws at full price, a toast reports it, and
                    // dismissing the dialog cancels the finished job.
                    discountState.postValue(false)
                    this@OpenMemberActivity.toast("折扣已到期")
                    dismiss()
                }
            }

            setOnDismissListener {
                job?.cancel()
            }
        }
    }


    private val openMemberViewModel by lazy {
        ViewModelProvider(this)[OpenMemberViewModel::class.java]
    }


    /**
     * The initializer does not run this setter, which is why onCreate selects the initial row by
     * hand. The setter clears both pay rows, then marks the matching one. filterNotNull skips a
     * row that findViewById does not find.
     */
    private var payType: PayType = PayType.ali
        set(value) {
            field = value
            val payTypeViews = listOf(
                findViewById<LinearLayout>(R.id.wechat),
                findViewById<LinearLayout>(R.id.alipay)
            )
            payTypeViews.filterNotNull().forEach { it.isSelected = false }
            when (value) {
                PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
                PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
            }?.let { it.isSelected = true }

        }


    /**
     * Holds one default plan, so startPay has an item to pay for before the server list arrives.
     */
    private val vipList = MutableLiveData(listOf(VipList()))

    class VipList(
        now_price: Float = 78f,
        var original_price: Float = 98f,
        var id: Int = 4,
        var name: String = "VIP",
        var describe: String = "终身",
        var expire: Int = 36500,
        var level: Int = 4,
    ) {
        // Applies the running discount and rounds to two decimals
        var now_price: Float = now_price
            get() {
                // The price is computed on every read, so the same object shows 78 as 74.1 only
                // while the discount runs. US locale with grouping off yields a plain "74.1" that
                // toFloat can parse.
                val current =
                    if (isRunDiscount()) field * 0.95f
                    else field
                val nf = NumberFormat.getNumberInstance(Locale.US)
                nf.isGroupingUsed = false
                nf.maximumFractionDigits = 2
                val format = nf.format(current)
                return format.toFloat()
            }
    }

    enum class PayType(val type: String) {
        ali("ALI"),
        wx("WX")
    }

    // Created on first use once a user is logged in
    private var lakalaPay: LakalaPay<UserInfo2>? = null
        get() {
            if (field != null) return field
            val currentInfo = UserInfo2.getUserInfo()
            field = if (currentInfo == null) null else LakalaPay(this, currentInfo).apply {
                setPaySuccessCall {
                    // isAsk is set before the success dialog, so leaving afterwards skips the
                    // retention dialogs.
                    isAsk = true
                    successDialog.show()
                }
            }
            return field
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()

        currentInfo = UserInfo2.getUserInfo()

        Glide.with(this).load(R.mipmap.ic_vip_evaluate).into(findViewById(R.id.laveMessage))

        // A logged-out user is sent to the login page; this page stays open underneath.
        UserInfo2.observe(this) {
            if (it == null) {
                startActivity(Intent(this, PhoneLoginActivity::class.java))
            } else {
                currentInfo = it
            }
        }


        // This is needed because the initial payType value bypasses the setter that marks the row.
        when (payType) {
            PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }?.let { it.isSelected = true }

        initListener()


        // On each index change, selection is cleared on every child and the chosen row is marked.
        // A null index counts as 0, and indexes 0 to 3 each log their own click event.
        adapter.currentIndex.observe(this) {
            findViewById<RecyclerView>(R.id.vipListView).forEach_ {
                isSelected = false
            }

            // Only a row that is currently laid out can be marked selected.
            findViewById<RecyclerView>(R.id.vipListView).findViewHolderForAdapterPosition(it ?: 0)?.itemView?.isSelected = true

            when (it) {
                0 -> {
                    clickStatistics("30004_click_permanent")
                }
                1 -> {
                    clickStatistics("30001_click_12months")
                }
                2 -> {
                    clickStatistics("30002_click_6months")
                }
                3 -> {
                    clickStatistics("30003_click_1months")
                }
            }
        }

        // The loading dialog cannot be cancelled and is dismissed on both success and failure. On
        // success the new list flows to the adapter through the vipList observer.
        loadingDialog.show()
        openMemberViewModel.getList({
            loadingDialog.dismiss()
            vipList.value = it
        }, {
            loadingDialog.dismiss()
            eLog(it)
        })

        findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE

        findViewById<RecyclerView>(R.id.vipListView).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.vipListView).adapter = adapter
        // With no item animator, the full redraws from discountState replace rows without change
        // animations.
        findViewById<RecyclerView>(R.id.vipListView).itemAnimator = null




        vipList.observe(this) {
            adapter.setData(it)
        }

        findViewById<ViewAnimator>(R.id.viewAnimator).setOutAnimation(this, R.anim.slide_out_up)
        findViewById<ViewAnimator>(R.id.viewAnimator).setInAnimation(this, R.anim.slide_in_down)

        // Advances the ViewAnimator every 1.5 s until the scope is cancelled in onDestroy.
        launch {
            delay(1500)
            while (true) {
                findViewById<ViewAnimator>(R.id.viewAnimator).showNext()
                delay(1500)
            }
        }

        // The pay button animation repeats forever, reversing direction each cycle.
        AnimationUtils.loadAnimation(this, R.anim.pay_btn).also {
            it.repeatCount = Animation.INFINITE
            it.repeatMode = Animation.REVERSE
            findViewById<TextView>(R.id.toPay).startAnimation(it)
        }

        discountState.observe(this) {
            adapter.notifyDataSetChanged()
        }



        OpenMemberViewModel.getWePaySwitch()

        // When the server marks WeChat as unavailable, the row is hidden and the payType setter
        // moves the selection to Alipay.
        OpenMemberViewModel.weChatPayType.observe(this) {
            if (it == OpenMemberViewModel.WeChatType.not) {
                findViewById<LinearLayout>(R.id.wechat).visibility = View.GONE
                payType = PayType.ali
            } else {
                findViewById<LinearLayout>(R.id.wechat).visibility = View.VISIBLE
            }
        }
    }


    private fun initListener() {
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }

        // The trial button is shown only while the free-trial switch is on.
        findViewById<TextView>(R.id.tryUse).visibility =
            if (PagerEnum.getFreetrialSwitch().state) View.VISIBLE else View.GONE


        findViewById<TextView>(R.id.tryUse).setOnClickListener {
            PagerEnum.tryTrial { _, _ ->
                startActivity<HomeActivity>(Bundle().apply {
                    putInt(Constants.FROM_TYPE, Constants.TRY_FROM_TYPE)
                })
                // This calls the overridden finish(), so the retention check still applies unless
                // isAsk is already set.
                finish()
            }
        }


        findViewById<ImageView>(R.id.closeTip).setOnClickListener {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.wechat).setOnClickListener {
            payType = PayType.wx
            clickStatistics("30005_wechatpay_click")
        }

        findViewById<LinearLayout>(R.id.alipay).setOnClickListener {
            payType = PayType.ali
            clickStatistics("30006_alipay_click")
        }

        findViewById<TextView>(R.id.toPay).setOnClickListener {
            startPay()
        }

        // The result is shared through WXPayEntryActivity. Resetting it to false after handling
        // stops a later observer from showing success again for the same payment.
        WXPayEntryActivity.wechatPayResult.observe(this) {
            if (it == true) {
                isAsk = true
                successDialog.show()
                WXPayEntryActivity.wechatPayResult.value = false
            }
        }

    }


    private fun startPay() {
        // A null index falls back to the first plan.
        var index = adapter.currentIndex.value ?: 0

        val mItem = vipList.value?.get(index)
        if (mItem == null) {
            toast("服务异常")
            return
        }


        // WeChat payments go through Lakala when the server selects it
        if (payType == PayType.wx && OpenMemberViewModel.weChatPayType.value == OpenMemberViewModel.WeChatType.lakala) {
            lakalaPay?.startWxPay(
                openMemberViewModel.getPayBean(
                    context = this,
                    t = mItem,
                    payType = payType
                )
            ) {}
        } else {
            openMemberViewModel.startPay(this, mItem, payType, {
                successDialog.show()
                isAsk = true
            }, {
                toast(it)
            })
        }
    }


    /**
     * When isAsk is false, the order is: a running or unstarted discount shows the countdown
     * dialog; otherwise an enabled alert switch shows the pay tip; otherwise a bottom sheet opens.
     * In every case the page stays open. Only the sheet's exit button closes the page, and
     * dismissing any of these dialogs sets isAsk.
     */
    override fun finish() {
        if (!isAsk) {
            clickStatistics("30010_callback")
            if (OpenMemberActivity.isHaveDiscount()) {
                discountDialog.show()
            }else {
                if (PagerEnum.getAlertSwitch().state) {
                    payTipDialog.show()
                    return
                }

                val dialog = Dialog(this)
                dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                dialog.window?.decorView?.setPadding(0, 0, 0, 0)
                dialog.window?.setGravity(Gravity.BOTTOM)
                dialog.window?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                dialog.setContentView(R.layout.dialog_open_member_new)
                dialog.findViewById<View>(R.id.cancel_action).setOnClickListener {
                    clickStatistics("30011_callback_exit")
                    dialog.dismiss()
                    super.finish()
                }
                dialog.findViewById<View>(R.id.confirm).setOnClickListener {
                    clickStatistics("30012_callback_opening")
                    dialog.dismiss()
                }
                // Once the sheet is dismissed by any route, the next back press closes the page
                // directly.
                dialog.setOnDismissListener { isAsk = true }
                dialog.show()
            }
        } else {
            super.finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the MainScope stops the animator loop and any running countdown.
        cancel()
    }


    companion object {

        // True until the discount period has started and run out
        private fun isHaveDiscount(): Boolean {
            val time = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0)
            // A zero start time means the discount has never been shown, so it is still on offer.
            if (time == 0L) return true
            // With start S, the discount is available until S + 180,000 ms.
            return time + DISCOUNT_TERM_TIME * 1000 > System.currentTimeMillis()
        }

        // True only while a started discount period is still running
        private fun isRunDiscount(): Boolean {
            val time = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0)
            if (time == 0L) return false
            return time + DISCOUNT_TERM_TIME * 1000 > System.currentTimeMillis()
        }

        /**
         * Multiplied by 1000 wherever it is compared with millisecond timestamps.
         */
        private const val DISCOUNT_TERM_TIME = 3 * 60 // seconds

        /**
         * The SharedPreferences key for the discount start timestamp. Because it persists, the
         * 3-minute window is not reset when the page is reopened.
         */
        private const val DISCOUNT_START_TIME_KEY = "discount_s_t_k"

        // Returns the stored discount start time, storing the current time on first call
        fun getDiscountStartTime(): Long {
            var time = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0)
            if (time == 0L) {
                time = System.currentTimeMillis()
                // Later calls find this non-zero value, so the discount window starts only once.
                SPUtil.getInstance().putLong(DISCOUNT_START_TIME_KEY, System.currentTimeMillis())
            }
            return time
        }
    }
}
