/*
 * Puts a radio into modulated test mode in three ordered steps, each in its own Retryer. It writes
 * preset config 6, then 10, and checks each by reading it back. It then writes the bit rate and
 * resets. Any bit rate other than 6250000 is first replaced by 3125000.
 */
package com.tordatra.agility.rci;

import com.tordatra.agility.mdbinfo.RadioMdbInfo;

public class ModulatedTestStartRequest extends TestModeRequest {

	public void execute0() throws Exception {
		if (bitrate != 6250000)
			bitrate = 3125000;
		new Retryer("start modulated(1)", 5, 7000) { //$NON-NLS-1$
			void execute() throws Exception {
				open();
				// config 6
				writeShort(RadioMdbInfo.presetConfigs, 6);
				if (readShort(RadioMdbInfo.presetConfigs) != 6)
					throw new Exception("presetConfigs readback incorrect"); //$NON-NLS-1$
			}
		}.go();
		new Retryer("start modulated(2)", 5, 7000) { //$NON-NLS-1$
			void execute() throws Exception {
				open();
				// config 10
				writeShort(RadioMdbInfo.presetConfigs, 10);
				if (readShort(RadioMdbInfo.presetConfigs) != 10)
					throw new Exception("presetConfigs readback incorrect"); //$NON-NLS-1$
			}
		}.go();
		new Retryer("start modulated(3)", 5, 7000) { //$NON-NLS-1$
			void execute() throws Exception {
				open();
				// set bit rate
				writeLong(RadioMdbInfo.bitrateLo, bitrate);
				reset();
			}
		}.go();
	}
}
