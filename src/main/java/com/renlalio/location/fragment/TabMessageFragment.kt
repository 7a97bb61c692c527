/*
 * Hosts four message lists in a ViewPager under a row of tabs, where a tab, its red dot and its
 * page share one index. Changing page by swipe or tab tap marks the tab selected and refreshes
 * that page for the current user id. onResume refreshes all four pages and asks for the login
 * dialog while no user id has been observed. Each page's new-message count switches its tab's red
 * dot on or off.
 */
package com.renlalio.location.fragment

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.R
import com.renlalio.location.model.HomeActivityViewModel
import kotlinx.android.synthetic.main.fragment_message_new.*

class TabMessageFragment : Fragment(R.layout.fragment_message_new) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The only writer of userId, which onResume reads to decide on the login dialog.
        UserInfo2.observe(this) {
            userId = it?.user_id
        }

        // Only the visible page is resumed. With four pages, an offscreen limit of 3 keeps every
        // page created from any position.
        messageViewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment = fragments[position]
        }
        messageViewPager.offscreenPageLimit = 3

        initListener()

        // currentPagerIndex already starts at 0, so this just deselects and reselects tab 0 to
        // mark it.
        setCurrentPagerIndex(0)

        // All dots start off until a page reports a count.
        tabRedView.forEach {
            it.isEnabled = false
        }

        fragments.forEachIndexed { index, it ->
            it.observerNewMsg(viewLifecycleOwner) {
                // A null count counts as 0. For example, 3 turns the dot on, while 0 or null turns
                // it off.
                tabRedView[index].isEnabled = (it ?: 0) > 0
                iLog("$index 新消息,${it}条")
            }
        }
    }


    private var userId : Int? = null


    // HomeActivityViewModel is constructed with the hosting activity
    private val homeViewModel: HomeActivityViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                val constructor = modelClass.getConstructor(ComponentActivity::class.java)
                return constructor.newInstance(requireActivity())
            }
        }).get(HomeActivityViewModel::class.java)
    }

    // Order fixes the page index and must match tabViews and tabRedView. Reusing restored pages
    // keeps the observers and refreshes on the instances the pager actually shows.
    private val fragments by lazy {
        arrayOf<MessageFragment>(MessageFragment.newInstance(MessageFragment.MessageType.friends), MessageFragment.newInstance(MessageFragment.MessageType.urgent), MessageFragment.newInstance(MessageFragment.MessageType.didian), MessageFragment.newInstance(MessageFragment.MessageType.sys))
            // After a recreation the pager's pages are restored under the pager adapter's tags: use those
            .mapIndexed { i, new -> childFragmentManager.findFragmentByTag("android:switcher:${R.id.messageViewPager}:$i") as MessageFragment? ?: new }.toTypedArray()
    }

    private val tabViews by lazy {
        arrayOf(friendMessage, helpMessage, placeReminder, sysMsg)
    }

    private val tabRedView by lazy {
        arrayOf(friendRed, helpRed, placeRed, sysMsgRed)
    }

    private var currentPagerIndex = 0
    // Deselects the old tab before storing the new index, so only one tab stays selected.
    private fun setCurrentPagerIndex(value: Int) {
        tabViews[currentPagerIndex]?.isSelected = false
        currentPagerIndex = value
        tabViews[currentPagerIndex]?.isSelected = true
    }

    private fun initListener() {
        messageViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                setCurrentPagerIndex(position)
                // Skipped when no user is logged in. Both callbacks are empty.
                UserInfo2.getUserInfo()?.user_id?.let { userId ->
                    fragments[position].refreshMessage(userId, {}, {})
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        tabViews.forEachIndexed { index, relativeLayout ->
            relativeLayout.setOnClickListener {
                // another page is refreshed by onPageSelected, the current one here
                if (messageViewPager.currentItem == index) UserInfo2.getUserInfo()?.user_id?.let { userId ->
                    fragments[index].refreshMessage(userId, {}, {})
                }
                // When index differs, onPageSelected runs and handles the refresh and selection.
                messageViewPager.setCurrentItem(index)
                // Harmless repeat for a new page. For the current page it only reselects the same
                // tab.
                setCurrentPagerIndex(index)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Stays true, and asks again on every resume, until the observer delivers a non-null id.
        if (userId == null) homeViewModel.showLoginDialog()

        // Reads the id straight from UserInfo2 and refreshes every page, including the ones not
        // resumed.
        UserInfo2.getUserInfo()?.user_id?.let { userId ->
            fragments.forEach {
                it.refreshMessage(userId, {}, {})
            }
        }
    }
}
