/*
 * Maps a main table name to the object that builds its join clause from a list of table signs.
 */
package com.ge.med.dragon.rispacs.search;

import java.util.List;

import org.apache.log4j.Logger;

public interface ITableJoiner {

    String getJoinClause(List signs, String joinType);

    static final class Factory {

        private static final Logger LOGGER = Logger.getLogger(Factory.class);

        private Factory() {

        }
        /**
         * Exact names are checked first, and each call for them creates a new joiner. Other names
         * fall back to KnownTables, which matches by prefix and returns the joiner stored when the
         * table was registered. Names with no match are logged and give null.
         */
        public static ITableJoiner getInstance(String mainTable) {
            if (mainTable.equals("ExamInfo"))
                return new ExamInfoTableJoiner();
            if (mainTable.equals("ReportAction"))
                return new ReportActionTableJoiner();
            if (mainTable.equals("PatientInfo"))
                return new PatientInfoTableJoiner();
            if (mainTable.equals("PrintJob"))
                return new PrintJobTableJoiner();
            if (mainTable.equals("ExamPRecord"))
                return new RecordTableJoiner();

            if (KnownTables.INSTANCE.isKnownTable(mainTable)) {
                return KnownTables.INSTANCE.table(mainTable).joiner();
            }

            LOGGER.error("The ITableJoiner is not defined.");
            return null;
        }
    }
}
