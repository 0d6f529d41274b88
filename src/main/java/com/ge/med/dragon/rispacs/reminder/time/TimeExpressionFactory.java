/*
 * Maps an integer type code to a time calculator: 1 gives the working-hours variant and 2 the
 * plain-clock variant.
 */
package com.ge.med.dragon.rispacs.reminder.time;

public final class TimeExpressionFactory {

    private TimeExpressionFactory() {
    }

    public static ITimeExpression getTimeExpression(int type) {
        switch (type) {
            case 1: {
                return new WorkTimeExpression();
            }
            case 2: {
                return new RealTimeExpression();
            }
        }
        // Any other code yields null, so callers must check before calling getTime.
        return null;
    }
}
