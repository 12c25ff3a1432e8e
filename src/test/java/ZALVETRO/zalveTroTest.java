/*
 * Runs the server end to end in one JVM: each test writes a properties file into a temporary
 * folder, starts zalveTro.main on a daemon thread and waits for the static listenZalveTro socket
 * to appear. It then talks to the server over TCP and checks the message log, the spool folder and
 * the lp queue folder. Because zalveTro keeps its state in static fields, config resets them
 * before every start and stop closes the listener after every test.
 */
package ZALVETRO;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Runs the server through main() in background mode, with the stand-in transform */
class zalveTroTest
{
	@TempDir
	Path dir;
	Thread server;

	/**
	 * Port 0 lets the system pick a free port, and the overrides are appended after the defaults,
	 * so a repeated key relies on the later line being read. The static fields are cleared because
	 * a listener left from an earlier test would make start return at once.
	 */
	String config(String... overrides) throws IOException
	{
		StringBuilder text = new StringBuilder("server.port=0\nserver.runinbackground=true\n"
			+ "server.msg.path=" + dir + "\nserver.debug=false\nserver.iconified.console=false\n"
			+ "filter.transform.cmd=" + Path.of("stubs/dsiXfrmPrinter.sh").toAbsolutePath()
			+ "\nfilter.transform.type=ps\nfilter.description=test\n"
			+ "filter.output.queue=" + dir.resolve("lp") + "\nfilter.spool.path=" + dir
			+ "\nfilter.purge.spooled.files=false\nprinter.lpr.cmd=lpr\nprinter.lpr.prt.arg=-P\n"
			+ "printer.pstat.cmd=ls " + dir.resolve("lp") + "\nprinter.pstat.prt.arg=-P\n");
		for (String line : overrides)
			text.append(line).append("\n");
		Files.writeString(dir.resolve("dsi.properties"), text);
		zalveTro.dsiMsgfile = "dsiMessageFile.log";
		zalveTro.DEBUG = false;
		zalveTro.FILTER_PURGE_SPOOLED_FILES = false;
		zalveTro.listenZalveTro = null;
		zalveTro.dsiConsole = null;
		return dir.resolve("dsi.properties").toString();
	}

	int start(String... overrides) throws Exception
	{
		String file = config(overrides);
		server = new Thread(() -> zalveTro.main(new String[] {"-f", file}));
		server.setDaemon(true);
		server.start();
		// waitUntil gives up silently after about 5 seconds (250 tries of 20 ms), so the assertion
		// below is what reports a server that never listened.
		waitUntil(() -> zalveTro.listenZalveTro != null);
		assertNotNull(zalveTro.listenZalveTro, "not listening");
		return zalveTro.listenZalveTro.getLocalPort();
	}

	@AfterEach
	void stop() throws Exception
	{
		if (zalveTro.listenZalveTro != null)
		{
			// Closing the listener is expected to end main so the join returns. The join is capped
			// at 5 seconds, and the daemon flag keeps a stuck server from holding the JVM open.
			zalveTro.listenZalveTro.close();
			server.join(5000);
		}
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int tries = 0; tries < 250 && !done.getAsBoolean(); tries++)
			Thread.sleep(20);
	}

	/* sends a job and returns its connection id */
	static int send(int port, String payload) throws IOException
	{
		try (Socket s = new Socket("localhost", port))
		{
			s.getOutputStream().write(payload.getBytes());
			// The client's local port doubles as the connection id, which the tests expect in file
			// names such as dsiSF.<port>.out. Closing the socket afterwards marks the end of the
			// job.
			return s.getLocalPort();
		}
	}

	List<String> waitForLogLines(String text, int times) throws Exception
	{
		Path log = dir.resolve("dsiMessageFile.log");
		// Polls for up to about 10 seconds (500 tries of 20 ms), rereading the whole log each
		// time. The return after fail is never reached, since fail throws.
		for (int tries = 0; tries < 500; tries++)
		{
			List<String> lines = Files.readAllLines(log);
			if (lines.stream().filter(l -> l.contains(text)).count() >= times)
				return lines;
			Thread.sleep(20);
		}
		fail("log lacks " + times + " lines with: " + text + "\n" + Files.readString(log));
		return null;
	}

	@Test
	void printJobsAreSpooledTransformedAndLoggedOneMessageALine() throws Exception
	{
		int port = start("server.iconified.console=true");
		int first = send(port, "first job"), second = send(port, "the second job");
		List<String> log = waitForLogLines("completed with exit code 0", 2);
		// "first job" is 9 bytes and "the second job" is 14. A count of exactly one each shows
		// every job gets its own log line.
		assertEquals(1, log.stream().filter(l -> l.contains("received 9 bytes")).count());
		assertEquals(1, log.stream().filter(l -> l.contains("received 14 bytes")).count());
		assertEquals("first job", Files.readString(dir.resolve("dsiSF." + first + ".out")));
		assertEquals("the second job", Files.readString(dir.resolve("dsiSF." + second + ".out")));
		assertEquals("first job", Files.readString(dir.resolve("lp/dsiSF." + first + ".out.ps")));
		assertEquals("the second job", Files.readString(dir.resolve("lp/dsiSF." + second + ".out.ps")));
	}

	@Test
	void purgeDeletesTheSpoolFileAfterTheTransform() throws Exception
	{
		int port = start("filter.purge.spooled.files=true");
		int id = send(port, "job");
		waitForLogLines("completed with exit code 0", 1);
		Path spooled = dir.resolve("dsiSF." + id + ".out");
		// Deletion may follow the log line, so the test waits for it.
		waitUntil(() -> !Files.exists(spooled));
		assertFalse(Files.exists(spooled));
		assertTrue(Files.exists(dir.resolve("lp/dsiSF." + id + ".out.ps")));
	}

	@Test
	void statusQueriesAtOnceEachGetTheirOwnAnswerAndSpoolNothing() throws Exception
	{
		int port = start();
		int job = send(port, "queued job");
		waitForLogLines("completed with exit code 0", 1);
		// Both sockets send QP before either reads, so each answer must reach its own client. The
		// 10-second read timeout turns a missing reply into a failure instead of a hang.
		try (Socket a = new Socket("localhost", port); Socket b = new Socket("localhost", port))
		{
			for (Socket s : List.of(a, b))
			{
				s.setSoTimeout(10000);
				s.getOutputStream().write("QP".getBytes());
			}
			for (Socket s : List.of(a, b))
			{
				String answer = new String(s.getInputStream().readAllBytes());
				assertTrue(answer.contains("received QP request from /127.0.0.1 ( " + s.getLocalPort() + " )"), answer);
				// The status command lists the lp folder, so the answer should name the queued
				// file.
				assertTrue(answer.contains("dsiSF." + job + ".out.ps"), answer);
				assertFalse(Files.exists(dir.resolve("dsiSF." + s.getLocalPort() + ".out")));
			}
		}
	}

	@Test
	void backgroundServerWithoutItsLogFolderStillTakesJobs() throws Exception
	{
		int port = start("server.msg.path=" + dir.resolve("missing"));
		Path queued = dir.resolve("lp/dsiSF." + send(port, "job") + ".out.ps");
		waitUntil(() -> Files.exists(queued));
		assertTrue(Files.exists(queued));
	}

	@Test
	void failedTransformIsLoggedWithItsExitCode() throws Exception
	{
		// The false command exits with code 1.
		int port = start("filter.transform.cmd=false");
		send(port, "job");
		waitForLogLines("completed with exit code 1", 1);
	}

	@Test
	void badStartsPrintTheProblemAndReturnWithoutListening() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try
		{
			String file = config();
			// Drops the port setting. The three calls then cover no arguments, an unknown flag and
			// a missing port. The first two are expected to print USAGE, and the last to name
			// server.port.
			Files.writeString(Path.of(file), Files.readString(Path.of(file)).replace("server.port=0\n", ""));
			assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
			{
				zalveTro.main(new String[] {});
				zalveTro.main(new String[] {"-x", file});
				zalveTro.main(new String[] {"-f", file});
			});
		}
		finally
		{
			System.setErr(err);
		}
		String out = printed.toString();
		// Splitting with limit -1 keeps empty trailing pieces, so the count of matches is the
		// number of pieces minus one. For example, two USAGE texts yield three pieces.
		assertEquals(2, out.split(zalveTro.USAGE, -1).length - 1, out);
		assertTrue(out.contains("server.port"), out);
		assertNull(zalveTro.listenZalveTro);
	}

	@Test
	void consoleWindowShowsEachMessageOnItsOwnLine()
	{
		// Opens a real window, so this test needs a display. The finally block disposes of it even
		// when an assertion fails.
		Console console = new Console("NAME", false, null);
		try
		{
			console.PrintOut("first");
			console.PrintOut("second");
			assertTrue(console.frame.isVisible());
			assertEquals("NAME -- Console and Control Window", console.frame.getTitle());
			assertEquals("first\nsecond\n", console.console.getText());
		}
		finally
		{
			console.frame.dispose();
		}
	}
}
