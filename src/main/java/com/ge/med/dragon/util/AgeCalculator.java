package com.ge.med.dragon.util;

import com.ge.med.dragon.date.Age;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * Works out ages from birthdays.
 */
public final class AgeCalculator {

	private AgeCalculator() {
	}

	/**
	 * The age today of someone born on birthday, in whole years, months and days (the calendar
	 * difference, so born 1990-03-20 gives 30 years 0 months 1 day on 2020-03-21). A null
	 * birthday or one after today throws IllegalArgumentException.
	 */
	public static Age birth2Age(Date birthday) {
		return birth2Age(birthday, LocalDate.now());
	}

	/**
	 * Takes today as a parameter so a fixed date can be used in place of the clock.
	 */
	static Age birth2Age(Date birthday, LocalDate today) {
		if (birthday == null) {
			throw new IllegalArgumentException("No birthday given");
		}
		// Converted in the system default zone, the same zone LocalDate.now() uses, so birthday
		// and today are compared as local dates.
		LocalDate birth = Instant.ofEpochMilli(birthday.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
		if (birth.isAfter(today)) {
			throw new IllegalArgumentException("The birthday " + birth + " is after today " + today);
		}
		// Calendar difference: born 2020-01-31, today 2020-02-29 gives 0 months 29 days.
		Period period = Period.between(birth, today);
		return new Age(period.getYears(), period.getMonths(), period.getDays());
	}
}
