/*
 * Kinds of exam change stored in backup change records.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

public enum ExamChangeType {
    NEW, UPDATE, DELETE;
}
