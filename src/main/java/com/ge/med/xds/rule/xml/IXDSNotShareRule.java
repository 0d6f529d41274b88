/*
 * Single yes/no check of whether something must not be shared.
 */
package com.ge.med.xds.rule.xml;

public interface IXDSNotShareRule {
    boolean notShareReport();
}
