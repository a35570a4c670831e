/*
 * Computes SHA-1 hex digests of a string or of a file's contents. Both public overloads delegate
 * to a calcHash overload, which feeds the bytes into a MessageDigest, then to formatDigest, which
 * turns the result into text; when the algorithm is unavailable, a message goes to stderr and an
 * empty string is returned.
 */
package com.allerel.utils.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class Hash {

    /**
     * Calcula el hash SHA-1 del valor de texto proporcionado.
     *
     * @param data
     * @return
     */
    public static String sha1(final String data) {
        try {
            return calcHash(data, "SHA-1");
        } catch(NoSuchAlgorithmException e) {
            System.err.println("[Hash.calcSHA1(String)] SHA-1 no soportado por la JVM.");
            return "";
        }
    }

    /**
     * Only IOException can escape in practice, since NoSuchAlgorithmException is caught here
     * despite being declared.
     */
    public static String sha1(final File data) throws IOException, NoSuchAlgorithmException {
        try {
            return calcHash(data, "SHA-1");
        } catch(NoSuchAlgorithmException e) {
            System.err.println("[Hash.calcSHA1(File)] SHA-1 no soportado por la JVM.");
            return "";
        }
    }

    private static String calcHash(final File data, final String type) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(type);
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(data));
            byte[] bytes = new byte[1024];
            int len = 0;
            // The last read may fill only part of the buffer, so only len bytes are passed to the
            // digest.
            while ((len = inputStream.read(bytes)) != -1) {
                digest.update(bytes, 0, len);
            }
        } finally {
            try {
                // If opening the file failed, inputStream is null; the catch absorbs that and the
                // original exception propagates.
                inputStream.close();
            } catch (Exception e) { /* Ignorar */ }
        }
        return formatDigest(digest.digest());
    }

    private static String calcHash(final String data, final String type) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(type);
        // The bytes use the platform default charset.
        digest.update(data.getBytes());
        return formatDigest(digest.digest());
    }

    private static String formatDigest(byte[] data) {
        Formatter formatter = null;
        try {
            formatter = new Formatter();
            for (byte b : data) {
                // A Byte argument is formatted as unsigned, so -1 becomes "ff"; SHA-1's 20 bytes
                // give 40 lowercase hex characters.
                formatter.format("%02x", b);
            }
            return formatter.toString();
        } finally {
            try {
                formatter.close();
            } catch (Exception e) { /* Ignorar */ }
        }
    }
}
