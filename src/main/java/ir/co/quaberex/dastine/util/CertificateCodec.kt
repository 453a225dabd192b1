package ir.co.quaberex.dastine.util

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import vkeyone.CsrContainer
import vkeyone.TokenManager
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

/** Issued certificates and keys as the servers send them (Base64 DER). */
class CertificateCodec {
    companion object {

        fun decodeBase64(text: String): ByteArray = Base64.getMimeDecoder().decode(text)

        fun decodeCertificate(text: String): X509Certificate =
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(decodeBase64(text))) as X509Certificate

        /**
         * True when the issued certificate carries the public key of the CSR and that key is the one
         * in the token's key container behind the CSR. Any decoding failure, or a missing token,
         * gives false.
         */
        fun verifyCertificate(certificate: String, csr: CsrContainer?, tokenManager: TokenManager?): Boolean =
            try {
                val issued = decodeCertificate(certificate).publicKey.encoded
                val requested = JcaPKCS10CertificationRequest(decodeBase64(csr!!.csr)).publicKey.encoded
                val onToken = tokenManager!!.getPublicKey(csr.keyId)?.encoded
                onToken != null && issued.contentEquals(requested) && issued.contentEquals(onToken)
            } catch (e: Exception) {
                false
            }

        /** An RSA public key from Base64 SubjectPublicKeyInfo DER. */
        fun decodeKey(text: String): PublicKey =
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodeBase64(text)))

        /** RSA (PKCS#1 v1.5) encryption of a short value. */
        fun encrypt(data: ByteArray, key: PublicKey): ByteArray {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return cipher.doFinal(data)
        }
    }
}
