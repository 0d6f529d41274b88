package com.ge.med.dragon.rispacs.mobile;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: the mobile front on port 9090, called over HTTP. Requests with a field missing are answered
 * with error code 100; an unknown action with the invalid-request code.
 */
public class MobileFrontJobTest {

	@BeforeClass
	public static void startJetty() throws Exception {
		new JettyServer().run();
		for (int i = 0; i < 50; i++) {
			try {
				get("/Login");
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(200);
			}
		}
	}

	private static String get(String pathAndQuery) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:9090" + pathAndQuery).openConnection();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void loginWithoutPasswordIsRefusedWithCode100() throws Exception {
		String xml = get("/Login?action=login&username=admin");
		assertTrue(xml, xml.contains("<Code value=\"100\""));
	}

	@Test
	public void registerWithoutPatientIsRefusedWithCode100() throws Exception {
		String xml = get("/Register?action=newOrderScheduleAndArriveExam");
		assertTrue(xml, xml.contains("<Code value=\"100\""));
	}

	@Test
	public void unknownActionIsAnInvalidRequest() throws Exception {
		String xml = get("/Login?action=nothing");
		assertTrue(xml, xml.contains("<Code value=\"" + ErrorCodeConstant.INVALID_HTTP_REQUEST_EXCEPTIION + "\""));
	}
}
