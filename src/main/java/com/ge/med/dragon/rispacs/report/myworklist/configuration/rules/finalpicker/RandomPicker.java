/*
 * Picks the final doctor at a pseudo-random position in the list and returns null when the list is
 * empty.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules.finalpicker;

import com.ge.med.dragon.rispacs.report.myworklist.FinalDoctorPicker;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;

import java.util.List;

public class RandomPicker implements FinalDoctorPicker {

	@Override
	public Doctor pick(final List<Doctor> doctors) {
		if (doctors.isEmpty()) return null;
		// The random value scaled to 0..999 is taken modulo the size; for example, 0.4567 gives
		// 456, and with 3 doctors that is index 0.
		final int index = (int) (1000 * Math.random()) % doctors.size();
		return doctors.get(index);
	}

}
