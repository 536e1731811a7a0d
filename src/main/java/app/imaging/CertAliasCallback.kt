/*
 * Completes a WebView client-certificate request from the result of a KeyChain alias chooser. When
 * an alias is chosen, the private key and chain are read on an IO coroutine and handed to the
 * request. When none is chosen but a PKCS#12 stream was supplied, it registers itself as an
 * activity lifecycle listener and launches the system install intent. After a successful install
 * it reopens the chooser with itself as the callback, so alias() runs again. Each failure path
 * ends by calling ignore() on the request.
 */
package app.imaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import android.security.KeyChainException
import android.util.Log
import android.webkit.ClientCertRequest
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.android.ActivityLifeCycleListeners
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.KonyActivityLifeCycleListener
import java.io.IOException
import java.io.InputStream
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CertAliasCallback(
    private val context: Context,
    private val certRequest: ClientCertRequest?,
    private val certStream: InputStream?,
    private val certName: String?
) : KonyActivityLifeCycleListener(), KeyChainAliasCallback {
    /**
     * Also read by the companion's proceedWithAlias through the instance, so its log lines carry
     * the same tag.
     */
    private val TAG = "AliasCallback"
    /**
     * onActivityResult acts only on results that carry this code.
     */
    private val certInstallRequestCode = 898989
    override fun alias(alias: String?) {
        // A null alias means nothing was chosen; with no bundled stream there is nothing to fall
        // back to, so the request is dropped.
        if (alias == null) {
            if (certStream == null) {
                KonyApplication.getKonyLoggerInstance()
                    .log(2, TAG, "Alias is null ignoring the request")
                certRequest?.ignore()
                return
            } else {
                KonyApplication.getKonyLoggerInstance().log(
                    0,
                    TAG,
                    "Alias is null, trying to install the default cert"
                )
                val inputStream = certStream
                val certName = certName
                try {
                    // Registered before the install activity starts, so that its result reaches
                    // onActivityResult; the null-stream and IOException branches remove it again.
                    ActivityLifeCycleListeners.addActivityLifeCycleListener(this)
                    if (inputStream != null) {
                        // Reads the stream to its end, whatever available() reports.
                        val bs = inputStream.readBytes()
                        val intent = KeyChain.createInstallIntent()
                        // The whole stream goes under the "PKCS12" extra, and a display name is
                        // added only when certName is non-null and non-empty.
                        intent.putExtra(
                            "PKCS12",
                            bs
                        )
                        if (certName != null && certName.isNotEmpty()) {
                            intent.putExtra(
                                "name",
                                certName
                            )
                        }
                        val activityContext: Activity? = KonyMain.getActivityContext()
                        activityContext?.startActivityForResult(intent, certInstallRequestCode)
                    } else {
                        KonyApplication.getKonyLoggerInstance().log(
                            2,
                            TAG,
                            "Certificate not found in the resources"
                        )
                        certRequest?.ignore()
                        ActivityLifeCycleListeners.removeActivityLifeCycleListener(this)
                    }
                } catch (e: IOException) {
                    ActivityLifeCycleListeners.removeActivityLifeCycleListener(this)
                    certRequest?.ignore()
                    KonyApplication.getKonyLoggerInstance().log(
                        2,
                        TAG,
                        "Could not install the certificate"
                    )
                } finally {
                    // Runs on every path, so the stream is closed after a successful read as well
                    // as after an IOException.
                    CommonUtil.closeQuietly(inputStream)
                }
            }

        } else {
            // A non-null alias goes to the IO dispatcher, because the KeyChain key and chain
            // lookups block and must not run on the main thread.
            CoroutineScope(Dispatchers.IO).launch { proceedWithAlias(this@CertAliasCallback, alias) }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Unregisters before checking the request code, so any result ends this object's
        // listening.
        ActivityLifeCycleListeners.removeActivityLifeCycleListener(this)
        if (requestCode == certInstallRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                KonyApplication.getKonyLoggerInstance().log(
                    0,
                    TAG,
                    "Certificate installed successfully"
                )
                // Reopens the chooser with the request's principals, host and port, passing this
                // object again, so the newly installed certificate can be picked and flows back
                // through alias().
                CoroutineScope(Dispatchers.IO).launch {
                    KeyChain.choosePrivateKeyAlias(
                        Objects.requireNonNull(KonyMain.getActivityContext()),
                        this@CertAliasCallback,
                        null,
                        certRequest!!.principals,
                        certRequest.host,
                        certRequest.port,
                        null
                    )
                }
            } else {
                KonyApplication.getKonyLoggerInstance().log(
                    2,
                    TAG,
                    "Certificate installation failed"
                )
                certRequest?.ignore()
            }
        }
    }

    companion object {
        @JvmStatic
        fun proceedWithAlias(
            certAliasCallback: CertAliasCallback,
            alias: String?
        ) {
            // Both stay null if alias is null. An exception from either lookup ignores the request
            // and returns before proceed is reached.
            var privateKey: PrivateKey? = null
            var certList: Array<X509Certificate>? = null
            try {
                if (alias != null) {
                    privateKey = KeyChain.getPrivateKey(certAliasCallback.context, alias)
                }
                if (alias != null) {
                    certList = KeyChain.getCertificateChain(certAliasCallback.context, alias)
                }
            } catch (e: InterruptedException) {
                certAliasCallback.certRequest?.ignore()
                KonyApplication.getKonyLoggerInstance().log(
                    2,
                    certAliasCallback.TAG,
                    Log.getStackTraceString(e)
                )
                return
            } catch (e: KeyChainException) {
                certAliasCallback.certRequest?.ignore()
                KonyApplication.getKonyLoggerInstance().log(
                    2,
                    certAliasCallback.TAG,
                    Log.getStackTraceString(e)
                )
                return
            }
            // Only a missing private key stops here. A null certList is still passed to proceed.
            if (privateKey == null) {
                certAliasCallback.certRequest?.ignore()
                KonyApplication.getKonyLoggerInstance().log(
                    2,
                    certAliasCallback.TAG,
                    "Private key or certificate chain is null or empty"
                )
                return
            }
            certAliasCallback.certRequest?.proceed(privateKey, certList)
        }
    }
}
