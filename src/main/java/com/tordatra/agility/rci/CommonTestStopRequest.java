/*
 * Test-mode request whose only work is the inherited commonStop step.
 */
package com.tordatra.agility.rci;

public class CommonTestStopRequest extends TestModeRequest {
	public void execute0() throws Exception {
		commonStop();
	}
}
