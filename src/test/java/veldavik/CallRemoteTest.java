/*
 * Runs one-line CallRemote scripts through ScriptRunner against a RemoteAgent HTTP server that
 * serves script files from a temporary folder, and against a port where nothing listens. The tests
 * check the remote script's pass or fail, the error it sends back, and the report path that
 * ScriptRunner.getRemoteReport holds afterwards. A RecordingLogger keeps every callback as a text
 * line for the assertions.
 */
package veldavik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * CallRemote against the stand-in agent of stubs/.
 */
public class CallRemoteTest {

	private RecordingLogger logger = new RecordingLogger();
	private ScriptRunner scriptRunner = new ScriptRunner(logger);

	/**
	 * Runs the line as the whole script test.txt with "folder" as its script folder and returns
	 * whether the script passed.
	 */
	private boolean run(String line) {
		return scriptRunner.runScript("test.txt", line, "folder");
	}

	@Test
	public void passesAndFailsWithTheRemoteScript() throws Exception {
		File folder = Files.createTempDirectory("agent").toFile();
		new File(folder, "report_templates").mkdir();
		// Copies the report template from the working directory into the agent folder under the
		// same relative path.
		Files.copy(new File("report_templates/test_run_template.htm").toPath(), new File(folder, "report_templates/test_run_template.htm").toPath());
		Files.write(new File(folder, "Pass.txt").toPath(), "Log remote".getBytes("UTF-8"));
		Files.write(new File(folder, "Fail.txt").toPath(), "NoSuchCommand".getBytes("UTF-8"));
		// Port 0 lets the system choose a free port, which is read back from the server's address
		// to build the URL.
		HttpServer agent = new RemoteAgent(folder).start(0);
		String url = "http://localhost:" + agent.getAddress().getPort() + "/";
		try {
			assertTrue(run("CallRemote " + url + "Pass.txt"));
			assertTrue(ScriptRunner.getRemoteReport().startsWith("/reports/Pass.txt_"));

			assertFalse(run("CallRemote " + url + "Fail.txt"));
			assertTrue(logger.calls.contains("error 1 Fail.txt line 1: Unknown command NoSuchCommand"));
			assertTrue(ScriptRunner.getRemoteReport().startsWith("/reports/Fail.txt_"));
		} finally {
			// Stopping in finally frees the port even when an assertion throws.
			agent.stop(0);
		}
	}

	@Test
	public void failsWhenNoAgentListens() throws Exception {
		// Binding port 0 on loopback and closing the socket at once gives a port that was just
		// free, so the connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();

		assertFalse(run("CallRemote http://localhost:" + port + "/Pass.txt"));
		assertTrue(logger.calls.contains("error 1 CallRemote failed: java.net.ConnectException: Connection refused"));
	}
}
