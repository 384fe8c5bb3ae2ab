package com.zenlebex.omniksolar.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.zenlebex.omniksolar.config.Config;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Starts the stand-ins of stubs/ as the README does, and waits for the app's work. */
public class Stubs {

	/** Runs java stubs/NAME as its own process and waits until it listens on port. */
	public static Process start(int port, String... command) throws Exception {
		String[] cmd = new String[command.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(command, 0, cmd, 1, command.length);
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("target/" + new File(command[0]).getName() + ".log")).start();
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return process;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		process.destroy();
		throw new IllegalStateException("no stand-in on port " + port);
	}

	/** The portal stand-in on a free port, Config.SERVER_URL pointed at it. */
	public static Process startPortal() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Config.SERVER_URL = "http://127.0.0.1:" + port + "/";
		return start(port, "stubs/portal/PortalServer.java", "" + port, "stubs/portal/portal.txt");
	}

	/** Runs the main looper (and its frames) until the condition holds; the app's tasks run on real threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the dialog the app shows (not its progress dialog) and gives its message. */
	public static String dialogMessage() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}
