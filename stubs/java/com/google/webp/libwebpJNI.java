/*
 * Stand-in for Google's libwebp JNI wrapper (com.google.webp.libwebpJNI): the
 * two decoder calls bfgWebp makes, implemented in stubs/native/webp.c over the
 * real libwebp of the host (Debian's libwebp-dev), built into the "webp" library
 * that GameEngineInterface loads.
 */
package com.google.webp;

public class libwebpJNI
{
	/** Non-zero when data is a WebP image; its size goes into width[0] and height[0]. */
	public native int WebPGetInfo(byte[] data, long dataSize, int[] width, int[] height);

	/** The decoded pixels, 4 bytes each in A,R,G,B order, or null; the size goes into width[0] and height[0]. */
	public native byte[] WebPDecodeARGB(byte[] data, long dataSize, int[] width, int[] height);
}
