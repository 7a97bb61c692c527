package com.norritra.common

import com.baidubce.auth.DefaultBceCredentials
import com.baidubce.services.bos.BosClient
import com.baidubce.services.bos.BosClientConfiguration
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.metaDataOf

/**
 * Baidu object storage. Keys and endpoint come from the manifest meta-data BOS_ACCESS_KEY,
 * BOS_SECRET_KEY and BOS_ENDPOINT; none are shipped, so without them the first upload fails.
 */
object BDOS {
    val bosClient: BosClient by lazy {
        val context = BaseConstant.context
        BosClient(BosClientConfiguration().apply {
            credentials = DefaultBceCredentials(metaDataOf(context, "BOS_ACCESS_KEY"), metaDataOf(context, "BOS_SECRET_KEY"))
            endpoint = metaDataOf(context, "BOS_ENDPOINT")
        })
    }
}
