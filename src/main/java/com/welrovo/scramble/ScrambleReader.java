/*
 * Reads a scrambled stream made of a 2-byte version, an 8-byte size, then the data, XORing each
 * byte with a key stream. The key stream comes from one state seeded in the constructor. Every
 * decoded byte advances that state, so readInfo must run before the data reads, in the order the
 * writer produced the bytes.
 */
package com.welrovo.scramble;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScrambleReader {

	private ScrambleDataInfo dataInfo;

	private long rand_value = 0;
	private DataInputStream input;

	public ScrambleReader( InputStream input, int seed ) {
		// Wrapped once, so the header and buffer reads can read whole.
		this.input = new DataInputStream( input );
		this.rand_value = seed;
	}

	public ScrambleDataInfo readInfo() throws IOException {
		ScrambleDataInfo info = new ScrambleDataInfo();

		byte[] byte2 = new byte[2];
		input.readFully( byte2, 0, 2 );
		info.formatVersion = ByteUtility.bytesToWord( decode( byte2 ) );

		byte[] byte8 = new byte[8];
		input.readFully( byte8, 0, 8 );
		info.dataSize = ByteUtility.bytesToQword( decode( byte8 ) );

		dataInfo = info;
		return dataInfo;
	}

	public void readDataToBuffer( byte[] cipher_data, int offset, int length ) throws IOException {
		input.readFully( cipher_data, offset, length );
		decode( cipher_data, offset, length );
	}

	public void readDataToStream( OutputStream output, byte[] buffer, long data_size ) throws IOException {
		long read_size = 0;
		while (true) {
			int result_size = input.read( buffer );
			if(result_size < 0) break;
			output.write( decode( buffer, 0, result_size ), 0, result_size );
			
			read_size += result_size;
			// Stops once at least data_size bytes have been read, or at end of input.
			if( read_size >= data_size ) break;
		};
	}

	private byte[] decode( byte[] cipher_data ) {
		return decode( cipher_data, 0, cipher_data.length );
	}

	private byte[] decode( byte[] cipher_data, int offset, int length ) {
		for (int i = offset; i < offset + length; i++) {
			// Each byte advances the state by a multiply-add and keeps bits 16 to 31. With seed 0,
			// the first state is 0x26, which is XORed into the byte.
			rand_value = ((rand_value * 0x000343fdL) + 0x00269ec3L) >> 16 & 0x0000FFFFL;
			cipher_data[i] = (byte) (cipher_data[i] ^ (byte) rand_value);
		}
		return cipher_data;
	}

}
