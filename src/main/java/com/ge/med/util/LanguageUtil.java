/*
 * Provides static text conversions: normalising a sex value to a one-letter code, passing Chinese
 * or kana text to converters, and re-decoding a string's Latin-1 bytes as GBK.
 */
package com.ge.med.util;

import com.ge.med.dragon.ris.utils.HZ2PY;
import com.ge.med.dragon.ris.utils.Kana2Roman;
import com.ge.med.message.Messages;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class LanguageUtil {
	private static final Logger LOGGER = Logger.getLogger(LanguageUtil.class);
	/**
	 * Localised female and male labels, read once when the class loads and used as extra keys in
	 * getEnSex.
	 */
	private static final String MAIL_STR = Messages.getString("MAIL_STR");
	private static final String FEMAIL_STR = Messages.getString("FEMAIL_STR");

	/**
	 * Maps many spellings to "F", "M" or "O": ASCII and fullwidth letters in either case, the
	 * Chinese words and the two localised labels. Input is trimmed first, so " m " gives "M"; null
	 * or anything unmatched gives "O" with an error logged.
	 */
	public static String getEnSex(String sex) {
		final String FEMALE = "F";
		final String MALE = "M";

		if (sex == null) {
		    LOGGER.error("Null Sex String. The result will be 'O'");
			return "O";// Unknown gender
		}
		// The table is rebuilt on every call; Hashtable rejects null keys, so a null label would
		// make put throw.
		Hashtable<String,String> sexes = new Hashtable<String,String>();
		sexes.put(FEMAIL_STR, FEMALE); 
		sexes.put("\uff26", FEMALE); // FULLWIDTH LATIN CAPITAL LETTER F
		sexes.put("\uff46", FEMALE); // FULLWIDTH LATIN SMALL LETTER F
		sexes.put("F", FEMALE);
		sexes.put("f", FEMALE);
		sexes.put(MAIL_STR, MALE);
		sexes.put("\uff2d", MALE); // FULLWIDTH LATIN CAPITAL LETTER M
		sexes.put("\uff4d", MALE); // FULLWIDTH LATIN SMALL LETTER M
		sexes.put("M", MALE);
		sexes.put("m", MALE);

		sexes.put("\u7537\u6027", MALE); // 男性
		sexes.put("\u5973\u6027", FEMALE); // 女性
		sexes.put("\u5973", FEMALE); // 女
		sexes.put("\u7537", MALE); // 男

		String gbkSex = sex.trim();
		String enSex = sexes.get(gbkSex);
		if (enSex == null) {
			LOGGER.error("Cannot convert the sex '" + gbkSex + "'. 'O' will be used.");
			enSex = "O";
		}
		return enSex;
	}

	public static String chineseToPinYin(String chinese) {
		return HZ2PY.HZ2PY_HZtoPYWholeNoFormatting(chinese);
	}

	public static String KanaToRoman(String kana)
	{
		return Kana2Roman.kana2Roman(kana);
	}
	/**
	 * Treats each char as one ISO-8859-1 byte and decodes those bytes as GBK, recovering GBK text
	 * that was read as Latin-1; chars above U+00FF become '?' bytes. Any exception, including the
	 * NullPointerException from a null argument, is logged and the argument is returned unchanged.
	 */
	public static String CNfromMySQL(String mysqlString) {
		try {
			return (new String(mysqlString.getBytes("8859_1"), "GBK"));
		} catch (Exception ex) {
			LOGGER.error("8859_1 to GBK not supported. Use original encoding.", ex);
			return mysqlString;
		}
	}

}
