/*
 * Checks how ParameterUtils builds kit commands and how sendByteSocket judges the kit's answer.
 * The expected strings show combineDataCode adding a length byte, the value as two big-endian
 * bytes, the last argument and a checksum. send plays the kit on a local port.
 */
package com.zenlebex.omniksolar.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;

public class ParameterUtilsTest {

	private static final String CLEAR = "3a 3a 01 00 00 01 13 00 00 00 89";
	private static final String REMOVE = "3a 3a 01 00 00 01 12 10 02 00 00 00 9a";

	private static String hex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (byte b : bytes) {
			sb.append(String.format(" %02x", b));
		}
		return sb.substring(1);
	}

	@Test
	public void combinedCommandsCarryTheirValueAndChecksum() {
		// the first commit's whole remove command is protection's command with 0
		assertEquals(REMOVE, ParameterUtils.combineDataCode("3a 3a 01 00 00 01 12 10", "0", "00"));
		// 230 becomes 00 e6, and 75 is the low byte of the sum of all earlier bytes, 0x175.
		assertEquals("3a 3a 01 00 00 01 12 04 02 00 e6 01 75",
				ParameterUtils.combineDataCode("3a 3a 01 00 00 01 12 04", "230", "01"));
	}

	@Test
	public void binaryCommandWrapsThePayloadWithTheSerialNumber() {
		// 0b is the 11 bytes of CLEAR, 4e 71 1a 60 is 1612345678 little-endian, given twice, and
		// ff is the low byte of the sum of every byte after 68.
		assertEquals("68 0b 40 30 4e 71 1a 60 4e 71 1a 60 " + CLEAR + " ff 16",
				hex(ParameterUtils.getBinaryCmd("1612345678", CLEAR)));
	}

	/** The answer a kit on a local port gives, as sendByteSocket reads it. */
	private static int send(final byte[] answer) throws Exception {
		final ServerSocket kit = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = kit.accept()) {
				s.getInputStream().read(new byte[256]);
				if (answer != null) {
					s.getOutputStream().write(answer);
				}
				// Holding the connection past the client's one-second timeout turns a missing
				// answer into a read timeout rather than an end of stream.
				Thread.sleep(1500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		Socket socket = new Socket("127.0.0.1", kit.getLocalPort());
		socket.setSoTimeout(1000);
		int flag = ParameterUtils.sendByteSocket(ParameterUtils.getBinaryCmd("1", REMOVE), "10", socket);
		kit.close();
		return flag;
	}

	@Test
	public void theKitsAnswerDecidesTheResult() throws Exception {
		assertEquals(0, send(ParameterUtils.getBinaryCmd("1", "3a 3a 01 00 00 01 12 10 06")));
		// An answer ending in 15, or carrying 04 where the "10" passed in is expected, gives -1;
		// no answer or no socket gives -2.
		assertEquals(-1, send(ParameterUtils.getBinaryCmd("1", "3a 3a 01 00 00 01 12 10 15")));
		assertEquals(-1, send(ParameterUtils.getBinaryCmd("1", "3a 3a 01 00 00 01 12 04 06")));
		assertEquals(-2, send(null));
		assertEquals(-2, ParameterUtils.sendByteSocket(ParameterUtils.getBinaryCmd("1", CLEAR), "00", null));
	}
}
