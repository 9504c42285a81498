/*
 * Application subclass that exposes its application context through a static property once the
 * process starts. It also holds a private helper that computes a Base64 digest of the package's
 * signing certificate. The context stays null until onCreate has run.
 */
package com.zalrezo.t_sox

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class App: Application() {

    companion object {
        /**
         * Set only by onCreate; it can be read from anywhere, but code running before the
         * application is created sees null.
         */
        var appContext: Context? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    override fun onTerminate() {

        super.onTerminate()
    }

    /**
     * Returns the Base64 digest of the first signing certificate, or an empty string if the lookup
     * or digest fails. Base64.DEFAULT ends the result with a newline.
     */
    private fun getKeyHash(hashAlgorithm: String): String {
        try {
            val info: PackageInfo = packageManager.getPackageInfo("com.zalrezo.t_sox", PackageManager.GET_SIGNATURES)
            // Returns inside the first iteration, so only the first signature is digested; any
            // failure, including a missing signature array, ends in the empty string.
            for (signature in info.signatures) {
                val md: MessageDigest = MessageDigest.getInstance(hashAlgorithm)
                md.update(signature.toByteArray())
                val keyHash: ByteArray = Base64.encode(md.digest(), Base64.DEFAULT)
                return String(keyHash)
            }
        } catch (e1: NoSuchAlgorithmException) {
            Log.e("no such an algorithm", e1.toString())
        } catch (e: Exception) {
            Log.e("exception", e.toString())
        }
        return ""
    }

}
