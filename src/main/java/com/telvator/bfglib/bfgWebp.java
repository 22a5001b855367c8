/*
 * Decodes WebP images into ARGB_8888 Bitmaps through the libwebp JNI binding, either from a file
 * read via bfgUtils or from a byte array. Invalid data, a null pixel buffer, a zero size or any
 * exception gives null.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import com.google.webp.libwebpJNI;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class bfgWebp 
{
    private static final String TAG = "bfgWebp";

    public static Bitmap decodeWebPFromFile(String filePath)
    {
        Bitmap bitmap = null;
        byte[] webpData = bfgUtils.dataWithContentsOfExternalFile(filePath);
        if (webpData != null) {
            bitmap = decodeWebPFromData(webpData, 1.0f);
        }
        return bitmap;
    }

    public static Bitmap decodeWebPFromData(byte[] webpData, float scale)
    {
        // One-element arrays serve as out-parameters through which the native calls return the
        // image size.
        int width[] = new int[1];
        int height[] = new int[1];
        libwebpJNI webpDecoder = new libwebpJNI();
        Bitmap bm = null;
        try {
            int result = webpDecoder.WebPGetInfo(webpData, webpData.length, width, height);
            if (result != 0) {
                byte[] rgba = webpDecoder.WebPDecodeARGB(webpData, webpData.length, width, height);
                if (rgba != null) {
                    // Each four bytes become one int, and ByteBuffer is big-endian by default. So
                    // the bytes FF 10 20 30 (A, R, G, B) form 0xFF102030, the packed form
                    // createBitmap expects.
                    int[] pixelsInt = new int[rgba.length / 4];
                    ByteBuffer saBuffer = ByteBuffer.wrap(rgba);
                    IntBuffer intBuf = saBuffer.asIntBuffer();
                    intBuf.get(pixelsInt);

                    if (width[0] > 0 && height[0] > 0) {
                        bm = Bitmap.createBitmap(pixelsInt, width[0], height[0], Bitmap.Config.ARGB_8888);
                    }
                }
            }
        } catch (Exception ex) {
            bm = null;
        }
        
        return bm;
    } 
}
