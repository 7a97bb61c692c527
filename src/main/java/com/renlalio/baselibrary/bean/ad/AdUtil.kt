/*
 * Sends two requests through the shared Volley queue, building their URLs with
 * LocationNetworkUtil.resolve. askIp reports the app and device, only for the _huawei channel and
 * only for a limited period after a version is first run. askADConfig downloads the per-page ad
 * settings and stores them for PagerEnum to read later. Neither function acts on a failed request
 * beyond logging it in askIp.
 */
package com.renlalio.baselibrary.bean.ad

import android.os.Build
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import java.io.File

object AdUtil {
    fun askIp() {
        if(BaseConstant.channel!="_huawei")return iLog("非华为渠道不获取ip")
        val versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) BaseConstant.context.packageManager.getPackageInfo(
                BaseConstant.context.packageName,
                0
            ).longVersionCode.toString()
            else BaseConstant.context.packageManager.getPackageInfo(
                BaseConstant.context.packageName,
                0
            ).versionCode.toString()
        // A marker named after the current version code records when this version was first seen,
        // through its lastModified time. A new version clears the old markers and starts a new
        // one.
        val cacheFile = File(BaseConstant.context.cacheDir, "version_code")
        val file = File(cacheFile, versionCode)
        if (cacheFile.exists().not()) {
            file.mkdirs()
        }
        if (file.exists().not()) {
            cacheFile.listFiles()?.apply {
                forEach {
                    it.delete()
                }
            }
            file.createNewFile()
        }
        // 当前版本的标记文件创建超过 deadline 分钟后不再上报
        val deadline: Long = 3 * 24 * 60
        // The deadline is 4320 minutes, i.e. 259,200,000 ms. A marker made one day ago is not
        // expired, and about 172,800,000 ms remain.
        val expired =
            System.currentTimeMillis() - deadline * 60 * 1000 > file.lastModified()
        if (expired) {
            iLog("已过期,时间超过${deadline}分钟", "请求ip")
            return
        } else {
            iLog("未过期,还剩${file.lastModified()-System.currentTimeMillis()+deadline * 60 * 1000}毫秒")
            val versionName = BaseConstant.getVersionName()
            // Spaces become underscores in the query, so "Brand Model X" is sent as Brand_Model_X.
            val model = Build.BRAND + " " + Build.MODEL
            val url =
                LocationNetworkUtil.resolve("http://203.0.113.10:8080/ytkapplicaton/ipInsert?name=${BaseConstant.context.packageName}&version=$versionName&channel=${BaseConstant.channel}&model=${
                    model.replace(" ", "_")
                }")
            iLog(url, "请求ip,url")
            val request = StringRequest(url,
                { iLog(it, "请求ip") },
                { iLog(it.stackTraceToString(), "请求ip") })
            BaseConstant.volley.add(request)
        }
    }

    fun askADConfig(
        version: String = BaseConstant.context.packageManager.getPackageInfo(
            BaseConstant.context.packageName,
            0
        ).versionName,
        channel: String = BaseConstant.channel,
        name: String = BaseConstant.context.packageName
    ) {
        val url =
            LocationNetworkUtil.resolve("http://203.0.113.10:8080/ytkapplicaton/twxLocation?name=$name&version=$version&channel=$channel")
        eLog(url, "广告url")
        val request = JsonObjectRequest(
            Request.Method.GET,
            url,
            null,
            { jsonObject ->
                try {
                    val dataJson = jsonObject.getJSONObject("data")
                    iLog(dataJson.toString(), "广告配置")
                    // Each page's entry is stored on its own, so a key missing from data skips
                    // only that page.
                    for (pe in PagerEnum.values()) {
                        try {
                            pe.putAdConfig(dataJson.getString(pe.key))
                        } catch (e: Exception) {
                        }
                    }
                    // Runs after the page loop, so the page settings are already saved even if
                    // Advertisement is absent and this call throws.
                    AdKeyEnum.initKey(dataJson.getJSONObject("Advertisement"))
                } catch (e: Exception) {
                }
            },
            {

            }
        )
        BaseConstant.volley.add(request)
    }


}
