package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.util.ConfigUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Fixtures of the print-control tests: the print-control provider's stand-in
 * (stubs/pcprovider) started as its own process on the port of PCProviderServiceURL, sending its
 * notifications to RIS's SOAP services on the given port and taking its jobs from the folder
 * JOBS, and the global property IntegratedWithPC switched on for the time of a test class.
 */
final class PCTestSupport {
	static final File JOBS = new File(System.getProperty("java.io.tmpdir"), "pcprovider-jobs");
	private static Process provider;
	private static String integratedWithPC;

	private PCTestSupport() {
	}

	/** Starts the stand-in with printer 1 (DRYVIEW-1) unless one answers already. */
	static synchronized void startProvider(int risPort) throws Exception {
		// The previous value is kept before switching the property on, and restoreIntegration puts
		// it back.
		integratedWithPC = ConfigUtil.getGlobalPropertyValue("IntegratedWithPC");
		ConfigUtil.setGlobalPropertyValue("IntegratedWithPC", "true");
		if (provider != null || answers()) {
			return;
		}
		File root = new File(System.getProperty("user.home")).getParentFile();
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-Dpc.ris=http://127.0.0.1:" + risPort + "/services/PCReceiverProcessService", "-Dpc.jobs=" + JOBS,
				"stubs/pcprovider/PCProviderStandIn.java", "18088", "1=DRYVIEW-1");
		builder.directory(root).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "pcprovider-standin.log"));
		provider = builder.start();
		Runtime.getRuntime().addShutdownHook(new Thread(provider::destroy));
		// Waits up to 60 seconds, and fails at once if the process has already exited.
		long end = System.currentTimeMillis() + 60000;
		while (!answers()) {
			if (System.currentTimeMillis() > end || !provider.isAlive()) {
				throw new IllegalStateException("the print-control stand-in did not start");
			}
			Thread.sleep(500);
		}
	}

	static synchronized void restoreIntegration() throws Exception {
		// A property that had no value before is restored as "false".
		ConfigUtil.setGlobalPropertyValue("IntegratedWithPC", integratedWithPC == null ? "false" : integratedWithPC);
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 18088), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Waits until the condition holds, at most the given seconds. */
	static boolean waitFor(int seconds, Condition condition) throws Exception {
		// The multiplication uses 1000L so the product cannot overflow an int. The check after the
		// loop lets a condition that became true during the last sleep still count.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(250);
		}
		return condition.holds();
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
