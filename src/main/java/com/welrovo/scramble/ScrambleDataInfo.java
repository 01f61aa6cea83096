/*
 * Holds header values: the format version, defaulting to 0x0100, and the data size.
 */
package com.welrovo.scramble;

public class ScrambleDataInfo {
	public static final int FORMAT_VERSION = 0x0100;

	public int formatVersion = FORMAT_VERSION;
	
	public long dataSize = 0;

}
