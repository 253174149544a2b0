package org.dorvolia.weil.txtreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Checks a file against an expected MD5 (FontActivity's font downloads).
 */
public class MD5 {

    /**
     * True when the file's MD5 equals the hex digest md5 (case ignored). Null input or a read
     * failure gives false.
     */
    public static boolean checkMD5(String md5, File updateFile) {
        if (md5 == null || updateFile == null) {
            return false;
        }
        String calculatedDigest = calculateMD5(updateFile);
        return calculatedDigest != null && calculatedDigest.equalsIgnoreCase(md5);
    }

    /**
     * 32 lower-case hex characters, or null when the file cannot be read.
     */
    private static String calculateMD5(File updateFile) {
        try (InputStream is = new FileInputStream(updateFile)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
