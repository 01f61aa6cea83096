/*
 * Writes the header fields as big-endian bytes, then the data, XORing each byte with the same
 * seeded key stream that ScrambleReader uses. A reader given the same seed therefore recovers the
 * bytes.
 */
package com.welrovo.scramble;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScrambleWriter {

	private ScrambleDataInfo dataInfo;

	private long rand_value = 0;
	private OutputStream output;

	public ScrambleWriter( OutputStream output, int seed ) {
		this.output = output;
		this.rand_value = seed;
	}

	public void writeInfo( ScrambleDataInfo info ) throws IOException {
		// The header goes first so that the key stream position matches the reader's readInfo.
		output.write( encode( ByteUtility.wordToBytes( info.formatVersion ) ) );
		output.write( encode( ByteUtility.qwordToBytes( info.dataSize ) ) );

		this.dataInfo = info;
	}

	public void writeDataFromBuffer( byte[] cipher_data ) throws IOException {
		output.write( encode( cipher_data ) );
	}

	public void writeDataFromStream( InputStream input, byte[] buffer ) throws IOException {
		while (true) {
			int result_size = input.read( buffer );
			if(result_size < 0) break;

			// Encodes in place, so the caller's buffer holds scrambled bytes afterwards. Only the
			// first result_size bytes are encoded and written.
			byte[] cipher_data = encode( buffer, 0, result_size );
			output.write( cipher_data, 0, result_size );
		};
	}

	private byte[] encode( byte[] message_data ) {
		return encode( message_data, 0, message_data.length );
	}

	private byte[] encode( byte[] message_data, int offset, int length ) {
		for (int i = offset; i < offset + length; i++) {
			rand_value = ((rand_value * 0x000343fdL) + 0x00269ec3L) >> 16 & 0x0000FFFFL;
			message_data[i] = (byte) (message_data[i] ^ (byte) rand_value);
		}
		return message_data;
	}

}
