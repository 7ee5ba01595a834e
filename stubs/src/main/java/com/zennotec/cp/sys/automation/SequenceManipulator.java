/*
 * Stand-in for the panel platform's sequence manipulator service.
 */
package com.zennotec.cp.sys.automation;

public interface SequenceManipulator {
}
