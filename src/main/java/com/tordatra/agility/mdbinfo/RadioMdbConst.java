/*
 * Groups integer constants for node types, TMAC modes, data-path protocols, ALARM_BIT values 0 to
 * 5 and LCMODE values. MAX_CENTER_FREQ is the largest unsigned 32-bit value, 2^32 − 1.
 */
package com.tordatra.agility.mdbinfo;

public interface RadioMdbConst {
	int NODE_TYPE_REMOTE = 0;
	int NODE_TYPE_HUB = 1;
	int NODE_TYPE_MC_TR = 2;
	int NODE_TYPE_MC_RO = 3;
	int NODE_TYPE_MC_TC = 4;

	int TMAC_NONE = 0;
	int TMAC_POLLSELECT = 1;
	int TMAC_HYBRID = 2;
	int TMAC_MULTICHANNEL = 3;

	long MAX_CENTER_FREQ = 4294967295L;
	
	int DP_PROTO_TRANS = 0;
	int DP_PROTO_DFS  = 1;
	
	int ALARM_BIT_VSWR = 0;
	int ALARM_BIT_PA = 1;
	int ALARM_BIT_SYNTH = 2;
	int ALARM_BIT_RSSI = 3;
	int ALARM_BIT_TEMP = 4;
	int ALARM_BIT_CONFIG = 5;
	
	int LCMODE_DISABLED =0 ;
	int LCMODE_AES128CCM_PSK =1 ;

}
