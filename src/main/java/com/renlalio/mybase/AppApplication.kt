/*
 * Runs process-wide startup: it loads a native library, registers activity callbacks, logs in a
 * visitor, installs a crash logger, and prepares the pay dialog, analytics and push. In processes
 * other than the main one, push setup waits in a background loop until the user agreement has been
 * accepted.
 */
package com.renlalio.mybase

import com.norritra.common.AutoServiceManager
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.utils.UMUtils
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.dialog.EnterAppPayDialogUtil
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        AutoServiceManager.getXinTongIdentification()?.loadLibrary()
        registerActivityLifecycleCallbacks(LifecycleCallbacks.getInstance())
        UserInfo2.visitorLogin()

        // The previous handler is read before the replacement is installed, so the new handler can
        // pass each crash on to it. When no handler was set before, crashes are logged and not
        // forwarded.
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val text = e.stackTraceToString()
                eLog(text, "闪退")
                // There is one file per day in the external cache directory, and the date prefix
                // collects every crash from that day into it.
                val logFile = File(
                    externalCacheDir,
                    SimpleDateFormat("yyyy_MM_dd_", Locale.CHINA).format(System.currentTimeMillis())
                            + "错误日志.txt"
                )
                // The file is opened in append mode, so earlier traces are kept and each new trace
                // ends with a blank line.
                FileOutputStream(logFile, true).use { fos ->
                    (text + "\n\n").toByteArray().let { fos.write(it) }
                }
            } finally {
                // Reached also when logging or the file write throws, so the previous handler
                // always gets the crash.
                oldHandler?.uncaughtException(t, e)
            }

        }

        EnterAppPayDialogUtil.init()
        UMConfigure.setLogEnabled(false)
        PushHelper.preInit(this)
        if (!UMUtils.isMainProgress(this)) {
            GlobalScope.launch {
                iLog("开始进入子进程初始化")
                var isAgreement = false
                var count = 0
                // The flag is checked once a second. With count running from 0 to 180, that is at
                // most 181 checks, about three minutes, after which push init is skipped for this
                // process.
                while (!isAgreement && count <= 180) {
                    if (AgreementDialog.getIsAgreement(this@AppApplication)) {
                        isAgreement = true
                        iLog("已同意")
                        PushHelper.init(this@AppApplication)
                    } else {
                        iLog("未同意")
                        delay(1000)
                        count++
                    }
                }
            }
        }


    }
}
