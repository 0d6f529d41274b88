/*
 * Checks the message lookup of Messages.getString in three ways: known keys give their text and
 * unknown keys give null; texts with placeholders still fill them through MessageFormat; and every
 * literal key the main code uses resolves. For the last check, keysAskedFor scans src/main/java
 * and collects the keys from source files that import the class. Each key is then looked up, and
 * all missing keys are reported in one failure message.
 */
package com.ge.med.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class MessagesTest {

	@Test
	public void knownKeyGivesItsTextAndMissingKeyGivesNull() {
		assertEquals("Male", Messages.getString("MAIL_STR"));
		assertEquals("Female", Messages.getString("FEMAIL_STR"));
		assertNull(Messages.getString("No.Such.Key"));
	}

	@Test
	public void formatTextsKeepTheirPlaceholders() {
		assertEquals("The exam 42 does not exist.",
				MessageFormat.format(Messages.getString("ExamInfoTM.ExamIDNotExist"), "42"));
		// Arguments "7" and "3" must give "material 3 with material 7", so this text uses {1}
		// before {0}; a text that lost or swapped its placeholders fails here.
		assertEquals("Failed to replace material 3 with material 7 in the bundles.",
				MessageFormat.format(Messages.getString("ImpDSAMaterialMgmt.ReplaceMaterialInBundleFaild"), "7", "3"));
	}

	/** Every literal key passed to this class in src/main/java has a text. */
	@Test
	public void everyKeyTheCodeAsksForHasAText() throws IOException {
		// Missing keys are collected rather than asserted one by one, so a single run names every
		// absent text.
		List<String> missing = new ArrayList<String>();
		for (String key : keysAskedFor("com.ge.med.message.Messages")) {
			if (Messages.getString(key) == null) {
				missing.add(key);
			}
		}
		assertTrue("No text for " + missing, missing.isEmpty());
	}

	/** The literal keys of Messages.getString calls in the files that import the class. */
	static List<String> keysAskedFor(String messagesClass) throws IOException {
		// The lookbehind rejects a preceding word character or dot, so MyMessages.getString or
		// x.Messages.getString is not counted. Only a single string literal without inner quotes
		// is captured, so calls with variables or concatenation are skipped.
		Pattern call = Pattern.compile("(?<![\\w.])Messages\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]*)\"\\s*\\)");
		List<String> keys = new ArrayList<String>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// The cast to Iterable lets the stream's iterator drive a plain for loop, so an
			// IOException from readAllBytes propagates instead of having to be wrapped inside a
			// lambda.
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				// Only files with this exact single-type import are scanned; files in the same
				// package, or ones using a wildcard import, are skipped.
				if (!text.contains("import " + messagesClass + ";")) {
					continue;
				}
				Matcher m = call.matcher(text);
				while (m.find()) {
					keys.add(m.group(1));
				}
			}
		}
		// An empty result means the path or the pattern matches nothing, which would otherwise let
		// the key test pass without checking anything.
		assertTrue("no calls found for " + messagesClass, !keys.isEmpty());
		return keys;
	}
}
