/*
 * Uploads a file through BDOS.bosClient on the invoking thread, then reports back on the main
 * handler. A failure resumes the coroutine with the exception, and a success posts
 * UploadSuccessTask.
 */
package com.norritra.common

import com.renlalio.baselibrary.BaseConstant

import java.io.File

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

//实际去执行上传文件动作
internal class UploadFileTask(
    private val name: String?,
    private val file: File,
    private val dir: String,
    private val continuation: Continuation<String>
) : () -> Unit {
    override fun invoke() {
        // Only the text after the last dot is kept, so "a.tar.gz" gives "<millis>.gz". A name with
        // no dot is kept whole as the suffix.
        val fileName = "${System.currentTimeMillis()}.${(name ?: file.name).substringAfterLast(".")}"
        try {
            BDOS.bosClient.putObject(dir, fileName, file.inputStream())
        } catch (e: Exception) {
            // A failed upload resumes the awaiting coroutine with the error, also on the main thread.
            BaseConstant.mainHandler.post { continuation.resumeWithException(e) }
            return
        }
        val method = UploadSuccessTask(continuation, dir, fileName)
        BaseConstant.mainHandler.post(method)
    }
}
