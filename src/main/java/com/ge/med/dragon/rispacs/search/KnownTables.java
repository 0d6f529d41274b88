/*
 * Holds a process-wide registry of extra searchable tables, each pairing a name prefix with its
 * joiner and field parser. It is a single-value enum, so INSTANCE is the only registry. Tables are
 * built with Builder and added through addKnownTable, and lookups walk the list in insertion
 * order.
 */
package com.ge.med.dragon.rispacs.search;

import java.util.ArrayList;
import java.util.List;

public enum KnownTables {
    INSTANCE;

    static public class Table {
        private final String name;
        private final ITableJoiner joiner;
        private final IFieldParser parser;

        public Table(String name, ITableJoiner joiner, IFieldParser parser) {
            this.name = name;
            this.joiner = joiner;
            this.parser = parser;
        }

        public ITableJoiner joiner() {
            return joiner;
        }

        public String name() {
            return name;
        }

        public IFieldParser parser() {
            return parser;
        }

    }

    private final List<Table> knownTables = new ArrayList<Table>();

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Matching is by prefix: a table registered as "Foo" also matches "FooBar". When several
     * entries match, the one added first wins; duplicate entries are kept.
     */
    public boolean isKnownTable(String name) {
        for (Table table : knownTables) {
            if (name.startsWith(table.name()))
                return true;
        }
        return false;
    }

    public void addKnownTable(Table table) {
        knownTables.add(table);
    }

    public Table table(String name) {
        for (Table table : knownTables) {
            if (name.startsWith(table.name()))
                return table;
        }
        return null;
    }

    public static class Builder {
        private String name;
        private ITableJoiner joiner;
        private IFieldParser parser;

        /**
         * Any field never set stays null in the built Table.
         */
        public Table build() {
            return new Table(name, joiner, parser);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder joiner(ITableJoiner joiner) {
            this.joiner = joiner;
            return this;
        }

        public Builder parser(IFieldParser parser) {
            this.parser = parser;
            return this;
        }

    }
}
