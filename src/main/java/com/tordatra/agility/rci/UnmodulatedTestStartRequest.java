package com.tordatra.agility.rci;

public class UnmodulatedTestStartRequest extends TestModeRequest {
	
	@Override
	public void execute0() throws Exception {
		// Writes 0x07 to register 0x34, retrying up to five times, 7 s apart.
		new Retryer("start unmodulated", 5, 7000) {
			@Override
			void execute() throws Exception { 
				open();
				writeShort(0x34, 0x07);
			}
		}.go();
	}
	
}
