/*
 * Stand-in for an Omnik Wi-Fi kit (the inverters' data logger), a device that can't be had
 * here. A plain Java program (JDK only) that speaks the kit's side of shared GAPS.md F:
 * discovery on UDP, inverter reads and setting commands on TCP 8899, with the kit's serial
 * number and its inverters' values taken from one data file.
 *
 * Run: java stubs/kit/KitServer.java [data file [discovery port]]
 * (defaults: stubs/kit/kit.txt, from the project root, and UDP 48899; port 0: no discovery)
 */
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KitServer {

	static final String DISCOVERY = "WIFIKIT-214028-READ";
	// the inverter frame's fields: offset of each big-endian value, its size, and its scale
	static final int[][] FIELDS = { { 31, 2, 10 }, { 33, 2, 10 }, { 35, 2, 10 }, { 39, 2, 10 }, { 41, 2, 10 },
			{ 45, 2, 10 }, { 47, 2, 10 }, { 49, 2, 10 }, { 51, 2, 10 }, { 53, 2, 10 }, { 55, 2, 10 }, { 57, 2, 100 },
			{ 59, 2, 1 }, { 61, 2, 1 }, { 63, 2, 1 }, { 69, 2, 100 }, { 71, 4, 10 }, { 75, 4, 1 }, { 79, 2, 1 } };

	final int sn;
	final String mac;
	// each inverter: its serial, then the values of FIELDS, then its error bits (hex)
	final List<String[]> inverters = new ArrayList<>();
	// the last value set by each setting command, by its control and code bytes
	final Map<String, Integer> settings = new HashMap<>();

	KitServer(File file) throws Exception {
		String[] kit = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("kit")) {
				kit = f;
			} else if (f[0].equals("inverter")) {
				inverters.add(Arrays.copyOfRange(f, 1, f.length));
			}
		}
		sn = Integer.parseInt(kit[1]);
		mac = kit[2];
	}

	public static void main(String[] args) throws Exception {
		KitServer kit = new KitServer(new File(args.length > 0 ? args[0] : "stubs/kit/kit.txt"));
		int discovery = args.length > 1 ? Integer.parseInt(args[1]) : 48899;
		if (discovery > 0) {
			DatagramSocket udp = new DatagramSocket(discovery);
			new Thread(() -> kit.discovery(udp)).start();
		}
		ServerSocket tcp = new ServerSocket(8899);
		System.out.println("kit stand-in " + kit.sn + " on TCP 8899" + (discovery > 0 ? ", UDP " + discovery : ""));
		while (true) {
			try (Socket s = tcp.accept()) {
				kit.serve(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Answers each discovery message with "ip,mac,sn", ip being the address the sender reaches. */
	void discovery(DatagramSocket udp) {
		byte[] buffer = new byte[1024];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				udp.receive(p);
				if (new String(buffer, 0, p.getLength(), StandardCharsets.US_ASCII).equals(DISCOVERY)) {
					String ip;
					try (DatagramSocket probe = new DatagramSocket()) {
						probe.connect(p.getSocketAddress());
						ip = probe.getLocalAddress().getHostAddress();
					}
					byte[] answer = (ip + "," + mac + "," + sn).getBytes(StandardCharsets.US_ASCII);
					udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void serve(Socket s) throws Exception {
		s.setTcpNoDelay(true);
		s.setSoTimeout(5000);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		byte[] buffer = new byte[1024];
		int n = in.read(buffer);
		if (n < 16 || buffer[0] != 0x68) {
			return;
		}
		byte[] frame = Arrays.copyOf(buffer, n);
		byte[] payload = Arrays.copyOfRange(frame, 12, frame.length - 2);
		boolean good = frame[1] == payload.length && le(frame, 4) == sn && le(frame, 8) == sn
				&& frame[frame.length - 2] == (byte) sum(frame, 1, frame.length - 2) && frame[frame.length - 1] == 0x16;
		if (payload.length == 2 && payload[0] == 1 && payload[1] == 0) {
			if (!good) {
				return;
			}
			for (String[] inverter : inverters) {
				out.write(inverterFrame(inverter));
				out.flush();
				// one frame per read on the app's side
				Thread.sleep(100);
			}
			out.write(wrap(new byte[] { 0 }));
			out.flush();
		} else {
			out.write(wrap(setting(payload, good)));
			out.flush();
		}
	}

	/**
	 * A setting command: 3a 3a 01 00 00 01, control, code, length, data, last byte, checksum.
	 * The answer: its first 8 bytes and 06 when applied, 15 when refused.
	 */
	byte[] setting(byte[] c, boolean good) {
		byte[] answer = Arrays.copyOf(c, 9);
		good = good && c.length >= 11 && (c[0] & 0xff) == 0x3a && (c[1] & 0xff) == 0x3a
				&& c.length == 11 + c[8] && c[c.length - 1] == (byte) sum(c, 0, c.length - 1);
		if (good) {
			int value = 0;
			for (int i = 0; i < c[8]; i++) {
				value = value << 8 | (c[9 + i] & 0xff);
			}
			settings.put(String.format("%02x %02x", c[6], c[7]), value);
			if (c[6] == 0x13 && c[7] == 0x00) {
				// clear: the inverters' errors go
				for (String[] inverter : inverters) {
					inverter[inverter.length - 1] = "00000000";
				}
			}
			System.out.println("set " + String.format("%02x %02x", c[6], c[7]) + " = " + value);
		}
		answer[8] = (byte) (good ? 0x06 : 0x15);
		return answer;
	}

	byte[] inverterFrame(String[] inverter) {
		byte[] f = new byte[99];
		f[0] = 0x68;
		f[1] = (byte) (f.length - 14);
		byte[] serial = inverter[0].getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(serial, 0, f, 15, Math.min(16, serial.length));
		for (int i = 0; i < FIELDS.length; i++) {
			long v = inverter[i + 1].equals("-") ? -1 : Math.round(Double.parseDouble(inverter[i + 1]) * FIELDS[i][2]);
			be(f, FIELDS[i][0], FIELDS[i][1], v);
		}
		be(f, 93, 4, Long.parseLong(inverter[inverter.length - 1], 16));
		f[97] = (byte) sum(f, 1, 97);
		f[98] = 0x16;
		return f;
	}

	/** 68, payload length, 40 30, sn twice, payload, checksum, 16. */
	byte[] wrap(byte[] payload) {
		byte[] f = new byte[14 + payload.length];
		f[0] = 0x68;
		f[1] = (byte) payload.length;
		f[2] = 0x40;
		f[3] = 0x30;
		for (int i = 0; i < 4; i++) {
			f[4 + i] = f[8 + i] = (byte) (sn >> (8 * i));
		}
		System.arraycopy(payload, 0, f, 12, payload.length);
		f[f.length - 2] = (byte) sum(f, 1, f.length - 2);
		f[f.length - 1] = 0x16;
		return f;
	}

	static void be(byte[] f, int offset, int size, long v) {
		for (int i = 0; i < size; i++) {
			f[offset + i] = (byte) (v >> (8 * (size - 1 - i)));
		}
	}

	static int le(byte[] f, int offset) {
		return (f[offset] & 0xff) | (f[offset + 1] & 0xff) << 8 | (f[offset + 2] & 0xff) << 16 | (f[offset + 3] & 0xff) << 24;
	}

	static int sum(byte[] f, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += f[i] & 0xff;
		}
		return sum & 0xff;
	}
}
