package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.SignatureProxy;

import java.io.Serializable;
import java.util.Arrays;

import app.media4.AppConfigHolder;
import app.media4.RtLog2;
import app.media4.SerializationUtils;

/**
 * Media item signature.
 *
 * A signature is a 8 byte flat array.
 *
 * Note:
 * to get string representation use getCompactString()
 */
public class Signature implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Always exactly 8 bytes after construction: the byte constructors check the length and the
     * string constructor calls normalize.
     */
    private byte[] mBytes;
    /**
     * Filled by the string constructor, or lazily by getCompactString.
     */
    private String mCompactString;
    private boolean mIsDummySignature;

    /**
     * Instantiates a new signature. Use toProxy() to pass around.
     *
     * @param bytes
     *            raw signature( byte form). Must be of size 8
     * @param isDummy
     *            flag to mark dummy signature
     *
     * @see #toProxy()
     */
    public Signature(byte[] bytes, boolean isDummy) {
        // The array is stored, not copied, so later writes by the caller change this signature.
        if (bytes == null || bytes.length != 8) {
            throw new IllegalArgumentException();
        }
        mBytes = bytes;
        mIsDummySignature = isDummy;
    }

    public Signature(byte[] bytes) {
        this(bytes, false);
    }

    public Signature(String string) {
        // In standard Base64, 8 bytes take 11 characters plus one '=' pad, which makes 12. An
        // unpadded 12-character string decodes to 9 bytes, and normalize then cuts it to 8.
        if (string == null || string.length() != 12) {
            throw new IllegalArgumentException("Empty or invalid input");
        }

        // try url-safe decoding first, then plain decoding
        mCompactString = string;
        try {
            mBytes = SerializationUtils.decodeBase64UrlSafe(string);
        } catch (IllegalArgumentException e) {
            mBytes = SerializationUtils.decodeBase64(string);
        }
        // When the length had to change, the compact string is rebuilt from the 8 bytes and can
        // differ from the input.
        normalize();
        mIsDummySignature = false;
    }

    public SignatureProxy toProxy() {
        return new SignatureProxy(mBytes);
    }

    /**
     * Check is signatures are similar. Signatures are considered similar if they are smaller as a given threshold
     * computed as a function of image size.
     *
     * @param signature signature to compare to
     * @param imageSize total pixels of the image
     * @return true if signature are similar to the image with sized {@code imageSize}
     */
    public boolean isSimilar(Signature signature, long imageSize) {
        // The instanceof check also rejects null.
        if (!(signature instanceof Signature)) {
            return false;
        }

        // Dummy or all-zero signatures never count as similar, not even to each other.
        if (signature.mIsDummySignature || mIsDummySignature
                || isZeroed(mBytes) || isZeroed(signature.mBytes)) {
            RtLog2.debug("RP-VideoCuration", "One of signatures is default or dummy!!!");
            return false;
        }

        float distance = hammingDistance(mBytes, signature.mBytes);
        int threshold = computeThreshold(imageSize);
        // Strict comparison, so a distance equal to the threshold is not similar. The distance
        // ranges from 0 to 64.
        return distance < (float)threshold;
    }

    private boolean isZeroed(byte[] bytes) {
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Similarity threshold for the given image size.
     *
     * @param imgSize total pixels of the image
     * @return threshold
     */
    private int computeThreshold(long imgSize) {
        return AppConfigHolder.getAppConfig().getSimilarityThreshold(imgSize);
    }

    /**
     * Hamming distance between two signatures.
     *
     * @return distance
     */
    private static int hammingDistance(byte[] signature0, byte[] signature1) {
        long v0 = 0l;
        long v1 = 0l;
        for (int i = 0; i < 8; ++i) {
            // The & 0xFF stops a negative byte's sign bits from filling the higher bytes. Example:
            // 0x0F against 0x00 in a single position gives a distance of 4.
            v0 |= ((long) (signature0[i] & 0xFF) << (8 * (7 - i)));
            v1 |= ((long) (signature1[i] & 0xFF) << (8 * (7 - i)));
        }

        long x = v0 ^ v1;
        return Long.bitCount(x);
    }

    private void normalize() {
        if (mBytes.length != 8) { // cut or pad to 8 bytes
            mBytes = Arrays.copyOf(mBytes, 8);
            mCompactString = SerializationUtils.encodeBase64UrlSafe(mBytes);
        }
    }

    // /////////////////////////////////
    // From superclass
    // /////////////////////////////////
    @Override
    public String toString() {
        if (mBytes == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (byte b : mBytes) {
            // Each byte becomes 8 binary digits, 64 characters in all; 5 becomes "00000101".
            s.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
        }
        return s.toString();
    }

    /**
     * Gets signature's compact String.
     *
     * @return signature as an url-safe String
     */
    public String getCompactString() {
        if (mCompactString == null) {
            mCompactString = SerializationUtils.encodeBase64UrlSafe(mBytes);
        }
        return mCompactString;
    }

    // ///////////////////////
    // Equals
    // ///////////////////////

    @Override
    public int hashCode() {
        // Only the bytes take part in hashCode and equals. A dummy signature and a real one with
        // the same bytes are equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(mBytes);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Signature)) {
            return false;
        }

        Signature other = (Signature) obj;
        if (!Arrays.equals(mBytes, other.mBytes)) {
            return false;
        }

        return true;
    }

    /**
     * Converts a proxy to a signature object.
     *
     * @param signatureProxy signature proxy to convert
     * @return signature object
     */
    public static Signature fromProxy(SignatureProxy signatureProxy) {
        if (signatureProxy == null) {
            return null;
        }

        // The result is never a dummy. Proxy bytes that are not exactly 8 long throw
        // IllegalArgumentException.
        return new Signature(signatureProxy.getBytes());
    }
}
