/*
 * Checks ZenlebexUtil's time-zone shift of dates, its IP text and how it reports a failed
 * connection.
 */
package com.zenlebex.omniksolar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlebex.omniksolar.bean.Error;
import com.zenlebex.omniksolar.config.Config;

import org.junit.Test;

import java.net.ServerSocket;

public class ZenlebexUtilTest {

	@Test
	public void formatDateShowsPortalTimesInThePlantsZone() {
		// The time is shifted by the given hours, so 23:30 plus 8 gives the next day and 23:00
		// plus 1 on the last day of the year gives the next year. Text that fails to parse comes
		// back unchanged.
		assertEquals("2026-12-02 07:30", ZenlebexUtil.formatDate("2026-12-01 23:30:00", "yyyy-MM-dd HH:mm", 8));
		assertEquals("2026-12-01 18:30", ZenlebexUtil.formatDate("2026-12-01 23:30:00", "yyyy-MM-dd HH:mm", -5));
		assertEquals("2027", ZenlebexUtil.formatDate("2026-12-31 23:00:00", "yyyy", 1));
		assertEquals("not a date", ZenlebexUtil.formatDate("not a date", "HH:mm", 0));
	}

	@Test
	public void intToIpReadsTheLowByteFirst() {
		// The low byte, 192, becomes the first octet.
		assertEquals("192.168.1.20", ZenlebexUtil.intToIp(20 << 24 | 1 << 16 | 168 << 8 | 192));
	}

	@Test
	public void aFailedConnectionIsAnError() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		// The port is bound and then closed, so the connection is refused. SERVER_URL stays
		// changed for any later test in the same JVM.
		Config.SERVER_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();
		Object result = ZenlebexUtil.getPlantData(null, "guest", "1", "token");
		assertTrue(result instanceof Error);
		assertTrue(((Error) result).errorMessage.startsWith("Network error"));
	}
}
