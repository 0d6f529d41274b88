package com.ge.med.rispacs.pacsadapter.database;

/**
 * The Class Column.
 * value object for a dataserver column
 * 
 */
public class Column {

    /** The jdbc type. */
    private int jdbcType = 0;

    /** The name. */
    private String name;

    /** The label. */
    private String label;

    /** Is the column displayed. */
    private boolean displayed;

    /** The length of the column. */
    private int length;

    /**
     * Instantiates a new column.
     *
     * @param colName the colName
     * @param jdbcTypeParam the jdbcType of the column
     */
    public Column(String colName, int jdbcTypeParam) {
        // Label, displayed and length stay at their defaults (null, false, 0) until their setters
        // are called.
        this.name = colName;
        this.jdbcType = jdbcTypeParam;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label.
     *
     * @param label the new label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Checks if is displayed.
     *
     * @return true, if is displayed
     */
    public boolean isDisplayed() {
        return displayed;
    }

    /**
     * Sets the displayed.
     *
     * @param displayed the new displayed
     */
    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    /**
     * Gets the jDBC type.
     *
     * @return jdbcType the type of the column
     */
    public int getJDBCType() {
        // This holds a java.sql.Types code; Dataserver reads DATE, TIME and TIMESTAMP columns as
        // timestamps because of it.
        return jdbcType;
    }

    /**
     * Gets the length.
     *
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * Sets the length.
     *
     * @param length the new length
     */
    public void setLength(int length) {
        this.length = length;
    }
}
