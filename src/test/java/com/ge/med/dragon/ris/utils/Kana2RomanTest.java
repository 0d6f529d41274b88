/*
 * Checks that Kana2Roman turns hiragana and katakana into Hepburn-style romaji, capitalising each
 * word and keeping other characters.
 */
package com.ge.med.dragon.ris.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Kana2RomanTest {

	@Test
	public void hiraganaAndKatakanaGiveHepburn() {
		// The ideographic space U+3000 comes out as a plain space.
		assertEquals("Yamada Tarou", Kana2Roman.kana2Roman("やまだ\u3000たろう"));
		assertEquals("Kyouto", Kana2Roman.kana2Roman("キョウト"));
		assertEquals("Shinbun", Kana2Roman.kana2Roman("しんぶん"));
		assertEquals("Fairu", Kana2Roman.kana2Roman("ファイル"));
	}

	@Test
	public void smallTsuAndLongSoundMark() {
		assertEquals("Gakkou", Kana2Roman.kana2Roman("がっこう"));
		assertEquals("Matchi", Kana2Roman.kana2Roman("マッチ"));
		// Each long-sound mark repeats the vowel before it, so コー gives Koo.
		assertEquals("Koohii", Kana2Roman.kana2Roman("コーヒー"));
	}

	@Test
	public void otherTextIsKept() {
		assertEquals("Suzuki^Ichirou", Kana2Roman.kana2Roman("すずき^いちろう"));
		assertEquals("山田", Kana2Roman.kana2Roman("山田"));
	}
}
