/*
 * Declares how search-condition fields are parsed, plus a factory that picks the implementation by
 * type name.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.rispacs.pacsadapter.PACSFieldParser;

import org.apache.log4j.Logger;

public interface IFieldParser {
    final static String RIS = "RIS";
    final static String CPACS = "CPACS";

    static final class Factory {
        private static final Logger LOGGER = Logger.getLogger(Factory.class);

        private Factory() {
        }

        /**
         * "CPACS" gives a new PACSFieldParser and "RIS" a new RISFieldParser. Any other value is
         * logged and null is returned, and a null type throws NullPointerException from
         * type.equals.
         */
        public static IFieldParser getInstance(String type) {
            if (type.equals(CPACS)) {
                return new PACSFieldParser();
            }
            else if (type.equals(RIS)) {
                return new RISFieldParser();
            }
            else {
                LOGGER.error("Invalid Type for FieldParser");
                return null;
            }
        }
    }

    String[] getFieldAndRelation(String tag, String condition);

    String getConditionClause(String ris2Pacs, String relation, String condition);

}
