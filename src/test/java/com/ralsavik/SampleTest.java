/*
 * Runs the Sample program end to end against the stub server from stubs/, which startStub launches
 * once and keeps, with its base URL, in static fields for all tests. Each run starts the program
 * under script in a child JVM, types its input, and returns the shown text and exit status. The
 * tests check those, along with the files written to the temporary folder.
 */
package com.ralsavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as its users do: in a child JVM under a pseudo-terminal (util-linux script),
 * against the stand-in passport server and service from stubs/.
 */
class SampleTest {
	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	private static Process stub;
	private static String base;

	/**
	 * A new folder per test; runs within one test share it.
	 */
	@TempDir
	Path folder;

	/** what the terminal showed, and the exit status */
	private record Run(String shown, int status) {
	}

	@BeforeAll
	static void startStub() throws Exception {
		final int port;
		// Port 0 gets a free port; closing the socket frees it for the stub.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the stub source file, relative to the working directory, with the user and password
		// the tests type.
		stub = new ProcessBuilder(JAVA, "stubs/PassportServiceStub.java", String.valueOf(port), "alice", "secret")
				.redirectErrorStream(true).start();
		// the stand-in prints its first line once it listens
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		base = "http://127.0.0.1:" + port;
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
	}

	/**
	 * runs the program in a terminal in the temporary folder and types the input into it
	 */
	private Run run(final String input, final String... args) throws Exception {
		// script takes one shell string, hence the single quotes.
		final StringBuilder command = new StringBuilder(JAVA + " -cp '" + System.getProperty("java.class.path") + "' com.ralsavik.Sample");
		for (final String arg : args) {
			command.append(" '").append(arg).append('\'');
		}
		// -e passes on the program's exit status; the temporary folder receives relative output
		// files.
		final Process process = new ProcessBuilder("script", "-qec", command.toString(), "/dev/null")
				.directory(folder.toFile()).redirectErrorStream(true).start();
		try (OutputStream typed = process.getOutputStream()) {
			typed.write(input.getBytes());
		}
		// A hung run is killed and awaited so exitValue doesn't throw.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
		return new Run(new String(process.getInputStream().readAllBytes()), process.exitValue());
	}

	/**
	 * runs a request job, typing the user alice and the given password
	 */
	private Run call(final String password, final String path, final String method, final String request, final String outputFileName) throws Exception {
		// Arguments are name==value; the input types alice, then the password.
		return run("alice\n" + password + "\n", "authorizationURL==" + base + "/authenticate", "mainURL==" + base + path,
				"methodTypeName==" + method, "request==" + request, "outputFileName==" + outputFileName);
	}

	private String read(final String fileName) throws Exception {
		return Files.readString(folder.resolve(fileName));
	}

	@Test
	void badArgumentsAreAllReportedBeforeSignIn() throws Exception {
		final Run run = run("", "methodTypeName==post");
		assertEquals(1, run.status(), run.shown());
		for (final String line : new String[] { "Invalid URL for authorization", "Invalid URL for call service",
				"Invalid request type", "Invalid request params", "Not found file name for write responce of service",
				"Input param format:", "authorizationURL==URL for user authorization;" }) {
			assertTrue(run.shown().contains(line), line + " missing in " + run.shown());
		}
		assertFalse(run.shown().contains("Enter your username:"), run.shown());

		// An output file in a missing folder must also fail before sign-in.
		final Run unwritable = run("", "authorizationURL==" + base + "/authenticate", "mainURL==" + base + "/items",
				"methodTypeName==GET", "outputFileName==missing/out.json");
		assertEquals(1, unwritable.status(), unwritable.shown());
		assertTrue(unwritable.shown().contains("Can't create/open file missing/out.json"), unwritable.shown());
		assertFalse(unwritable.shown().contains("Enter your username:"), unwritable.shown());
	}

	@Test
	void postThenGet() throws Exception {
		// The stub replies with all bodies kept for the path, so both files hold [{"id":1}]; stub
		// state outlives tests, so each test uses its own path.
		final Run post = call("secret", "/posted", "POST", "{\"id\":1}", "post.json");
		assertTrue(post.shown().contains("Authentication is successful"), post.shown());
		assertEquals("[{\"id\":1}]", read("post.json"));

		call("secret", "/posted", "GET", "", "get.json");
		assertEquals("[{\"id\":1}]", read("get.json"));
	}

	@Test
	void deleteRemovesTheBody() throws Exception {
		call("secret", "/deleted", "POST", "{\"id\":2}", "post.json");
		// DELETE drops kept bodies equal to the sent one, leaving [].
		call("secret", "/deleted", "DELETE", "{\"id\":2}", "delete.json");
		assertEquals("[]", read("delete.json"));
	}

	@Test
	void getSavesTheNamedFileUnderItsBaseName() throws Exception {
		// Expects only the base name of ../x/report.json: report.json goes into get.txt and the
		// body into report.json.
		call("secret", "/report?filename=../x/report.json", "GET", "", "get.txt");
		assertEquals("report.json", read("get.txt"));
		assertEquals("[]", read("report.json"));
	}

	@Test
	void wrongPasswordFindsNoCookie() throws Exception {
		// A wrong password gets a 401 without a cookie; out.json exists yet stays empty.
		final Run run = call("wrong", "/items", "GET", "", "out.json");
		assertTrue(run.shown().contains("Passport cookie not found"), run.shown());
		assertEquals("", read("out.json"));
	}
}
