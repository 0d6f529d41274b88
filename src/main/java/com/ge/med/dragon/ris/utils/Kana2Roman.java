package com.ge.med.dragon.ris.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Romanises Japanese kana (hiragana and katakana) in the Hepburn system, for the alphabetic form
 * of names. Long vowels written with kana are kept letter for letter (たろう gives "tarou"), the
 * katakana long sound mark repeats the vowel before it, a small tsu doubles the next consonant
 * ("tch" before "ch") and ん is always "n". Each word starts with a capital letter, as in the
 * DICOM example "Yamada^Tarou"; a word starts at the beginning of the text or after a character
 * that is not a letter. Characters that are not kana are kept, except that the ideographic space
 * becomes a plain space.
 */
public final class Kana2Roman {

	/**
	 * Keys are one or two hiragana characters. The map is filled once in the static block and only
	 * read afterwards.
	 */
	private static final Map<String, String> TABLE = new HashMap<String, String>();

	private static final char SMALL_TSU = '\u3063';

	private static final char LONG_SOUND_MARK = '\u30FC';

	private static final char IDEOGRAPHIC_SPACE = '\u3000';

	static {
		// Only hiragana keys are needed because katakana is turned into hiragana first. A kana
		// followed by a small kana forms a two-character key.
		String[] pairs = {
			"あ", "a", "い", "i", "う", "u", "え", "e", "お", "o",
			"か", "ka", "き", "ki", "く", "ku", "け", "ke", "こ", "ko",
			"さ", "sa", "し", "shi", "す", "su", "せ", "se", "そ", "so",
			"た", "ta", "ち", "chi", "つ", "tsu", "て", "te", "と", "to",
			"な", "na", "に", "ni", "ぬ", "nu", "ね", "ne", "の", "no",
			"は", "ha", "ひ", "hi", "ふ", "fu", "へ", "he", "ほ", "ho",
			"ま", "ma", "み", "mi", "む", "mu", "め", "me", "も", "mo",
			"や", "ya", "ゆ", "yu", "よ", "yo",
			"ら", "ra", "り", "ri", "る", "ru", "れ", "re", "ろ", "ro",
			"わ", "wa", "ゐ", "i", "ゑ", "e", "を", "o", "ん", "n",
			"が", "ga", "ぎ", "gi", "ぐ", "gu", "げ", "ge", "ご", "go",
			"ざ", "za", "じ", "ji", "ず", "zu", "ぜ", "ze", "ぞ", "zo",
			"だ", "da", "ぢ", "ji", "づ", "zu", "で", "de", "ど", "do",
			"ば", "ba", "び", "bi", "ぶ", "bu", "べ", "be", "ぼ", "bo",
			"ぱ", "pa", "ぴ", "pi", "ぷ", "pu", "ぺ", "pe", "ぽ", "po",
			"ゔ", "vu",
			"ぁ", "a", "ぃ", "i", "ぅ", "u", "ぇ", "e", "ぉ", "o",
			"ゃ", "ya", "ゅ", "yu", "ょ", "yo", "ゎ", "wa", "ゕ", "ka", "ゖ", "ke",
			"きゃ", "kya", "きゅ", "kyu", "きょ", "kyo",
			"しゃ", "sha", "しゅ", "shu", "しょ", "sho", "しぇ", "she",
			"ちゃ", "cha", "ちゅ", "chu", "ちょ", "cho", "ちぇ", "che",
			"にゃ", "nya", "にゅ", "nyu", "にょ", "nyo",
			"ひゃ", "hya", "ひゅ", "hyu", "ひょ", "hyo",
			"みゃ", "mya", "みゅ", "myu", "みょ", "myo",
			"りゃ", "rya", "りゅ", "ryu", "りょ", "ryo",
			"ぎゃ", "gya", "ぎゅ", "gyu", "ぎょ", "gyo",
			"じゃ", "ja", "じゅ", "ju", "じょ", "jo", "じぇ", "je",
			"ぢゃ", "ja", "ぢゅ", "ju", "ぢょ", "jo",
			"びゃ", "bya", "びゅ", "byu", "びょ", "byo",
			"ぴゃ", "pya", "ぴゅ", "pyu", "ぴょ", "pyo",
			"ふぁ", "fa", "ふぃ", "fi", "ふぇ", "fe", "ふぉ", "fo",
			"てぃ", "ti", "でぃ", "di", "とぅ", "tu", "どぅ", "du",
			"つぁ", "tsa", "つぃ", "tsi", "つぇ", "tse", "つぉ", "tso",
			"うぃ", "wi", "うぇ", "we", "うぉ", "wo",
			"ゔぁ", "va", "ゔぃ", "vi", "ゔぇ", "ve", "ゔぉ", "vo",
		};
		// If a key were listed twice, the later pair would win.
		for (int i = 0; i < pairs.length; i += 2) {
			TABLE.put(pairs[i], pairs[i + 1]);
		}
	}

	private Kana2Roman() {
	}

	/**
	 * The romaji of the kana in the text: "やまだ　たろう" gives "Yamada Tarou", "キョウト" gives
	 * "Kyouto", "がっこう" gives "Gakkou". Null gives null.
	 */
	public static String kana2Roman(String kana) {
		if (kana == null) {
			return null;
		}
		// After this step, ッ has become っ (SMALL_TSU). The long sound mark U+30FC lies outside
		// ァ..ヶ, so it survives for the check below.
		String text = toHiragana(kana);
		StringBuilder sb = new StringBuilder(text.length() * 3);
		boolean doubleNext = false;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// A small tsu adds no letters itself; it only flags the next syllable. Several in a
			// row still double only once.
			if (c == SMALL_TSU) {
				doubleNext = true;
				i++;
				continue;
			}
			String romaji = null;
			// The two-character key is tried first, so きゃ gives "kya" rather than "kiya".
			if (i + 1 < text.length()) {
				romaji = TABLE.get(text.substring(i, i + 2));
			}
			int length = 2;
			if (romaji == null) {
				romaji = TABLE.get(String.valueOf(c));
				length = 1;
			}
			if (romaji != null) {
				// Vowels and "n" are never doubled. A "ch" syllable gets a "t": っち gives "tchi",
				// while っか gives "kka".
				if (doubleNext && "aiueon".indexOf(romaji.charAt(0)) < 0) {
					romaji = (romaji.startsWith("ch") ? 't' : romaji.charAt(0)) + romaji;
				}
				appendWord(sb, romaji);
				i += length;
			} else if (c == LONG_SOUND_MARK) {
				// Example: カー becomes "Ka" and then "Kaa". After ん ("n") or a non-kana character
				// there is no vowel, so the mark is dropped.
				char vowel = lastVowel(sb);
				if (vowel != 0) {
					sb.append(vowel);
				}
				i++;
			} else {
				sb.append(c == IDEOGRAPHIC_SPACE ? ' ' : c);
				i++;
			}
			// The flag is cleared after any character. A small tsu before a space, a long sound
			// mark or the end of the text is therefore lost.
			doubleNext = false;
		}
		return sb.toString();
	}

	/** Katakana (ァ to ヶ) become the matching hiragana; other characters stay. */
	private static String toHiragana(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '\u30A1' && c <= '\u30F6') {
				// ァ..ヶ lie exactly 0x60 above their hiragana: ア U+30A2 minus 0x60 gives あ U+3042.
				sb.append((char) (c - 0x60));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void appendWord(StringBuilder sb, String romaji) {
		// Digits, spaces and "^" start a word, but kanji count as letters. Romaji that follows a
		// kanji is therefore not capitalised.
		boolean wordStart = sb.length() == 0 || !Character.isLetter(sb.charAt(sb.length() - 1));
		if (wordStart) {
			sb.append(Character.toUpperCase(romaji.charAt(0))).append(romaji, 1, romaji.length());
		} else {
			sb.append(romaji);
		}
	}

	private static char lastVowel(StringBuilder sb) {
		if (sb.length() == 0) {
			return 0;
		}
		char c = Character.toLowerCase(sb.charAt(sb.length() - 1));
		// The vowel is lower-cased so that アー gives "Aa", not "AA".
		return "aiueo".indexOf(c) >= 0 ? c : 0;
	}
}
