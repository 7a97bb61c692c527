/*
 * Keeps one shared instance that records activities as the framework reports them, once it is
 * registered as the Application's lifecycle callbacks. Creation appends to the list and
 * destruction removes from it. Resume and pause track which activity is in the foreground.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Keeps the app's live activities, oldest first, and the one currently resumed. */
class LifecycleCallbacks private constructor() : Application.ActivityLifecycleCallbacks {
    /**
     * This list is public and mutable. Its order follows the onActivityCreated calls, so element 0
     * is the oldest activity still alive.
     */
    val activities = mutableListOf<Activity>()
    var resumedActivity: Activity? = null
        private set

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // The field is cleared only when the paused activity is the recorded one. A pause that
        // arrives after another activity has resumed leaves the newer one in place.
        if (resumedActivity === activity) resumedActivity = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    companion object {
        private val instance = LifecycleCallbacks()
        @JvmStatic
        fun getInstance() = instance
    }
}
