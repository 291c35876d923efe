/*
 * Runs target/security.jar as a child process in a fresh temporary directory with environment
 * variables from the env map. Each test then checks the exit code, console output, written files
 * and the logs of two Python servers. startStubs picks a free port and starts both servers once
 * for the class. writeInput runs before each test to write a 256-byte input and point
 * TA_SERVER_PATH at the signing server. run and sign store the jar's exit code in exit, which
 * tests read after each call.
 */
package stc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged jar in its own process against the stand-ins in stubs/, started here on 127.0.0.1. */
class SecureBootSignIT {

	/**
	 * Resolved against the test JVM's working directory. Used as TA_SECTOOLS_PATH and as the
	 * source of the scripts copied into dir.
	 */
	static Path stubs = Paths.get("stubs").toAbsolutePath();
	/**
	 * Each log gets its server's merged stdout and stderr. start polls it for readiness, and tests
	 * search it for what the client reported.
	 */
	static Path signLog, csrLog;
	static Process signServer, csrServer;
	/**
	 * Only the signing server is started with this port.
	 */
	static int port;

	@TempDir
	Path dir;
	/**
	 * Not static, because JUnit makes a new instance per test. The certificate test can replace it
	 * with a copy in dir without affecting other tests.
	 */
	Path jar = Paths.get("target/security.jar").toAbsolutePath();
	Map<String, String> env = new HashMap<>();
	/**
	 * Filled with bytes 0 to 255 in writeInput, so a known prefix can be compared.
	 */
	byte[] input = new byte[256];
	int exit;

	@BeforeAll
	static void startStubs() throws Exception {
		// Binding port 0 lets the system choose a free port, which is read and then released for
		// the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		signLog = Files.createTempFile("sign_server", ".log");
		csrLog = Files.createTempFile("csr_server", ".log");
		signServer = start(signLog, "python3", "stubs/sign_server.py", Integer.toString(port));
		csrServer = start(csrLog, "python3", "stubs/csr_server.py");
	}

	static Process start(Path log, String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Polls every 100 ms, at most 100 times (about 10 seconds), for "listening" in the log. If
		// it never appears, the process is returned anyway.
		for (int i = 0; i < 100 && !Files.readString(log).contains("listening"); i++)
			Thread.sleep(100);
		return process;
	}

	@AfterAll
	static void stopStubs() {
		signServer.destroy();
		csrServer.destroy();
	}

	@BeforeEach
	void writeInput() throws Exception {
		for (int i = 0; i < input.length; i++)
			input[i] = (byte) i;
		Files.write(dir.resolve("in.bin"), input);
		// Set before every test because each instance starts with an empty env map. Tests add
		// their own variables after this.
		env.put("TA_SERVER_PATH", "http://127.0.0.1:" + port);
	}

	String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", jar.toString()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		builder.environment().putAll(env);
		Process process = builder.start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe. Stderr
		// is merged into this stream.
		String out = new String(process.getInputStream().readAllBytes());
		exit = process.waitFor();
		return out;
	}

	String sign(String runtype, String model, String output) throws Exception {
		return run("-runtype", runtype, "-model", model, "-input", "in.bin", "-output", output);
	}

	/** the output starts with the input and carries extra bytes after it */
	void assertSigned(String output, int extra) throws Exception {
		byte[] signed = Files.readAllBytes(dir.resolve(output));
		// Each call here passes 32, so a 256-byte input must give 288 bytes.
		assertEquals(input.length + extra, signed.length);
		assertArrayEquals(input, Arrays.copyOf(signed, input.length));
	}

	@Test
	void argumentErrorsExitTwo() throws Exception {
		// A missing -model, an unknown option and a missing input file must each exit with 2.
		run("-runtype", "ss_sign_all", "-input", "in.bin", "-output", "out.bin");
		assertEquals(2, exit);
		run("-runtype", "ss_sign_all", "-model", "M", "-unknown", "x", "-input", "in.bin", "-output", "out.bin");
		assertEquals(2, exit);
		String out = run("-runtype", "ss_sign_all", "-model", "M", "-input", "missing.bin", "-output", "out.bin");
		assertEquals(2, exit);
		try (JarFile jarFile = new JarFile(jar.toFile())) {
			// The usage text must show the same FAQ-URL that ManifestRead reads from the jar's
			// manifest, and never a literal null.
			assertTrue(out.contains("Please read this page : " + jarFile.getManifest().getMainAttributes().getValue("FAQ-URL")), out);
		}
		assertFalse(out.contains("null"), out);
	}

	@Test
	void localSigningWritesInputPlusServerSignature() throws Exception {
		sign("ss_sign_all", "M", "out.bin");
		assertEquals(0, exit);
		assertSigned("out.bin", 32);
	}

	@Test
	void signingFailuresAreReportedToServer() throws Exception {
		// An empty input gets a non-200 answer. The run exits 1, its output holds "[basic
		// option]", and the signing server logs "empty binary".
		Files.write(dir.resolve("empty.bin"), new byte[0]);
		String out = run("-runtype", "ss_sign_all", "-model", "M", "-input", "empty.bin", "-output", "out.bin");
		assertEquals(1, exit);
		assertTrue(out.contains("[basic option]"), out);
		assertTrue(Files.readString(signLog).contains("'errMsg': 'empty binary'"));

		// A directory as output gets a 200 answer but fails on write. The message passes through
		// Error2, so the output shows the status line without the option help.
		Files.createDirectory(dir.resolve("folder"));
		out = sign("ss_sign_all", "M", "folder");
		assertEquals(1, exit);
		assertTrue(out.contains("error : HTTP/1.0 200") && !out.contains("[basic option]"), out);
		assertTrue(Files.readString(signLog).contains("'errMsg': 'folder (Is a directory)'"));
	}

	@Test
	void officialBuildsSignLocallyOnlyForQseeAndDownloadableTa() throws Exception {
		// With the official-build flags set, the first two runtype/model pairs sign through the
		// signing server. OTHER_M is refused before any output file is written.
		env.put("QB_AP_CI_BUILD_OFFICIAL", "true");
		env.put("SEC_BUILD_CONF_MODEL_SIGNING_NAME", "SIGN_MODEL");
		sign("qsee_tzapp", "QSEE_M", "qsee.bin");
		assertEquals(0, exit);
		assertSigned("qsee.bin", 32);
		sign("ss_teegris_dl_ta", "M", "dl.bin");
		assertEquals(0, exit);
		assertSigned("dl.bin", 32);
		String out = sign("qsee_tzapp", "OTHER_M", "other.bin");
		assertEquals(1, exit);
		assertTrue(out.contains("This is not ") && !Files.exists(dir.resolve("other.bin")), out);
	}

	@Test
	void officialQcSigningRunsSectoolsUnlessDenied() throws Exception {
		env.put("QB_AP_CI_BUILD_OFFICIAL", "true");
		env.put("SEC_BUILD_CONF_MODEL_SIGNING_NAME", "SIGN_MODEL");
		// TA_COMMON_BUILD_DIR makes the client look for a denyList file in dir. With none there,
		// the first run fails.
		env.put("TA_COMMON_BUILD_DIR", dir.toString());
		env.put("TA_SECTOOLS_PATH", stubs.toString());
		String out = sign("qsee_tzapp", "SIGN_MODEL", "qc.bin");
		assertEquals(1, exit);
		assertTrue(out.contains("DenyList does not exist."), out);

		// A denyList that doesn't name the input lets signing through the tools in stubs/ succeed.
		Files.writeString(dir.resolve("denyList"), "other.bin\n");
		sign("qsee_tzapp", "SIGN_MODEL", "qc.bin");
		assertEquals(0, exit);
		assertSigned("qc.bin", 32);
		// dir holds no signing tools, so pointing TA_SECTOOLS_PATH at it makes signing fail.
		env.put("TA_SECTOOLS_PATH", dir.toString());
		sign("qsee_tzapp", "SIGN_MODEL", "qc2.bin");
		assertEquals(1, exit);

		// Once in.bin is listed, signing is refused and no output appears.
		Files.writeString(dir.resolve("denyList"), "other.bin\nin.bin\n");
		sign("qsee_tzapp", "SIGN_MODEL", "denied.bin");
		assertEquals(1, exit);
		assertFalse(Files.exists(dir.resolve("denied.bin")));
	}

	@Test
	void teegrisSigningGetsCertificatesOnceAndSignsWithRollback() throws Exception {
		// The scripts go next to the jar copy in dir. COPY_ATTRIBUTES keeps their file attributes,
		// such as permissions.
		for (String file : new String[] {"create_request.sh", "sign_file.sh"})
			Files.copy(stubs.resolve(file), dir.resolve(file), StandardCopyOption.COPY_ATTRIBUTES);
		// The rest of this test launches this copy instead of target/security.jar.
		jar = Files.copy(jar, dir.resolve("security.jar"));
		env.put("QB_AP_CI_BUILD_OFFICIAL", "false");
		env.put("SEC_AP_CHIP_VENDOR", "lsi");
		env.put("SEC_RIL_CHIPNAME", "chip");
		env.put("SEC_BUILD_CONF_SECURE_ARG_NAME", "MODEL");
		env.put("SEC_QUICKBUILD_ID", "qb1");
		env.put("SEC_BUILD_CONF_SECURE_SYSTEM_SYSMAGIC", "SYS000");
		env.put("TA_CSR_SERVER_IP", "127.0.0.1");
		// The first run under qb1 must create a certificate for each of the three types checked
		// below. With SYS000, no "SEC3" marker appears in the output.
		sign("ss_teegris_ta", "SM_X_samsung_ta", "tee.bin");
		assertEquals(0, exit);
		byte[] signed = Files.readAllBytes(dir.resolve("tee.bin"));
		assertArrayEquals(input, Arrays.copyOf(signed, input.length));
		assertFalse(new String(signed).contains("SEC3"));
		for (String type : new String[] {"samsung_ta", "samsung_drv", "lsi_wv"})
			assertTrue(Files.readString(dir.resolve("qb1/" + type + "/cert.pem")).startsWith("-----BEGIN CERTIFICATE-----"));
		byte[] key = Files.readAllBytes(dir.resolve("qb1/lsi_wv/private/key.pem"));

		// Under the same qb1 the existing key files are reused unchanged. The SYS001 run adds
		// "SEC3 rollback 1" to its output.
		env.put("SEC_BUILD_CONF_SECURE_SYSTEM_SYSMAGIC", "SYS001");
		String out = sign("ss_teegris_ta", "SM_X_lsi_wv", "tee2.bin");
		assertTrue(out.contains("Key & CSR files are exist already!!"), out);
		assertArrayEquals(key, Files.readAllBytes(dir.resolve("qb1/lsi_wv/private/key.pem")));
		assertTrue(new String(Files.readAllBytes(dir.resolve("tee2.bin"))).contains("SEC3 rollback 1"));
		// each failing step ends the run with exit 1: no key of that type, no CSR server, no create_request.sh
		sign("ss_teegris_ta", "SM_X_other", "tee3.bin");
		assertEquals(1, exit);
		env.put("SEC_QUICKBUILD_ID", "qb2");
		env.put("TA_CSR_SERVER_IP", "::1");
		sign("ss_teegris_ta", "SM_X_lsi_wv", "tee4.bin");
		assertEquals(1, exit);
		Files.delete(dir.resolve("create_request.sh"));
		env.put("SEC_QUICKBUILD_ID", "qb3");
		env.put("TA_CSR_SERVER_IP", "127.0.0.1");
		sign("ss_teegris_ta", "SM_X_lsi_wv", "tee5.bin");
		assertEquals(1, exit);
		// With create_request.sh gone, the qb3 run fails before anything for qb3 reaches the CSR
		// server's log.
		assertFalse(Files.readString(csrLog).contains(",qb3"));
	}
}
