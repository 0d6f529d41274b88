package com.ge.med.util.converter;

import com.ge.med.dragon.rispacs.utils.Messages;
import com.ge.med.util.LanguageUtil;

/**
 * Patient gender: the labels RIS stores (the GenderConverter.gender.* texts of the rispacs
 * utilities' messages) and the DICOM codes M, F and O that the archives use.
 */
public class GenderConverter implements IValueConverter {

	private static final String MALE = "M";

	private static final String FEMALE = "F";

	private static final String OTHER = "O";

	/**
	 * The code of a RIS label, matched without regard to case; other spellings (such as 男 or
	 * "m") are read as {@link LanguageUtil#getEnSex(String)} reads them, which gives "O" for
	 * anything unknown. Null stays null and "" stays "".
	 */
	public String RISToEA(String value) {
		// Blank input comes back untrimmed, so "  " stays "  ".
		if (value == null || value.trim().length() == 0) {
			return value;
		}
		// Labels are compared after trimming, so surrounding spaces do not matter.
		String gender = value.trim();
		if (gender.equalsIgnoreCase(Messages.getString("GenderConverter.gender.male"))) {
			return MALE;
		}
		if (gender.equalsIgnoreCase(Messages.getString("GenderConverter.gender.female"))) {
			return FEMALE;
		}
		// Two labels read as unknown, but EAToRIS always answers with the first, so unknow1 does
		// not survive a round trip.
		if (gender.equalsIgnoreCase(Messages.getString("GenderConverter.gender.unknow"))
				|| gender.equalsIgnoreCase(Messages.getString("GenderConverter.gender.unknow1"))) {
			return OTHER;
		}
		return LanguageUtil.getEnSex(gender);
	}

	/**
	 * The RIS label of a DICOM code (M, F, O, in any case); any other value is passed on
	 * unchanged.
	 */
	public String EAToRIS(String value) {
		if (value == null) {
			return null;
		}
		String code = value.trim();
		if (MALE.equalsIgnoreCase(code)) {
			return Messages.getString("GenderConverter.gender.male");
		}
		if (FEMALE.equalsIgnoreCase(code)) {
			return Messages.getString("GenderConverter.gender.female");
		}
		if (OTHER.equalsIgnoreCase(code)) {
			return Messages.getString("GenderConverter.gender.unknow");
		}
		// The untrimmed value is returned, not the trimmed code.
		return value;
	}

	/**
	 * The IW PACS keeps DICOM codes, so this is {@link #EAToRIS(String)}.
	 */
	public String IWToRIS(String value) {
		return EAToRIS(value);
	}
}
