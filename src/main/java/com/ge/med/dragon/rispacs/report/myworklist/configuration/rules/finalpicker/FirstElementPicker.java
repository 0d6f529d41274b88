/*
 * Picks the final doctor by returning the first list entry; on an empty list get(0) throws
 * IndexOutOfBoundsException.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules.finalpicker;

import com.ge.med.dragon.rispacs.report.myworklist.FinalDoctorPicker;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;

import java.util.List;

public class FirstElementPicker implements FinalDoctorPicker {

	@Override
	public Doctor pick(final List<Doctor> doctors) {
		return doctors.get(0);
	}

}
