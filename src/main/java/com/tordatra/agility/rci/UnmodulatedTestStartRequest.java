package com.tordatra.agility.rci;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;

public class UnmodulatedTestStartRequest extends TestModeRequest {
	
	@Override
	public void execute0() throws Exception {
		// Writes 0x07 to presetConfigs (register 0x34), retrying up to five times, 7 s apart.
		new Retryer("start unmodulated", 5, 7000) {
			@Override
			void execute() throws Exception { 
				open();
				writeShort(RadioMdbInfo.presetConfigs, 0x07);
			}
		}.go();
	}
	
}
