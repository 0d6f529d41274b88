package com.ge.med.util.rulesengine;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.kie.api.KieBase;
import org.kie.api.KieServices;
import org.kie.api.builder.Message;
import org.kie.api.builder.Results;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.internal.utils.KieHelper;

/**
 * Runs the rules of a Drools rule file (.drl) over a set of facts. The rules read the facts and
 * write their findings into fact objects that the caller has put in and reads afterwards.
 * <p>
 * A rule file is compiled once and kept until the file changes.
 * </p>
 */
public class RuleRunner {
	private static final Logger LOGGER = Logger.getLogger(RuleRunner.class);

	/**
	 * Compiled rules by the canonical path of their file.
	 */
	private static final Map<String, CompiledRules> RULES = new HashMap<String, CompiledRules>();

	/**
	 * Inserts every fact into a new session of the file's rules and fires all rules once.
	 * 
	 * @param ruleFile
	 *            path of the .drl file, relative to the working directory or absolute
	 * @param facts
	 *            the objects the rules match and change
	 * @throws IllegalArgumentException
	 *             when the file is missing or its rules do not compile
	 */
	public void ruleRule(String ruleFile, List<Object> facts) {
		KieBase kieBase = getKieBase(ruleFile);
		// A new session per call, so facts from one call never meet another call's facts. Only the
		// compiled base is shared.
		KieSession session = kieBase.newKieSession();
		try {
			for (Object fact : facts) {
				session.insert(fact);
			}
			int fired = session.fireAllRules();
			LOGGER.debug(fired + " rules of " + ruleFile + " fired");
		} finally {
			// Disposed even when a rule throws, so the session's working memory is freed.
			session.dispose();
		}
	}

	private static KieBase getKieBase(String ruleFile) {
		File file = new File(ruleFile);
		if (!file.isFile()) {
			throw new IllegalArgumentException("Rule file " + file.getAbsolutePath() + " does not exist");
		}
		// The key is the absolute path with "." and "dir/.." removed, so "rules/a.drl" and
		// "./rules/a.drl" share one entry.
		String key = file.getAbsoluteFile().toURI().normalize().getPath();
		// Compiling happens under this lock. Callers of any file wait rather than compiling the
		// same file twice.
		synchronized (RULES) {
			CompiledRules compiled = RULES.get(key);
			// Any change of timestamp recompiles, including an older copy put back.
			if (compiled == null || compiled.lastModified != file.lastModified()) {
				// When compile throws, the earlier entry stays in the map and the exception
				// reaches the caller.
				compiled = new CompiledRules(compile(file), file.lastModified());
				RULES.put(key, compiled);
			}
			return compiled.kieBase;
		}
	}

	private static KieBase compile(File file) {
		LOGGER.info("Compiling rule file " + file.getPath());
		Resource resource = KieServices.Factory.get().getResources().newFileSystemResource(file);
		KieHelper helper = new KieHelper();
		helper.addResource(resource, ResourceType.DRL);
		// verify compiles the resource and collects its messages. Warnings alone do not stop the
		// build.
		Results results = helper.verify();
		if (results.hasMessages(Message.Level.ERROR)) {
			throw new IllegalArgumentException("Rule file " + file.getPath() + " has errors: "
					+ results.getMessages(Message.Level.ERROR));
		}
		return helper.build();
	}

	private static final class CompiledRules {
		private final KieBase kieBase;

		private final long lastModified;

		private CompiledRules(KieBase kieBase, long lastModified) {
			this.kieBase = kieBase;
			this.lastModified = lastModified;
		}
	}
}
