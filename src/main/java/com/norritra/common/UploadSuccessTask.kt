/*
 * Runs on the main handler after an upload succeeds, building the file URL from dir and fileName
 * and resuming the coroutine with it.
 */
package com.norritra.common

import com.renlalio.baselibrary.utils.iLog

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

//上传文件成功后的回调
internal class UploadSuccessTask(
    private val continuation: Continuation<String>,
    private val dir: String,
    private val fileName: String
) : Runnable {
    override fun run() {
        val absUrl = "https://files.example/$dir/$fileName"
        BDOS.iLog("上传成功,地址:$absUrl")
        continuation.resume(absUrl)
    }
}
