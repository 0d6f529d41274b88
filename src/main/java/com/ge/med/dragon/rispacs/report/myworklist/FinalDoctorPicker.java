package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;

import java.util.List;

/**
 * Chooses the single owner from the candidates that remain after the rules have run.
 */
public interface FinalDoctorPicker {

    /**
     *
     * @param doctors  doctor list
     * @return  the final selected doctor
     */
    Doctor pick(List<Doctor> doctors);
}
