package com.renlalio.baselibrary.bean.ad

import com.renlalio.baselibrary.utils.SPUtil
import org.json.JSONObject

/** Ad unit keys of the config's "Advertisement" object, kept in SPUtil under "ad_key_<key>". */
enum class AdKeyEnum(val key: String) {
    app_id("app_id"),
    spread_screen_id("spread_screen_id"),
    native_screen_id("native_screen_id");

    companion object {
        fun initKey(json: JSONObject) {
            for (item in values()) {
                if (json.has(item.key)) SPUtil.getInstance().putString("ad_key_" + item.key, json.optString(item.key))
            }
        }
    }
}
