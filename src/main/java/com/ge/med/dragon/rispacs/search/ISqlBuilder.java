/*
 * Supplies one fragment of SQL text for a search statement.
 */
package com.ge.med.dragon.rispacs.search;

public interface ISqlBuilder {
    String getSql();
}
