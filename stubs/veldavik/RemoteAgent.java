package veldavik;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for a remote VeldaVik agent, the program running on another machine that a
 * CallRemote line asks to run a script. It listens on this machine only.
 *
 * Start: RemoteAgent port folder. A GET of a .txt path runs that script of the folder with
 * ScriptRunner and a ScriptLogger, in a new JVM whose working directory is the folder (a JVM
 * cannot change its own, and ScriptLogger writes logs/ and reports/ there and needs its
 * report_templates/). The answer is "passed" or "failed", the report path and, on failure, the
 * reason. A GET of any other path sends that file of the folder, so the report link opens.
 */
public class RemoteAgent {
	private File folder;

	public RemoteAgent(File folder) {
		this.folder = folder.getAbsoluteFile();
	}

	/**
	 * Listens on localhost at the port until the server is stopped.
	 */
	public HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path).getCanonicalFile();
			byte[] answer;
			int status = 200;
			if (!file.toPath().startsWith(folder.getCanonicalFile().toPath()) || !file.isFile()) {
				status = 404;
				answer = ("No file " + path).getBytes("UTF-8");
			} else if (path.endsWith(".txt")) {
				answer = runInFolder(path.substring(1));
			} else {
				answer = Files.readAllBytes(file.toPath());
				String type = URLConnection.guessContentTypeFromName(file.getName());
				if (type != null) {
					exchange.getResponseHeaders().set("Content-Type", type);
				}
			}
			exchange.sendResponseHeaders(status, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		} catch (Exception e) {
			exchange.close();
		}
	}

	/**
	 * Runs the script in a new JVM in the folder; its output is the answer.
	 */
	private byte[] runInFolder(String script) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classPath = "";
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classPath += (classPath.isEmpty() ? "" : File.pathSeparator) + new File(entry).getAbsolutePath();
		}
		Process process = new ProcessBuilder(java, "-cp", classPath, RemoteAgent.class.getName(), "-run", script)
				.directory(folder).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		byte[] answer = process.getInputStream().readAllBytes();
		process.waitFor();
		return answer;
	}

	/**
	 * Runs one script in the working directory and prints the answer.
	 */
	private static void run(String script) {
		String[] reason = {"Remote script failed"};
		ScriptLogger logger = new ScriptLogger() {
			@Override
			public void errorLogMessage(String scriptFilename, String message, int lineNo) {
				reason[0] = scriptFilename + (lineNo == -1 ? "" : " line " + lineNo) + ": " + message;
				super.errorLogMessage(scriptFilename, message, lineNo);
			}
		};
		boolean passed = new ScriptRunner(logger).runScript(script);
		System.out.println(passed ? "passed" : "failed");
		if (logger.getReportFilename() != null) {
			System.out.println("/" + logger.getReportFilename());
		}
		if (!passed) {
			System.out.println(reason[0]);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("-run")) {
			run(args[1]);
			System.exit(0);
		}
		if (args.length != 2) {
			System.out.println("RemoteAgent port folder");
			System.exit(1);
		}
		new RemoteAgent(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("RemoteAgent on http://localhost:" + args[0] + "/ runs the scripts of " + args[1]);
	}
}
