/*
 * Stand-in for the panel platform's periodical timer service.
 */
package com.zennotec.cp.sys.automation;

public interface PeriodicalTimer {
}
