package com.zenlebex.omniksolar.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Inverter setting commands for the Wi-Fi kit. A command is hex bytes split by
 * spaces: "3a 3a 01 00 00 01", control, code, length, data, a last byte and its
 * checksum (the low byte of the sum of its bytes).
 */
public class ParameterUtils {

	/** Appends "02", the decimal input as two bytes, lastCode and the command's checksum. */
	public static String combineDataCode(String command, String input, String lastCode) {
		int value = Integer.parseInt(input.trim());
		String combined = String.format("%s 02 %02x %02x %s", command, (value >> 8) & 0xff, value & 0xff,
				lastCode);
		int sum = 0;
		for (String b : combined.split(" ")) {
			sum += Integer.parseInt(b, 16);
		}
		return combined + String.format(" %02x", sum & 0xff);
	}

	/**
	 * Wraps the command for the kit: 68, payload length, 40 30, the serial number's
	 * four bytes low first (twice), the payload, the checksum of all after 68, 16.
	 */
	public static byte[] getBinaryCmd(String sn, String hexCommand) {
		String[] payload = hexCommand.trim().split(" ");
		int serial = (int) Long.parseLong(sn);
		byte[] cmd = new byte[14 + payload.length];
		cmd[0] = 0x68;
		cmd[1] = (byte) payload.length;
		cmd[2] = 0x40;
		cmd[3] = 0x30;
		for (int i = 0; i < 4; i++) {
			cmd[4 + i] = cmd[8 + i] = (byte) (serial >> (8 * i));
		}
		for (int i = 0; i < payload.length; i++) {
			cmd[12 + i] = (byte) Integer.parseInt(payload[i], 16);
		}
		int sum = 0;
		for (int i = 1; i < cmd.length - 2; i++) {
			sum += cmd[i] & 0xff;
		}
		cmd[cmd.length - 2] = (byte) sum;
		cmd[cmd.length - 1] = 0x16;
		return cmd;
	}

	/**
	 * Sends the command and reads the kit's answer: 0 when it is for funCode and
	 * says done (06), -1 for any other answer, -2 with no socket or no answer.
	 */
	public static int sendByteSocket(byte[] cmd, String funCode, Socket socket) {
		if (socket == null) {
			return -2;
		}
		try {
			OutputStream os = socket.getOutputStream();
			os.write(cmd);
			os.flush();
			InputStream is = socket.getInputStream();
			byte[] answer = new byte[256];
			int length = is.read(answer);
			if (length <= 0) {
				return -2;
			}
			// the answer's payload: the command's first 8 bytes, then 06 or 15
			if (length > 20 && (answer[19] & 0xff) == Integer.parseInt(funCode, 16) && answer[20] == 0x06) {
				return 0;
			}
			return -1;
		} catch (Exception e) {
			return -2;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
