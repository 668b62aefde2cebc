/*
 * Password-based encryption of backup files: a header with a random salt and nonce, then AES-GCM
 * with a key derived by PBKDF2 from the password. decrypt checks the whole file before it hands out
 * any byte, so a wrong password or a changed file fails as a whole. readBounded reads a stream up to
 * a limit and fails past it.
 */
package de.jalvonix.cuddmi

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object BackupCrypto {
    private val MAGIC = "CUDDMI-BACKUP-1\n".toByteArray()
    private const val ITERATIONS = 120_000

    fun encrypt(output: OutputStream, password: CharArray): OutputStream {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        output.write(MAGIC); output.write(salt); output.write(nonce)
        return CipherOutputStream(output, cipher(Cipher.ENCRYPT_MODE, password, salt, nonce))
    }

    fun decrypt(input: InputStream, password: CharArray): ByteArray {
        val header = readBounded(input, MAGIC.size + 28, exact = true)
        require(header.copyOf(MAGIC.size).contentEquals(MAGIC)) { "Diese Datei ist keine Cuddmi-Sicherung." }
        val salt = header.copyOfRange(MAGIC.size, MAGIC.size + 16)
        val nonce = header.copyOfRange(MAGIC.size + 16, header.size)
        val sealed = readBounded(input, 65 * 1024 * 1024)
        return try {
            cipher(Cipher.DECRYPT_MODE, password, salt, nonce).doFinal(sealed)
        } catch (_: GeneralSecurityException) {
            throw IllegalArgumentException("Das Passwort ist falsch oder die Sicherung ist beschädigt.")
        } finally {
            sealed.fill(0)
        }
    }

    fun readBounded(input: InputStream, limit: Int): ByteArray = readBounded(input, limit, exact = false)

    private fun readBounded(input: InputStream, limit: Int, exact: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        // One byte past the limit tells a larger input apart; a header is read to its size only.
        val stop = if (exact) limit else limit + 1
        while (out.size() < stop) {
            val count = input.read(buffer, 0, minOf(buffer.size, stop - out.size()))
            if (count < 0) break
            out.write(buffer, 0, count)
        }
        require(out.size() <= limit) { "Die Daten sind größer als erlaubt." }
        require(!exact || out.size() == limit) { "Die Datei ist unvollständig." }
        return out.toByteArray()
    }

    private fun cipher(mode: Int, password: CharArray, salt: ByteArray, nonce: ByteArray): Cipher {
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        val key = try {
            SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
        }
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, nonce)) }
    }
}
