/*
 * Converts hex text to bytes, and builds a TLS SSLContext from a Base64 PKCS#8 RSA private key and
 * a Base64 X.509 certificate, using one in-memory keystore as both the key source and the trust
 * source.
 */
package com.koushikdutta.vysor

import android.util.Base64

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateKey
import java.security.spec.PKCS8EncodedKeySpec

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Needs an even-length string, because an odd length reads past the end and throws; for example
 * "a3" gives (10 shl 4) + 3 = 163, which is stored as the byte -93.
 */
fun hexStringToByteArray(s: String): ByteArray {
    val len = s.length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        data[i / 2] = ((Character.digit(s[i], 16) shl 4)
                + Character.digit(s[i+1], 16)).toByte()
        i += 2
    }
    return data
}

val RtpAck = ByteBuffer.wrap(hexStringToByteArray("8fce000400000002000000014341535400000064"))

fun SSLContext.init(pk: RSAPrivateKey, certificate: X509Certificate): SSLContext {
    val ks: KeyStore = KeyStore.getInstance(KeyStore.getDefaultType())
    // Loading with null creates an empty keystore, and entries cannot be set until the keystore is
    // loaded.
    ks.load(null)
    ks.setKeyEntry("key", pk, "".toCharArray(), arrayOf(certificate))
    ks.setCertificateEntry("cert", certificate)
    val kmf: KeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(ks, "".toCharArray())
    val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(ks)
    // Resolves to the member init, not this extension; null selects the default random source.
    init(kmf.getKeyManagers(), tmf.getTrustManagers(), null)
    return this
}

fun setupSSLContext(keyDer: String, certDer: String): SSLContext {
    val spec = PKCS8EncodedKeySpec(Base64.decode(keyDer, Base64.DEFAULT))
    val x509Certificate = CertificateFactory.getInstance("X.509").generateCertificate(
        ByteArrayInputStream(Base64.decode(certDer, Base64.DEFAULT))
    )
    val pk = KeyFactory.getInstance("RSA").generatePrivate(spec) as RSAPrivateKey
    return SSLContext.getInstance("TLS").init(pk, x509Certificate as X509Certificate)
}
