/*
 * Builds Retrofit clients for the web service. Each call creates a fresh OkHttpClient and
 * Retrofit, and nothing is cached between calls. Both variants pin TLS keys for
 * api.vendor.example, add a logging interceptor and set 60-second read and write timeouts. The
 * no-argument variant also adds an interceptor that reads the TLS handshake, a main-thread
 * callback executor and a Gson from GsonBuilder. The other variant takes its base URL from the
 * caller.
 */
package ir.co.quaberex.dastine.model.webservice

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.gson.GsonBuilder
import ir.co.quaberex.dastine.util.ServerConfig
import java.io.IOException
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {
    private const val TAG = "RetrofitHelper"

    val baseUrl = "https://api.vendor.example/api/"


    val activationUrl = "https://activation.vendor.example"

    val fakePin = "sha256/" + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="
    val leafPin = "sha256/" + "PBJ2Kb45Ub6qvKx0iNhUdn1xPftoDnVYpsI5KUyo35Y="
    val leafPin2026 = "sha256/" + "FErnRhgJalTnk71Cq/cPmAUzU+MPnDry8Y35L5CVrP4="

    fun getInstance(): Retrofit {
        // OkHttp fails the connection to api.vendor.example unless some certificate in its chain
        // has a public-key SHA-256 hash equal to one of the two pins; other hosts are not checked.
        val certificatePinner = CertificatePinner.Builder()
            .add("api.vendor.example", leafPin, leafPin2026)

            .build()
        // It is created with OkHttp's default level NONE, so nothing is logged until a level is
        // set.
        val logging = HttpLoggingInterceptor()

        val okHttpClient: OkHttpClient =
            OkHttpClient.Builder().addInterceptor(object : Interceptor {
                // Computes the SHA-256 pin of each peer certificate's public key
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val response: Response = chain.proceed(chain.request())
                    val handshake = response.handshake

                    // The handshake is null when the request did not go over TLS, so the loop is
                    // skipped.
                    if (handshake != null) {
                        for (element in handshake.peerCertificates) {
                            val cert: X509Certificate = element as X509Certificate
                            val pk: ByteArray = cert.publicKey.encoded
                            val encodedPublicKey = "sha256/" + Base64.encodeToString(
                                MessageDigest.getInstance("SHA-256").digest(pk),
                                Base64.NO_WRAP
                            )
                        }
                    }


                    return response
                }
            })
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)

                .addInterceptor(logging)
                .certificatePinner(certificatePinner)
                .build()


        val gson = GsonBuilder()

            .create()


        // The base URL is passed through ServerConfig.url first; Retrofit rejects a base URL that
        // does not end in a slash.
        return Retrofit.Builder()
            .baseUrl(ServerConfig.url(baseUrl))
            // answers on the main thread, as Retrofit gives them on Android (the JVM host would not)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }

            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    }

    fun getInstance(customBaseUrl: String): Retrofit {
        val logging = HttpLoggingInterceptor()



        val certificatePinner = CertificatePinner.Builder()
            .add("api.vendor.example", leafPin, leafPin2026)
            .build()

        // Only the read and write timeouts are raised; the connect timeout keeps OkHttp's default.
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .certificatePinner(certificatePinner)

            .build()


        // With no callbackExecutor set, callbacks use Retrofit's platform default executor.
        return Retrofit.Builder()
            .baseUrl(ServerConfig.url(customBaseUrl))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }


}
