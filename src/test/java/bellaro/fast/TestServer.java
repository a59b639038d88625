package bellaro.fast;

import java.io.File;
import java.net.Socket;

/**
 * Starts the chat server stand-in (stubs/ChatServer.java) once per JVM, unless one already
 * answers on port 80, and stops it when the JVM ends.
 */
public class TestServer {

	public static synchronized void start() throws Exception {
		if (answers()) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process server = new ProcessBuilder(java, "-XX:TieredStopAtLevel=1", "stubs/ChatServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/chatserver.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.destroy();
			}
		});
		for (int i = 0; i < 300 && !answers(); i++) {
			if (!server.isAlive()) {
				throw new IllegalStateException("the chat server stand-in stopped: see target/chatserver.log");
			}
			Thread.sleep(100);
		}
	}

	private static boolean answers() {
		try (Socket s = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
