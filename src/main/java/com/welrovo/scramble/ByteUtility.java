/*
 * Converts 2-, 4- and 8-byte integers to and from big-endian byte arrays, and strings to and from
 * UTF-8 bytes. Each encoder writes the most significant byte first, and the matching decoder reads
 * in that same order, so a pair round-trips the low 16, 32 or 64 bits.
 */
package com.welrovo.scramble;

import java.io.UnsupportedEncodingException;

class ByteUtility {

	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Keeps only the low 16 bits, so 0x1234 gives {0x12, 0x34} and any higher bits are dropped.
	 */
	static byte[] wordToBytes( int source ) {
		byte result[] = new byte[] {
			(byte)( ( source >> 8 ) & 0xFF ), (byte)( source & 0xFF )
		};
		return result;
	}

	static byte[] dwordToBytes( long source ) {
		byte result[] = new byte[] {
			(byte)( ( source >> 24 ) & 0xFF ), (byte)( ( source >> 16 ) & 0xFF ), (byte)( ( source >> 8 ) & 0xFF ), (byte)( source & 0xFF )
		};
		return result;
	}

	static byte[] qwordToBytes( long source ) {
		byte result[] = new byte[] {
			(byte)( ( source >> 56 ) & 0xFF ), (byte)( ( source >> 48 ) & 0xFF ), (byte)( ( source >> 40 ) & 0xFF ), (byte)( ( source >> 32 ) & 0xFF ), (byte)( ( source >> 24 ) & 0xFF ), (byte)( ( source >> 16 ) & 0xFF ), (byte)( ( source >> 8 ) & 0xFF ), (byte)( source & 0xFF )
		};
		return result;
	}

	/**
	 * Returns null instead of throwing when the encoding is unsupported, so callers must check for
	 * null.
	 */
	static byte[] stringToBytes( String source ) {
		try {
			return source.getBytes( DEFAULT_ENCODING );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	static int bytesToWord( byte[] source ) {
		int result;
		result = (int)( ( source[0] & 0xFF ) <<  8 )
			   | (int)( ( source[1] & 0xFF )       );
		return result;
	}

	/**
	 * Masking each byte with 0xFF before widening stops sign extension, so {0xFF, 0, 0, 1} yields
	 * 4278190081 instead of a negative value.
	 */
	static long bytesToDword( byte[] source ) {
		long result;
		result = ( (long)( source[0] & 0xFF ) << 24 )
			   | ( (long)( source[1] & 0xFF ) << 16 )
			   | ( (long)( source[2] & 0xFF ) <<  8 )
			   | ( (long)( source[3] & 0xFF )       );
		return result;
	}

	/**
	 * Byte 0 lands in the sign bit, so a first byte of 0x80 or more gives a negative long.
	 */
	static long bytesToQword( byte[] source ) {
		long result;
		result = ( (long)( source[0] & 0xFF ) << 56 )
			   | ( (long)( source[1] & 0xFF ) << 48 )
			   | ( (long)( source[2] & 0xFF ) << 40 )
			   | ( (long)( source[3] & 0xFF ) << 32 )
			   | ( (long)( source[4] & 0xFF ) << 24 )
			   | ( (long)( source[5] & 0xFF ) << 16 )
			   | ( (long)( source[6] & 0xFF ) <<  8 )
			   | ( (long)( source[7] & 0xFF )       );
		return result;
	}

	static String bytesToString( byte[] source ) {
		try {
			return new String( source, DEFAULT_ENCODING );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

}
