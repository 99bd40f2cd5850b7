/*
 * Computes a file's digest with whichever MessageDigest algorithm the caller names, reading the
 * file in fixed-size chunks and returning hex.
 */
package com.calvetec.fieldnotesv3.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHAHelper {
    /**
     * The digest of the whole file as lower-case hex.
     */
    public static String getSHAFromFile(File file, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            // Reading in 64 KiB pieces keeps memory use flat however large the file is.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the bytes actually read are hashed, since the last chunk is usually shorter
                // than the buffer.
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes exactly two digits: 10 gives "0a" and -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
