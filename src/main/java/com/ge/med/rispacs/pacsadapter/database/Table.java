/*
 * Holds query results as column descriptors plus rows of string cells; addRow keeps only rows
 * whose width matches the column list, and callers read rows back by index or as the whole live
 * list.
 */
package com.ge.med.rispacs.pacsadapter.database;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Table {
    private static final Logger LOGGER = Logger.getLogger(Table.class);
    
    List<Column> columns;
    List<List<String>> rows = new ArrayList<List<String>>();
    int numCols;
    
    public Table() {
        columns = new ArrayList<Column>();
    }
    
    /**
     * The caller's list is kept, not copied, so addColumn grows it; numCols is set only here and
     * does not follow later addColumn calls.
     */
    public Table(final List<Column> columnHeader) {
        if (columnHeader != null) {
            numCols = columnHeader.size();
            columns = columnHeader;
        }
    }
    
    public void addColumn(final Column column) {
        if (columns != null) {
            columns.add(column);
        }
    }
    
    public Column getColumn(final int columnNumber) {
        if (columns != null) {
            return columns.get(columnNumber);
        } else
            return null;
    }
    
    public List<Column> getColumns() {
        return columns;
    }
    
    /**
     * A row with a different cell count is dropped without notice, e.g. a 3-cell row in a 2-column
     * table is never stored.
     */
    public void addRow(final List<String> row) {
        if (row.size() == columns.size()) {
            rows.add(row);
        }
    }
    
    public List getRowAt(final int rowNumber) {
        return rows.get(rowNumber);
    }
    
    public String getElementAt(final int rowNumber, final int colNumber) {
        final List row = rows.get(rowNumber);
        return (String) row.get(colNumber);
    }
    
    public List<List<String>> getRows() {
        return (rows == null ? new ArrayList<List<String>>() : rows);
    }
    
    public int size() {
        if (rows != null) {
            return rows.size();
        } else {
            return 0;
        }
    }
    
}
