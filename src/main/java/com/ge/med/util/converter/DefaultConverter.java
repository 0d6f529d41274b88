package com.ge.med.util.converter;

import com.ge.med.dragon.ris.utils.HZ2PY;

/**
 * Names and descriptions that RIS sends to the PACS catalogue (users, staff, departments). The
 * Centricity PACS keeps them in Latin letters, so Chinese characters are written as pinyin; the
 * archives that keep the text as RIS has it (EA, IW) get it unchanged.
 */
public class DefaultConverter {

	private final String backendPACS;

	/**
	 * The letter case of the pinyin, as HZ2PY takes it ("0" lower, "1" upper, "2" capitalised);
	 * null keeps the server's setting.
	 */
	private String format;

	/**
	 * @param backendPACS
	 *            the backendPACS setting: EA, IW, CPACS21 or GEMINI
	 */
	public DefaultConverter(String backendPACS) {
		this.backendPACS = backendPACS;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * @return the value in the PACS's form: pinyin with a space between syllables ("张三" gives
	 *         "ZHANG SAN" with upper case), or the value itself for EA and IW; null stays null
	 */
	public String risToPacs(String value) {
		// Null returns before conversion, so HZ2PY never sees it.
		if (value == null || keepsRISText()) {
			return value;
		}
		return HZ2PY.HZ2PY_HZtoPYWhole(value, format);
	}

	private boolean keepsRISText() {
		if (backendPACS == null) {
			return false;
		}
		// Trimmed and compared without case, so " ea " or "iw" in the settings also keep the RIS
		// text. Any other value converts, and so does a null setting.
		String backend = backendPACS.trim();
		return "EA".equalsIgnoreCase(backend) || "IW".equalsIgnoreCase(backend);
	}
}
