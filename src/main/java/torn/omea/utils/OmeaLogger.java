/*
 * Hands out java.util.logging loggers in the "torn.omea" namespace, all bound to one resource
 * bundle; the static block creates the root logger first.
 */
package torn.omea.utils;

import java.util.logging.Logger;

public class OmeaLogger {

	static {
		getLogger("torn.omea");
	}

	public static Logger getLogger(String logger) {
		// Checked only when assertions are enabled; otherwise any name is accepted.
		assert logger.equals("torn.omea") || logger.startsWith("torn.omea.");
		return Logger.getLogger(logger, "torn/omea/utils/logs");
	}

	public static Logger getFeedbackLogger() {
		return Logger.getLogger("feedback.torn.omea", "torn/omea/utils/logs");
	}
}
