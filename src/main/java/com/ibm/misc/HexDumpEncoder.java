package com.ibm.misc;

/**
	Formats bytes as a hex dump: each line holds an offset, up to sixteen
	bytes in hex and their printable characters.
 */
public class HexDumpEncoder {
	public String encodeBuffer(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < buf.length; line += 16) {
			sb.append(String.format("%04X: ", line));
			StringBuilder chars = new StringBuilder();
			for (int i = line; i < line + 16; i++) {
				if (i < buf.length) {
					int b = buf[i] & 0xFF;
					sb.append(String.format("%02X ", b));
					chars.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(chars).append(System.lineSeparator());
		}
		return sb.toString();
	}
}
