/*
 * Names the two charsets this code uses, DEFAULT and UTF8, and puts every conversion behind them:
 * String and byte, char array and byte, stream writer, and whole-file read. Each constant just
 * holds one Charset fixed when the enum class is initialised, so DEFAULT does not follow later
 * changes to the default charset.
 */
package com.ibm.cic.common.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character encodings used to turn text into bytes and back. DEFAULT is the platform's
 * encoding (console output, platform files), UTF8 the encoding of files written by this code.
 */
public enum Encodings {
	/**
	 * The default encoding of the running Java VM.
	 */
	DEFAULT(Charset.defaultCharset()),
	/**
	 * UTF-8.
	 */
	UTF8(StandardCharsets.UTF_8);

	private final Charset charset;

	private Encodings(Charset charset) {
		this.charset = charset;
	}

	/**
	 * @return the canonical name of the encoding, as used in an XML declaration
	 */
	public String getName() {
		return charset.name();
	}

	/**
	 * @return a writer encoding the characters written to it into out
	 */
	public Writer writer(OutputStream out) {
		// The writer is not buffered, and closing it closes out as well.
		return new OutputStreamWriter(out, charset);
	}

	public byte[] toBytes(String s) {
		return s.getBytes(charset);
	}

	/**
	 * Encodes the characters without going through a String, so the caller can clear both arrays.
	 */
	public byte[] toBytes(char[] chars) {
		// Charset.encode may hand back a buffer whose array is larger than its content. Copying
		// exactly remaining() bytes gives an array with no trailing zeros.
		ByteBuffer bb = charset.encode(CharBuffer.wrap(chars));
		byte[] result = new byte[bb.remaining()];
		bb.get(result);
		return result;
	}

	/**
	 * Invalid byte sequences become replacement characters rather than an exception.
	 */
	public String toString(byte[] bytes) {
		return new String(bytes, charset);
	}

	/**
	 * Decodes the bytes without going through a String, so the caller can clear both arrays.
	 */
	public char[] toChars(byte[] bytes) {
		CharBuffer cb = charset.decode(ByteBuffer.wrap(bytes));
		char[] result = new char[cb.remaining()];
		cb.get(result);
		return result;
	}

	/**
	 * Reads the whole file as text in this encoding.
	 * 
	 * @throws IOException if the file cannot be read
	 */
	public String read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The whole file is held in memory twice, once as bytes and once as the decoded
			// String.
			return new String(in.readAllBytes(), charset);
		} finally {
			in.close();
		}
	}
}
