/*
 * Turns note text and audio files into their stored form by XOR-ing their bytes with a 32-byte
 * key, the SHA-256 digest of the given device id, and wraps text in Base64 without line breaks.
 * Because XOR with the same key undoes itself, one transform serves both directions for files, and
 * decode reverses encode exactly. Null and empty text both map to the empty string.
 */
package com.zensario.zennotes;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The notes' storage encoding: text and audio files are XOR-ed with a key
 * derived from the device id; text is then stored as Base64.
 */
public class Security {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Byte n of the data uses key[n % 32]; byte 33, for example, uses key[1].
     */
    private final byte[] key;

    public Security(String androidId) {
        String id = androidId == null ? "" : androidId;
        try {
            key = MessageDigest.getInstance("SHA-256").digest(id.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return Base64.encodeToString(xor(text.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public String decode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return new String(xor(Base64.decode(text, Base64.NO_WRAP)), UTF8);
    }

    public void encodeFile(File file) {
        transformFile(file);
    }

    public void decodeFile(File file) {
        transformFile(file);
    }

    /**
     * Changes the given array in place and returns it; each caller passes a newly made array.
     */
    private byte[] xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }

    /**
     * Reads the whole file into memory, then overwrites it with the XOR-ed bytes, so applying it
     * twice restores the original content. Missing paths and directories are ignored, and an
     * IOException is only printed.
     */
    private void transformFile(File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            } finally {
                in.close();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(xor(data));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
