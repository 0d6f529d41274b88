package com.ge.med.dragon.rispacs.message.context;

import com.ge.med.dragon.rispacs.modalityscheduleperiod.ReserveSchedulePeriod;

import java.util.Comparator;

/**
 * A reserved schedule period change to be published over JMS.
 */
public class RISReservedPeriodContext extends MessageContext {

	/**
	 * Two messages are the same while queued when they are about the same reserved period and
	 * action.
	 */
	public static final Comparator<RISReservedPeriodContext> COMPARATOR = new Comparator<RISReservedPeriodContext>() {
		@Override
		public int compare(RISReservedPeriodContext first, RISReservedPeriodContext second) {
			// Both periods must be non-null or this throws. Integer.compare avoids the overflow
			// that subtracting two far-apart IDs could give.
			int result = Integer.compare(first.getPeriod().getReservePeriodID(), second.getPeriod().getReservePeriodID());
			if (result == 0) {
				// Reuses the null-tolerant text compare, so a null action type is allowed.
				result = RISExamJMSContext.compareText(first.getActionType(), second.getActionType());
			}
			return result;
		}
	};

	private final ReserveSchedulePeriod period;

	private final String actionType;

	public RISReservedPeriodContext(ReserveSchedulePeriod period, String actionType) {
		this.period = period;
		this.actionType = actionType;
	}

	public ReserveSchedulePeriod getPeriod() {
		return period;
	}

	public String getActionType() {
		return actionType;
	}

	@Override
	public String toString() {
		// Leaves the period out. The message is null until the builder has run.
		return "RISReservedPeriodContext[actionType=" + actionType + ", message=" + getMessage() + "]";
	}
}
