package com.tordatra.agility.mdbinfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Register index map for the radio MDB. Each constant is a register index. Each 32-bit quantity
 * takes two adjacent indexes, Lo first and Hi at Lo + 1. The info table refers only to the Lo
 * index and marks it long. Both getMdbVariableNameByIndex and main compute the Hi index as Lo + 1,
 * so a Lo/Hi pair must stay adjacent and in that order; for example bitrateLo = 2 means bitrateHi
 * must be 3.
 */
public class RadioMdbInfo {

    public static final int modulation = 1;          // "Radio Modulation: See Radio Modulation below",
    public static final int bitrateLo = 2;           // "Radio Data Rate in units of bits per second. The value is a 32 bit value with the upper portion in BITRATEHI and the lower portion in BITRATELO.",
    public static final int bitrateHi = 3;           // "See BITRATELO description above.",
    public static final int centerFreqLo = 4;        // "The Radio Center Frequency in units of Hz stored as a 32 bit number. CENTERFREQHI is the most significant portion of the number",
    public static final int centerFreqHi = 5;        // "The Radio Center Frequency least significant portion.",
    public static final int bloopBW = 6;             // "Bit Sync Loop Bandwidth expressed as a fraction of the symbol rate. This is a left justified unsigned fractional number. See Left Justified Unsigned Fractions",
    public static final int cloopBW = 7;             // "Carrier Loop Bandwidth expressed as a fraction of the symbol rate. This is a left justified unsigned fractional number. See Left Justified Unsigned Fractions",
    public static final int ifAgcLoopTC = 8;         // "IF AGC Loop time constant in units of symbol periods",
    public static final int ifAgcSetpoint = 9;       // "IF AGC Threshold set point expressed in dB below full scale.",
    public static final int ifBWLo = 10;             // "IF Bandwidth is in units of Hz and stored as a 32 bit number. IFBWHI is the most significant portion of the number.",
    public static final int ifBWHi = 11;             // "IF Bandwidth least significant portion",
    public static final int demodAgcLoopTC = 12;     // "Demod AGC Loop time constant in units of symbol periods",
    public static final int demodAgcSetpoint = 13;   // "Demod AGC Threshold set point expressed in dB below full scale.",
    public static final int fecMode = 14;            // "Forward Error Correction (FEC) mode. See FEC Mode below.",
    public static final int txPower = 15;            // "Radio Transmit Power Level in tenths of a dB (17.0 to 32.0 dBm). See Transmit Power Control below.",
    public static final int burstUWLo = 16;          // "Burst Mode Unique Word, most significant portion. Used if Burst Mode enabled. If non-zero then this value is used as the unique word. If zero then hardware default is used.",
    public static final int burstUWHi = 17;          // ". Burst Mode Unique word, least significant portion.",
    public static final int nodeType = 18;           // "Radio network node type. See Radio Node Type below.",
    public static final int fskThreshold = 19;       // "Used in FSK/4FSK modes to define decision thresholds.",
    /**
     * Index 20 is not assigned; extRelayDisable follows fskThreshold (19) at 21.
     */
    public static final int extRelayDisable = 21;    // "External Relay Disable for external IP based IO module",
    public static final int rssi = 22;               // "The Received Signal Strength Indication in dB from the last packet received.",
    public static final int ber = 23;                // "Bit Error Rate estimate in parts per million",
    public static final int temp = 24;               // "Internal temperature measurement in degrees centigrade",
    public static final int alarm = 25;              // "Alarm status variable. See Alarm Status",
    public static final int bootProtocol = 26;       // "Boot Protocol Selection: Bit 0: 0 = Static IP, 1 = DHCP supplied Bit 1: 0 = use ntpServerAddress for NTP, 1 = use pool.ntp.org for NTP",
    public static final int ipAddressLo = 27;        // "Lower 16 bits of Static IP address for the Ethernet Port. The IP address is stored in network order. See IP Addresses.",
    public static final int ipAddressHi = 28;        // "Upper 16 bits of Static IP address for Ethernet Port.",
    public static final int netMaskLo = 29;          // "Lower 16 bits of the netmask. See IP Addresses.",
    public static final int netMaskHi = 30;          // "Upper 16 bits of the netmask.",
    public static final int gatewayLo = 31;          // "Lower 16 bits of the gateway address. IP Addresses.",
    public static final int gatewayHi = 32;          // "Upper 16 bits of the gateway address.",
    public static final int bridgeEther = 33;        // "Ethernet Bridging Mode. If non-zero the Ethernet interface is bridged with the Radio to send and receive Ethernet Packets over the wireless link.",
    public static final int dataPortMode = 34;       // "Data serial port mode. See Serial Port Modes below.",
    public static final int dataPortProtocol = 35;   // "Data serial port protocol. See Data Port Protocols below.",
    /**
     * The 48-bit Ethernet address takes three single registers (46, 47, 48) rather than a long
     * pair. Their table names already end in Lo, Mid and Hi, and getMdbVariableNameByIndex returns
     * them unchanged.
     */
    public static final int nmsPortMode = 36;        // "Network management system port mode. For radios that provide a separate serial port for network management. See Serial Port Modes below.",
    public static final int fskDeviation = 37;       // "FSK Deviation as a percentage of symbol rate.",
    public static final int broadcastAddrLo = 38;    // "Lower 16 bits of IP Broadcast address. See IP Addresses",
    public static final int broadcastAddrHi = 39;    // "Upper 16 bits of IP Broadcast address.",
    public static final int serverAddrLo = 40;       // "Lower 16 bits of IP Server address. IP Addresses",
    public static final int serverAddrHi = 41;       // "Upper 16 bits of IP Server address.",
    public static final int flashUpdate = 42;        // "Setting any value to this variable causes the radio to attempt a code update via tftp to the server address above. The processor attempts to download a main.bin from the server.",
    public static final int xilinxUpdate = 43;       // "Setting any value to this variable causes the radio to attempt a xilinx code update via tftp to the server address above. The processor attempts to download a fpga.bin file from the server.",
    public static final int restartNetwork = 44;     // "Setting any value to this variable causes a network restart. This can be used to force the radio to start using changes to the network settings above.",
    public static final int rfStatus = 45;           // "contains the status bits from the RF Board.",
    public static final int ethAddressLo = 46;       // "Reports the Ethernet address. See Ethernet Address",
    public static final int ethAddressMid = 47;      // "Reports the Ethernet address. See Ethernet Address",
    public static final int ethAddressHi = 48;       // "Reports the Ethernet address. See Ethernet Address",
    public static final int modemOptions = 49;       // "Modem mode of operation. See Modem Options",
    public static final int tempLoThreshold = 50;    // "Temperature Fault Low Threshold in degrees C.",
    public static final int tempHiThreshold = 51;    // "Temperature Fault Hi Threshold in degress C.",
    public static final int presetConfigs = 52;      // "Preset Configurations for the radio including bit rates and filters. See Preset Configurations",
    public static final int resetBoard = 53;         // "Reset the board",
    public static final int rfSerialNumber = 54;     // "RF Board Serial Number",
    public static final int rfType = 55;            // "RF Board Type (Band of Operation). See Rf Type",
    public static final int dbSerialNumber = 56;     // "Digital Board Serial Number",
    public static final int dbCpuVersion = 57;       // "CPU Firmware Version Number",
    public static final int fpgaVersion = 58;        // "FPGA Version Number",
    public static final int rfMcuVersion = 59;       // "RF Board MCU Firmware Version",
    public static final int radioSerialNumber = 60;  // "Overall Product Serial Number",
    public static final int radioMacType = 61;       // "Radio Mac Layer to use. See Radio Mac Type",
    public static final int radioBootProtocol = 62;  // "Radio Ethernet Interface Boot Protocol Selection 0 = Static IP, 1 = DHCP supplied",
    public static final int radioIpAddressLo = 63;   // "Radio Ethernet Interface Lower 16 bits of Static IP address for the Ethernet Port. The IP address is stored in network order. See IP Addresses.",
    public static final int radioIpAddressHi = 64;   // "Radio Ethernet Interface Upper 16 bits of Static IP address for Ethernet Port.",
    public static final int radioNetMaskLo = 65;     // "Radio Ethernet Interface Lower 16 bits of the netmask. See IP Addresses.",
    public static final int radioNetMaskHi = 66;     // "Radio Ethernet Interface Upper 16 bits of the netmask.",
    public static final int radioGatewayLo = 67;     // "Radio Ethernet Interface Lower 16 bits of the gateway address. IP Addresses.",
    public static final int radioGatewayHi = 68;     // "Radio Ethernet Interface Upper 16 bits of the gateway address.",
    public static final int radioBroadcastAddrLo = 69; // "Radio Ethernet Interface Lower 16 bits of IP Broadcast address. See IP Addresses",
    public static final int radioBroadcastAddrHi = 70; // "Radio Ethernet Interface Upper 16 bits of IP Broadcast address.",
    public static final int latitudeLo = 71;         // "Lower 16 bits of latitude coordinate of radio location",
    public static final int latitudeHi = 72;         // "Upper 16 bits of latitude coordinate of radio location",
    public static final int longitudeLo = 73;        // "Lower 16 bits of longitude coordinate of radio location",
    public static final int longitudeHi = 74;        // "Upper 16 bits of longitude coordinate of radio location",
    /**
     * Eight separate single registers, 75 to 82, each with its own table entry, rather than one
     * multi-register variable. Moving or renumbering one of them breaks the run of eight
     * consecutive indexes.
     */
    public static final int friendlyName0 = 75;      // "First location of 8 registers to store a friendly name for this radio",
    public static final int friendlyName1 = 76;      // "Continued friendly name for this radio",
    public static final int friendlyName2 = 77;      // "Continued friendly name for this radio",
    public static final int friendlyName3 = 78;      // "Continued friendly name for this radio",
    public static final int friendlyName4 = 79;      // "Continued friendly name for this radio",
    public static final int friendlyName5 = 80;      // "Continued friendly name for this radio",
    public static final int friendlyName6 = 81;      // "Continued friendly name for this radio",
    public static final int friendlyName7 = 82;      // "Continued friendly name for this radio",
    public static final int specXQueryInterval = 83; // "Query Interval used for SpecX spectrum database",
    public static final int specXAuthInterval = 84;  // "Spectrum Authentication Interval used for SpecX spectrum database",
    public static final int dnsServerAddrLo = 85;    // ". Lower 16 bits of SpecX Server IP address. IP Addresses",
    public static final int dnsServerAddrHi = 86;   // "Upper 16 bits of SpecX Server IP address.",
    public static final int sbUseWDB = 87;           // "Use the Whitespace Database for Tx authorization",
    public static final int sbUsePrefChannel12 = 88; // "Preferred Channels for Remote",
    public static final int sbUsePrefChannel34 = 89; // "Preferred Channels for Remote",
    public static final int modbusSlaveID = 90;      // "modbus Slave ID for the radio itself",
    public static final int regulatoryDomain = 91;   // "Regulatory Domain for Whitespace Database",
    public static final int regulatoryClass = 92;    // "Regulatory Class for Whitespace Database",
    public static final int restartCount = 93;       // "Number of restarts for this radio. This variable can be written so that it can be set to 0 if desired.",
    public static final int targetRSSI = 94;         // "Used with Transmit Power Control. This is the target RSSI desired at the hub due to remote transmissions.",
    /**
     * Index 95 is not assigned; sbWSStatus follows targetRSSI (94) at 96.
     */
    public static final int sbWSStatus = 96;         // "White Space Channel Request Status",
    public static final int sbWSRegStatus = 97;      // "White Space Registration Status",
    public static final int rxFreqLo = 98;           //  "The Radio Center Frequency in units of Hz stored as a 32 bit number. This is the value used when receiving in a "split frequency" radio and is ignored in standard radios. rxFreqHI is the most significant portion of the number",
    public static final int rxFreqHi = 99;           // "The Radio Center Frequency least significant portion of the number",
    public static final int preamble = 100;          // "Defines the preamble parameters. See Preamble Options",
    public static final int bGScanInterval = 101;     // "Background Scanning interval",
    public static final int antGainInDB = 102;       // "Antenna Gain in dB",
    public static final int cableLossInDB = 103;     // "Cable loss in dB",
    public static final int txRampTC = 104;          // "The Transmit Ramp Time Constant in units of symbols",
    public static final int debugLevel = 105;           // "Debug level or mask",
    public static final int tvbd10 = 106;            // "Reserved for tvbd variables",
    public static final int tvbd11 = 107;            // "Reserved for tvbd variables",
    public static final int tvbd12 = 108;            // "Reserved for tvbd variables",
    public static final int cloopTrkBW = 109;        // "Carrier Loop Tracking Bandwidth",
    public static final int bloopTrkBW = 110;        // "Bit Sync Loop Tracking Bandwidth",
    public static final int dbType = 111;            // "Digital Board Type. See Digital Board Types",
    public static final int dbCpuAppsVersion = 112;  // "Digital Board CPU Apps tree version",
    public static final int motionDetectTime = 113;  // "For digital boards equipped with an accelerometer (AMR) the timeout for lack of motion in seconds",
    public static final int tvbd13 = 114;            // "Reserved for tvbd variables",
    public static final int tvbd14 = 115;            // "Reserved for tvbd variables",
    public static final int tvbd15 = 116;            // "Reserved for tvbd variables",
    public static final int tvbd16 = 117;            // "Reserved for tvbd variables",
    public static final int networkID = 118;         // "Holds the network ID used in the mac layer.",
    public static final int subframeSize = 119;      // "Subframe size in msecs for the hybrid mac.",
    public static final int subframesPerFrame = 120;  // "Subframes in a frame for the hybrid mac.",
    public static final int flowSlotSize = 121;      // "flow slot size in bytes for the hybrid mac. This is the size of user payload.",
    public static final int flowsPerGroup = 122;     // "number of flows in a subframe for the hybrid mac.",
    public static final int symbolsPerSlot = 123;    // "number of symbols in a minislot for the hybrid mac.",
    public static final int xpIdleChars = 124;       // "number of idle characters needed to delineate a packet in transparant serial mode",
    public static final int xpMaxPacketSize = 125;   // "maximum packet size for transparent serial mode. If an idle character gap is not detected then this forces a packet",
    /**
     * Marker tied to xpMaxPacketSize (125) by reference, so it follows that constant if it is
     * renumbered. Variables 126 to 134 lie past this marker.
     */
    public static final int MAIN_BLOCK_OLD_LAST_INDEX = xpMaxPacketSize;
    public static final int dcSerialSelect = 126;    // "Only used on AMRXPM board to select routing of serial port to Daughter Card or to CPU.",
    public static final int positionDelta = 127;     // "Only used on AMRs for setting the postion reporting distance delta for generating a report.",
    public static final int mcastForwarding = 128;   // "Modes for forwarding Ethernet multicast messages over the air. See Multicast Forwarding",
    public static final int linkCryptoMode = 129;    // "Modes for the Over The Air link crypto. See Link Crypto Modes.",
    public static final int tspiReportInterval = 130; // "Interval in seconds for generation of Time Space Position reports, AMR only",
    public static final int ntpServerAddrLo = 131;   // "Network Time Protocol (NTP) Server Lower 16 bits of the address. See IP Addresses.",
    public static final int ntpServerAddrHi = 132;   // "Network Time Protocol (NTP) Server Upper 16 bits of the address.",
    public static final int radiusServerAddrLo = 133; // "RADIUS Authentication Server Lower 16 bits of the address. See IP Addresses.",
    public static final int radiusServerAddrHi = 134; // "RADIUS Authentication Server Upper 16 bits of the address.",
    /**
     * Marker tied to radiusServerAddrHi (134), the Hi half of the last main-block pair, so adding
     * a main-block variable means moving it to the new last index.
     */
    public static final int MAIN_BLOCK_LAST_INDEX = radiusServerAddrHi;

    /**
     * Statistics start at 256. Indexes 135 to 255 are unassigned. Every statistic is a 32-bit
     * Lo/Hi pair with its Lo at an even index, from 256 to 302.
     */
    public static final int txGoodLo = 256;          /*  Tx good statistic */
    /**
     * Alias of txGoodLo, so it follows that constant if the first statistic is renumbered.
     */
    public static final int STATS_FIRST_INDEX  = txGoodLo;
    public static final int txGoodHi = 257;
    public static final int txControlPacketLo = 258; /*  Tx Control Packet statistic */
    public static final int txControlPacketHi = 259;
    public static final int txRawPacketLo = 260;     /*  Tx Raw Packet statistic */
    public static final int txRawPacketHi = 261;
    public static final int txEthPacketLo = 262;     /*  Tx Ethernet packet statistic */
    public static final int txEthPacketHi = 263;
    public static final int txCountLo = 264;         /*  Tx count statistic */
    public static final int txCountHi = 265;
    public static final int txCompleteLo = 266;      /*  Tx Complete statistic */
    public static final int txCompleteHi = 267;
    public static final int txDroppedLo = 268;       /*  Tx packets dropped */
    public static final int txDroppedHi = 269;
    public static final int rxGoodLo = 270;          /*  rx good statistic */
    public static final int rxGoodHi = 271;
    public static final int rxControlPacketLo = 272; /*  Rx Control Packet statistic */
    public static final int rxControlPacketHi = 273;
    public static final int rxRawPacketLo = 274;     /*  Rx Raw Packet statistic */
    public static final int rxRawPacketHi = 275;
    public static final int rxEthPacketLo = 276;     /*  Rx Ethernet packet statistic */
    public static final int rxEthPacketHi = 277;
    public static final int rxHeaderCrcErrorsLo = 278;/* input packets with header CRC errors */
    public static final int rxHeaderCrcErrorsHi = 279;
    public static final int rxCrcErrorsLo = 280;     /*  input packets with CRC errors */
    public static final int rxCrcErrorsHi = 281;
    public static final int rxDroppedLo = 282;       /*  input packets dropped */
    public static final int rxDroppedHi = 283;
    public static final int rxResourceErrorsLo = 284; /* input resource errors */
    public static final int rxResourceErrorsHi = 285;
    public static final int rxOverrunErrorsLo = 286; /* Input errors from an overrun */
    public static final int rxOverrunErrorsHi = 287;
    public static final int rxShortFramesLo = 288;   /* Bad frame statistics */
    public static final int rxShortFramesHi = 289;
    public static final int rxTooLongFramesLo = 290; /* Bad frame statistics */
    public static final int rxTooLongFramesHi = 291;
    public static final int rxSymbolErrorsLo = 292;  /* Bad symbol errors received  */
    public static final int rxSymbolErrorsHi = 293;
    public static final int interruptsLo = 294;      /* interrupt statistics */
    public static final int interruptsHi = 295;
    public static final int rxCountLo = 296;         /* rx count statistic */
    public static final int rxCountHi = 297;
    public static final int rxDeliverLo = 298;       /* rx delivered statistic */
    public static final int rxDeliverHi = 299;
    public static final int rxResourceLo = 300;      /* rx resource statistic */
    public static final int rxResourceHi = 301;
    public static final int rxRestartLo = 302;       /* rx restart statistics */
    public static final int rxRestartHi = 303;
    /**
     * Alias of rxRestartHi (303), so the statistics range 256 to 303 includes the Hi half of the
     * last pair.
     */
    public static final int STATS_LAST_INDEX = rxRestartHi;

    /******************** RSSI Table ********************************/
    public static final int RSSI_TABLE_FIRST_INDEX = 512;

    /**
     * One entry per variable, holding its name, base index, long flag and a fourth flag. The
     * fourth flag is true only for txPower, rssi, temp, tempLoThreshold, tempHiThreshold, latitude
     * and longitude. Entry order matters: it is the order main prints in, and the order in which
     * getMdbVariableNameByIndex takes the first match. A long entry covers its Hi index by itself,
     * so Hi constants get no entry of their own. Because of that, the name maps hold "bitrate" and
     * have no key "bitrateLo" or "bitrateHi".
     */
    public final static MdbVariableInfo[] mdbVariableInfoTable = {
            new MdbVariableInfo("modulation",      modulation, false, false),
            new MdbVariableInfo("bitrate",         bitrateLo, true, false),
            new MdbVariableInfo("centerFreq",      centerFreqLo, true, false),
            new MdbVariableInfo("bloopBW",         bloopBW, false, false),
            new MdbVariableInfo("cloopBW",         cloopBW, false, false),
            new MdbVariableInfo("ifAgcLoopTC",     ifAgcLoopTC, false, false),
            new MdbVariableInfo("ifAgcSetpoint",   ifAgcSetpoint, false, false),
            new MdbVariableInfo("ifBW",             ifBWLo, true, false),
            new MdbVariableInfo("demodAgcLoopTC",  demodAgcLoopTC, false,false),
            new MdbVariableInfo("demodAgcSetpoint", demodAgcSetpoint, false, false),
            new MdbVariableInfo("fecMode",        fecMode, false, false),
            new MdbVariableInfo("txPower",        txPower, false, true),
            new MdbVariableInfo("burstUW",        burstUWLo, true, false),
            new MdbVariableInfo("nodeType",         nodeType, false, false),
            new MdbVariableInfo("fskThreshold",   fskThreshold, false, false),
            new MdbVariableInfo("extRelayDisable", extRelayDisable, false, false),
            new MdbVariableInfo("rssi",            rssi, false, true),
            new MdbVariableInfo("ber",             ber, false, false),
            new MdbVariableInfo("temp",            temp, false, true),
            new MdbVariableInfo("alarm",           alarm, false, false),
            new MdbVariableInfo("bootProtocol",    bootProtocol, false, false),
            new MdbVariableInfo("ipAddress",        ipAddressLo, true, false),
            new MdbVariableInfo("netMask",          netMaskLo, true, false),
            new MdbVariableInfo("gateway",         gatewayLo, true, false),
            new MdbVariableInfo("bridgeEther",    bridgeEther, false, false),
            new MdbVariableInfo("dataPortMode",    dataPortMode, false, false),
            new MdbVariableInfo("dataPortProtocol", dataPortProtocol, false, false),
            new MdbVariableInfo("nmsPortMode",      nmsPortMode, false, false),
            new MdbVariableInfo("fskDeviation",    fskDeviation, false, false),
            new MdbVariableInfo("broadcastAddr",   broadcastAddrLo, true, false),
            new MdbVariableInfo("serverAddr",       serverAddrLo, true, false),
            new MdbVariableInfo("flashUpdate",     flashUpdate, false, false),
            new MdbVariableInfo("xilinxUpdate",    xilinxUpdate, false, false),
            new MdbVariableInfo("restartNetwork",  restartNetwork, false, false),
            new MdbVariableInfo("rfStatus",        rfStatus, false, false),
            new MdbVariableInfo("ethAddressLo",    ethAddressLo, false, false),
            new MdbVariableInfo("ethAddressMid",   ethAddressMid, false, false),
            new MdbVariableInfo("ethAddressHi",     ethAddressHi, false, false),
            new MdbVariableInfo("modemOptions",   modemOptions, false, false),
            new MdbVariableInfo("tempLoThreshold",  tempLoThreshold, false, true),
            new MdbVariableInfo("tempHiThreshold",  tempHiThreshold, false, true),
            new MdbVariableInfo("presetConfigs",   presetConfigs, false, false),
            new MdbVariableInfo("resetBoard",      resetBoard, false, false),
            new MdbVariableInfo("rfSerialNumber",  rfSerialNumber, false, false),
            new MdbVariableInfo("rfType",          rfType, false, false),
            new MdbVariableInfo("dbSerialNumber",  dbSerialNumber, false, false),
            new MdbVariableInfo("dbCpuVersion",   dbCpuVersion, false, false),
            new MdbVariableInfo("fpgaVersion",     fpgaVersion, false, false),
            new MdbVariableInfo("rfMcuVersion",    rfMcuVersion, false, false),
            new MdbVariableInfo("radioSerialNumber", radioSerialNumber, false, false),
            new MdbVariableInfo("radioMacType",      radioMacType, false, false),
            new MdbVariableInfo("radioBootProtocol", radioBootProtocol, false, false),
            new MdbVariableInfo("radioIpAddress",          radioIpAddressLo, true, false),
            new MdbVariableInfo("radioNetMask",            radioNetMaskLo, true, false),
            new MdbVariableInfo("radioGateway",            radioGatewayLo, true, false),
            new MdbVariableInfo("radioBroadcastAddr",      radioBroadcastAddrLo, true, false),
            new MdbVariableInfo("latitude",         latitudeLo, true, true),
            new MdbVariableInfo("longitude",        longitudeLo, true, true),
            new MdbVariableInfo("friendlyName0",   friendlyName0, false, false),
            new MdbVariableInfo("friendlyName1",   friendlyName1, false, false),
            new MdbVariableInfo("friendlyName2",   friendlyName2, false, false),
            new MdbVariableInfo("friendlyName3",   friendlyName3, false, false),
            new MdbVariableInfo("friendlyName4",   friendlyName4, false, false),
            new MdbVariableInfo("friendlyName5",   friendlyName5, false, false),
            new MdbVariableInfo("friendlyName6",   friendlyName6, false, false),
            new MdbVariableInfo("friendlyName7",   friendlyName7, false, false),
            new MdbVariableInfo("specXQueryInterval",  specXQueryInterval, false, false),
            new MdbVariableInfo("specXAuthInterval",   specXAuthInterval, false, false),
            new MdbVariableInfo("dnsServerAddr",  dnsServerAddrLo, true, false),
            new MdbVariableInfo("sbUseWDB",        sbUseWDB, false, false),
            new MdbVariableInfo("sbUsePrefChannel12",  sbUsePrefChannel12, false, false),
            new MdbVariableInfo("sbUsePrefChannel34",  sbUsePrefChannel34, false, false),
            new MdbVariableInfo("modbusSlaveID",       modbusSlaveID, false, false),
            new MdbVariableInfo("regulatoryDomain",     regulatoryDomain, false, false),
            new MdbVariableInfo("regulatoryClass",      regulatoryClass, false, false),
            new MdbVariableInfo("restartCount",    restartCount, false, false),
            new MdbVariableInfo("targetRSSI",      targetRSSI, false, false),
            new MdbVariableInfo("sbWSStatus",      sbWSStatus, false, false),
            new MdbVariableInfo("sbWSRegStatus",   sbWSRegStatus , false, false),
            new MdbVariableInfo("rxFreq",           rxFreqLo, true, false),
            new MdbVariableInfo("preamble",         preamble, false, false),
            new MdbVariableInfo("bGScanInterval",   bGScanInterval, false, false),
            new MdbVariableInfo("antGainInDB",      antGainInDB, false, false),
            new MdbVariableInfo("cableLossInDB",    cableLossInDB, false, false),
            new MdbVariableInfo("txRampTC",         txRampTC, false, false),
            new MdbVariableInfo("debugLevel",          debugLevel, false, false),
            new MdbVariableInfo("tvbd10",               tvbd10, false, false),
            new MdbVariableInfo("tvbd11",               tvbd11, false, false),
            new MdbVariableInfo("tvbd12",               tvbd12, false, false),
            new MdbVariableInfo("cloopTrkBW",       cloopTrkBW, false, false),
            new MdbVariableInfo("bloopTrkBW",       bloopTrkBW, false, false),
            new MdbVariableInfo("dbType",           dbType, false, false),
            new MdbVariableInfo("dbCpuAppsVersion", dbCpuAppsVersion, false, false),
            new MdbVariableInfo("motionDetectTime", motionDetectTime, false, false),
            new MdbVariableInfo("tvbd13",              tvbd13, false, false),
            new MdbVariableInfo("tvbd14",              tvbd14, false, false),
            new MdbVariableInfo("tvbd15",              tvbd15, false, false),
            new MdbVariableInfo("tvbd16",              tvbd16, false, false),
            new MdbVariableInfo("networkID",        networkID, false, false),
            new MdbVariableInfo("subframeSize",     subframeSize, false, false),
            new MdbVariableInfo("subframesPerFrame",subframesPerFrame, false, false),
            new MdbVariableInfo("flowSlotSize",     flowSlotSize, false, false),
            new MdbVariableInfo("flowsPerGroup",    flowsPerGroup, false, false),
            new MdbVariableInfo("symbolsPerSlot",   symbolsPerSlot, false, false),
            new MdbVariableInfo("xpIdleChars",      xpIdleChars, false, false),
            new MdbVariableInfo("xpMaxPacketSize",  xpMaxPacketSize, false, false),
            new MdbVariableInfo("dcSerialSelect",   dcSerialSelect, false, false),
            new MdbVariableInfo("positionDelta",    positionDelta, false, false),
            new MdbVariableInfo("mcastForwarding",  mcastForwarding, false, false),
            new MdbVariableInfo("linkCryptoMode",   linkCryptoMode, false, false),
            new MdbVariableInfo("tspiReportInterval",tspiReportInterval, false, false),
            new MdbVariableInfo("ntpServerAddr",    ntpServerAddrLo, true, false),
            new MdbVariableInfo("radiusServerAddr", radiusServerAddrLo, true, false),
            new MdbVariableInfo("txGood",           txGoodLo, true, false),
            new MdbVariableInfo("txControlPacket",  txControlPacketLo, true, false),
            new MdbVariableInfo("txRawPacket",      txRawPacketLo, true, false),
            new MdbVariableInfo("txEthPacket",      txEthPacketLo, true, false),
            new MdbVariableInfo("txCount",          txCountLo, true, false),
            new MdbVariableInfo("txComplete",       txCompleteLo, true, false),
            new MdbVariableInfo("txDropped",        txDroppedLo, true, false),
            new MdbVariableInfo("rxGood",           rxGoodLo, true, false),
            new MdbVariableInfo("rxControlPacket",  rxControlPacketLo, true, false),
            new MdbVariableInfo("rxRawPacket",      rxRawPacketLo, true, false),
            new MdbVariableInfo("rxEthPacket",      rxEthPacketLo, true, false),
            new MdbVariableInfo("rxHeaderCrcErrors", rxHeaderCrcErrorsLo, true, false),
            new MdbVariableInfo("rxCrcErrors",      rxCrcErrorsLo, true, false),
            new MdbVariableInfo("rxDropped",        rxDroppedLo, true, false),
            new MdbVariableInfo("rxResourceErrors", rxResourceErrorsLo, true, false),
            new MdbVariableInfo("rxOverrunErrors",  rxOverrunErrorsLo, true, false),
            new MdbVariableInfo("rxShortFrames",    rxShortFramesLo, true, false),
            new MdbVariableInfo("rxTooLongFrames",  rxTooLongFramesLo, true, false),
            new MdbVariableInfo("rxSymbolErrors",   rxSymbolErrorsLo, true, false),
            new MdbVariableInfo("interrupts",       interruptsLo, true, false),
            new MdbVariableInfo("rxCount",          rxCountLo, true, false),
            new MdbVariableInfo("rxDeliver",        rxDeliverLo, true, false),
            new MdbVariableInfo("rxResource",       rxResourceLo, true, false),
            new MdbVariableInfo("rxRestart",        rxRestartLo, true, false),
    };

    /**
     * The two maps must stay below mdbVariableInfoTable. Static fields are initialised in text
     * order, so moved above it buildInfoByNameMap would see a null table and class loading would
     * fail. Both maps are built from the same table, so a table edit shows up in both.
     */
    public final static Map<String, MdbVariableInfo> mdbVariableInfoByNameMap = buildInfoByNameMap(false);
    /**
     * Keys here are lowercased, so a lookup must lowercase its key the same way
     * (String.toLowerCase with the default locale) to find it. Two names that differ only in
     * letter case are rejected when this map is built, even though the exact-case map above
     * accepts them.
     */
    public final static Map<String, MdbVariableInfo> mdbVariableInfoByLowerNameMap = buildInfoByNameMap(true);

    /**
     * Builds a name-to-entry map and checks the table in the same pass. A repeated name (after
     * lowercasing when lower is true) or a repeated base index throws a RuntimeException. Since
     * this runs in static initialisation, such a table error makes the whole class fail to load
     * rather than silently dropping an entry.
     */
    private static Map<String, MdbVariableInfo> buildInfoByNameMap(boolean lower) {
        Map<String, MdbVariableInfo> map = new HashMap<String, MdbVariableInfo>();
        // Only the base index of each entry goes into this set. The Hi index (index + 1) of a long
        // entry is not added, so the check does not compare a Hi slot against another entry's base
        // index.
        Set<Integer> indexes = new HashSet<Integer>();
        for(MdbVariableInfo vi : mdbVariableInfoTable) {
            String name = vi.name;
            if (lower)
                name = name.toLowerCase();
            // Checked before put, because put would silently replace the earlier entry and hide
            // the clash.
            if(map.containsKey(name))
                throw new RuntimeException("Duplicate variable name " + vi.name);
            map.put(name, vi);

            if(indexes.contains(vi.index))
                throw new RuntimeException("Duplicate index value " + vi.index);
            indexes.add(vi.index);
        }
        // Callers get a read-only view: put or remove on either map throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Turns a register index into a variable name by scanning the table in order, which is linear
     * in the table size. When nothing matches it returns dflt as given, including null. With loHi
     * false, only base indexes match and a long entry gives its bare name: index 2 gives
     * "bitrate", while index 3 (bitrateHi) finds nothing and returns dflt. With loHi true, a long
     * entry's base index gets "Lo" and base + 1 gets "Hi": 2 gives "bitrateLo" and 3 gives
     * "bitrateHi". Non-long entries are returned unchanged either way, so 46 gives "ethAddressLo"
     * exactly as stored. Indexes with no entry, such as 20, 95, 135 to 255, or 512 and above, give
     * dflt.
     */
    public static String getMdbVariableNameByIndex( final int index, final String dflt, final boolean loHi ) {
        String name = dflt;
        for ( MdbVariableInfo info : mdbVariableInfoTable ) {
            // For each entry, an exact base-index match is tested before the Hi-slot test. Across
            // entries, the first entry in table order that matches either way wins.
            if( info.index == index ) {
                name = info.name;
                // The suffix is added only when the caller asked for Lo/Hi names. Otherwise a long
                // variable is reported under its plain table name.
                if( loHi && info.isLong )
                    name = name + "Lo";
                break;
            }
            else if( loHi && info.isLong && info.index + 1 == index ) {
                name = info.name + "Hi";
                break;
            }
        }
        return name;
    }

    /**
     * Human-readable text per register index for the main block only. Unlike the name table, it
     * keeps separate keys for both Lo and Hi indexes. There are no keys for the statistics (256 to
     * 303) or the RSSI table, so get returns null for those and for any unassigned index. Adding a
     * main-block variable means adding its text here as well; nothing checks that this map and the
     * table match.
     */
    public final static Map<Integer, String> mdbVariableDescriptionStringByIndexMap =
            Collections.unmodifiableMap(new HashMap<Integer, String>() {{
                put(modulation,                      "Radio Modulation: See Radio Modulation below");
                put(bitrateLo,                       "Radio Data Rate in units of bits per second. The value is a 32 bit value with the upper portion in BITRATEHI and the lower portion in BITRATELO.");
                put(bitrateHi,                       "See BITRATELO description above.");
                put(centerFreqLo,                    "The Radio Center Frequency in units of Hz stored as a 32 bit number. CENTERFREQHI is the most significant portion of the number");
                put(centerFreqHi,                    "The Radio Center Frequency least significant portion.");
                put(bloopBW,                         "Bit Sync Loop Bandwidth expressed as a fraction of the symbol rate. This is a left justified unsigned fractional number. See Left Justified Unsigned Fractions");
                put(cloopBW,                         "Carrier Loop Bandwidth expressed as a fraction of the symbol rate. This is a left justified unsigned fractional number. See Left Justified Unsigned Fractions");
                put(ifAgcLoopTC,                     "IF AGC Loop time constant in units of symbol periods");
                put(ifAgcSetpoint,                   "IF AGC Threshold set point expressed in dB below full scale.");
                put(ifBWLo,                          "IF Bandwidth is in units of Hz and stored as a 32 bit number. IFBWHI is the most significant portion of the number.");
                put(ifBWHi,                          "IF Bandwidth least significant portion");
                put(demodAgcLoopTC,                  "Demod AGC Loop time constant in units of symbol periods");
                put(demodAgcSetpoint,                "Demod AGC Threshold set point expressed in dB below full scale.");
                put(fecMode,                         "Forward Error Correction (FEC) mode. See FEC Mode below.");
                // The unit is tenths of a dB, so for example a stored 250 stands for 25.0 dBm.
                put(txPower,                         "Radio Transmit Power Level in tenths of a dB (17.0 to 32.0 dBm). See Transmit Power Control below.");
                put(burstUWLo,                       "Burst Mode Unique Word, most significant portion. Used if Burst Mode enabled. If non-zero then this value is used as the unique word. If zero then hardware default is used.");
                put(burstUWHi,                       "Burst Mode Unique word, least significant portion.");
                put(nodeType,                        "Radio network node type. See Radio Node Type below.");
                put(fskThreshold,                    "Used in FSK/4FSK modes to define decision thresholds.");
                put(extRelayDisable,                 "External Relay Disable for external IP based IO module");
                put(rssi,                            "The Received Signal Strength Indication in dB from the last packet received.");
                put(ber,                             "Bit Error Rate estimate in parts per million");
                put(temp,                            "Internal temperature measurement in degrees centigrade");
                put(alarm,                           "Alarm status variable. See Alarm Status");
                put(bootProtocol,                    "Boot Protocol Selection: Bit 0: 0 = Static IP, 1 = DHCP supplied Bit 1: 0 = use ntpServerAddress for NTP, 1 = use pool.ntp.org for NTP");
                put(ipAddressLo,                     "Lower 16 bits of Static IP address for the Ethernet Port. The IP address is stored in network order. See IP Addresses.");
                put(ipAddressHi,                     "Upper 16 bits of Static IP address for Ethernet Port.");
                put(netMaskLo,                       "Lower 16 bits of the netmask. See IP Addresses.");
                put(netMaskHi,                       "Upper 16 bits of the netmask.");
                put(gatewayLo,                       "Lower 16 bits of the gateway address. IP Addresses.");
                put(gatewayHi,                       "Upper 16 bits of the gateway address.");
                put(bridgeEther,                     "Ethernet Bridging Mode. If non-zero the Ethernet interface is bridged with the Radio to send and receive Ethernet Packets over the wireless link.");
                put(dataPortMode,                    "Data serial port mode. See Serial Port Modes below.");
                put(dataPortProtocol,                "Data serial port protocol. See Data Port Protocols below.");
                put(nmsPortMode,                     "Network management system port mode. For radios that provide a separate serial port for network management. See Serial Port Modes below.");
                put(fskDeviation,                    "FSK Deviation as a percentage of symbol rate.");
                put(broadcastAddrLo,                 "Lower 16 bits of IP Broadcast address. See IP Addresses");
                put(broadcastAddrHi,                 "Upper 16 bits of IP Broadcast address.");
                put(serverAddrLo,                    "Lower 16 bits of IP Server address. IP Addresses");
                put(serverAddrHi,                    "Upper 16 bits of IP Server address.");
                put(flashUpdate,                     "Setting any value to this variable causes the radio to attempt a code update via tftp to the server address above. The processor attempts to download a main.bin from the server.");
                put(xilinxUpdate,                    "Setting any value to this variable causes the radio to attempt a xilinx code update via tftp to the server address above. The processor attempts to download a fpga.bin file from the server.");
                put(restartNetwork,                  "Setting any value to this variable causes a network restart. This can be used to force the radio to start using changes to the network settings above.");
                put(rfStatus,                        "contains the status bits from the RF Board.");
                put(ethAddressLo,                    "Reports the Ethernet address. See Ethernet Address");
                put(ethAddressMid,                   "Reports the Ethernet address. See Ethernet Address");
                put(ethAddressHi,                    "Reports the Ethernet address. See Ethernet Address");
                put(modemOptions,                    "Modem mode of operation. See Modem Options");
                put(tempLoThreshold,                 "Temperature Fault Low Threshold in degrees C.");
                put(tempHiThreshold,                 "Temperature Fault Hi Threshold in degress C.");
                put(presetConfigs,                   "Preset Configurations for the radio including bit rates and filters. See Preset Configurations");
                put(resetBoard,                      "Reset the board");
                put(rfSerialNumber,                  "RF Board Serial Number");
                put(rfType,                          "RF Board Type (Band of Operation). See Rf Type");
                put(dbSerialNumber,                  "Digital Board Serial Number");
                put(dbCpuVersion,                    "CPU Firmware Version Number");
                put(fpgaVersion,                     "FPGA Version Number");
                put(rfMcuVersion,                    "RF Board MCU Firmware Version");
                put(radioSerialNumber,               "Overall Product Serial Number");
                put(radioMacType,                    "Radio Mac Layer to use. See Radio Mac Type");
                put(radioBootProtocol,               "Radio Ethernet Interface Boot Protocol Selection 0 = Static IP, 1 = DHCP supplied");
                put(radioIpAddressLo,                "Radio Ethernet Interface Lower 16 bits of Static IP address for the Ethernet Port. The IP address is stored in network order. See IP Addresses.");
                put(radioIpAddressHi,                "Radio Ethernet Interface Upper 16 bits of Static IP address for Ethernet Port.");
                put(radioNetMaskLo,                  "Radio Ethernet Interface Lower 16 bits of the netmask. See IP Addresses.");
                put(radioNetMaskHi,                  "Radio Ethernet Interface Upper 16 bits of the netmask.");
                put(radioGatewayLo,                  "Radio Ethernet Interface Lower 16 bits of the gateway address. IP Addresses.");
                put(radioGatewayHi,                  "Radio Ethernet Interface Upper 16 bits of the gateway address.");
                put(radioBroadcastAddrLo,            "Radio Ethernet Interface Lower 16 bits of IP Broadcast address. See IP Addresses");
                put(radioBroadcastAddrHi,            "Radio Ethernet Interface Upper 16 bits of IP Broadcast address.");
                put(latitudeLo,                      "Lower 16 bits of latitude coordinate of radio location");
                put(latitudeHi,                      "Upper 16 bits of latitude coordinate of radio location");
                put(longitudeLo,                     "Lower 16 bits of longitude coordinate of radio location");
                put(longitudeHi,                     "Upper 16 bits of longitude coordinate of radio location");
                put(friendlyName0,                   "First location of 8 registers to store a friendly name for this radio");
                put(friendlyName1,                   "Continued friendly name for this radio");
                put(friendlyName2,                   "Continued friendly name for this radio");
                put(friendlyName3,                   "Continued friendly name for this radio");
                put(friendlyName4,                   "Continued friendly name for this radio");
                put(friendlyName5,                   "Continued friendly name for this radio");
                put(friendlyName6,                   "Continued friendly name for this radio");
                put(friendlyName7,                   "Continued friendly name for this radio");
                put(specXQueryInterval,              "Query Interval used for SpecX spectrum database");
                put(specXAuthInterval,               "Spectrum Authentication Interval used for SpecX spectrum database");
                put(dnsServerAddrLo,                 "Lower 16 bits of SpecX Server IP address. IP Addresses");
                put(dnsServerAddrHi,                 "Upper 16 bits of SpecX Server IP address.");
                put(sbUseWDB,                        "Use the Whitespace Database for Tx authorization");
                put(sbUsePrefChannel12,              "Preferred Channels for Remote");
                put(sbUsePrefChannel34,              "Preferred Channels for Remote");
                put(modbusSlaveID,                   "modbus Slave ID for the radio itself");
                put(regulatoryDomain,                "Regulatory Domain for Whitespace Database");
                put(regulatoryClass,                 "Regulatory Class for Whitespace Database");
                put(restartCount,                    "Number of restarts for this radio. This variable can be written so that it can be set to 0 if desired.");
                put(targetRSSI,                      "Used with Transmit Power Control. This is the target RSSI desired at the hub due to remote transmissions.");
                put(sbWSStatus,                      "White Space Channel Request Status");
                put(sbWSRegStatus,                   "White Space Registration Status");
                put(rxFreqLo,                        "The Radio Center Frequency in units of Hz stored as a 32 bit number. This is the value used when receiving in a \"split frequency\" radio and is ignored in standard radios. rxFreqHI is the most significant portion of the number");
                put(rxFreqHi,                        "The Radio Center Frequency least significant portion of the number");
                put(preamble,                        "Defines the preamble parameters. See Preamble Options");
                put(bGScanInterval,                  "Background Scanning interval");
                put(antGainInDB,                     "Antenna Gain in dB");
                put(cableLossInDB,                   "Cable loss in dB");
                put(txRampTC,                        "The Transmit Ramp Time Constant in units of symbols");
                put(debugLevel,                      "Debug level or mask");
                put(tvbd10,                          "Reserved for tvbd variables");
                put(tvbd11,                          "Reserved for tvbd variables");
                put(tvbd12,                          "Reserved for tvbd variables");
                put(cloopTrkBW,                      "Carrier Loop Tracking Bandwidth");
                put(bloopTrkBW,                      "Bit Sync Loop Tracking Bandwidth");
                put(dbType,                          "Digital Board Type. See Digital Board Types");
                put(dbCpuAppsVersion,                "Digital Board CPU Apps tree version");
                put(motionDetectTime,                "For digital boards equipped with an accelerometer (AMR) the timeout for lack of motion in seconds");
                put(tvbd13,                          "Reserved for tvbd variables");
                put(tvbd14,                          "Reserved for tvbd variables");
                put(tvbd15,                          "Reserved for tvbd variables");
                put(tvbd16,                          "Reserved for tvbd variables");
                put(networkID,                       "Holds the network ID used in the mac layer.");
                put(subframeSize,                    "Subframe size in msecs for the hybrid mac.");
                put(subframesPerFrame,               "Subframes in a frame for the hybrid mac.");
                put(flowSlotSize,                    "flow slot size in bytes for the hybrid mac. This is the size of user payload.");
                put(flowsPerGroup,                   "number of flows in a subframe for the hybrid mac.");
                put(symbolsPerSlot,                  "number of symbols in a minislot for the hybrid mac.");
                put(xpIdleChars,                     "number of idle characters needed to delineate a packet in transparant serial mode");
                put(xpMaxPacketSize,                 "maximum packet size for transparent serial mode. If an idle character gap is not detected then this forces a packet");
                put(dcSerialSelect,                  "Only used on AMRXPM board to select routing of serial port to Daughter Card or to CPU.");
                put(positionDelta,                   "Only used on AMRs for setting the postion reporting distance delta for generating a report.");
                put(mcastForwarding,                 "Modes for forwarding Ethernet multicast messages over the air. See Multicast Forwarding");
                put(linkCryptoMode,                  "Modes for the Over The Air link crypto. See Link Crypto Modes.");
                put(tspiReportInterval,              "Interval in seconds for generation of Time Space Position reports, AMR only");
                put(ntpServerAddrLo,                 "Network Time Protocol (NTP) Server Lower 16 bits of the address. See IP Addresses.");
                put(ntpServerAddrHi,                 "Network Time Protocol (NTP) Server Upper 16 bits of the address.");
                put(radiusServerAddrLo,              "RADIUS Authentication Server Lower 16 bits of the address. See IP Addresses.");
                put(radiusServerAddrHi,              "RADIUS Authentication Server Upper 16 bits of the address.");
            }});

    /**
     * Prints Java constant declarations rebuilt from mdbVariableInfoTable, in table order. A long
     * entry gives two lines, name + "Lo" at index and name + "Hi" at index + 1, matching the Lo/Hi
     * adjacency rule. Only name and index lines are produced. The trailing description comments,
     * STATS_FIRST_INDEX, STATS_LAST_INDEX, MAIN_BLOCK_OLD_LAST_INDEX and RSSI_TABLE_FIRST_INDEX
     * are not written and have to be kept by hand.
     */
    public static void main( final String[] args ) {
        System.out.printf("    // Run this class to re-generate this table.\n");
        String template = "    public static final int %s = %d;\n";
        for ( MdbVariableInfo info : mdbVariableInfoTable ) {
            // Example: bitrate at index 2 prints bitrateLo = 2 and bitrateHi = 3.
            if( info.isLong ) {
                System.out.printf(template, info.name + "Lo", info.index);
                System.out.printf(template, info.name + "Hi", info.index + 1);
            }
            else {
                System.out.printf(template, info.name, info.index);
            }

            // The marker line follows the entry whose last index (the Hi index of a long entry)
            // equals MAIN_BLOCK_LAST_INDEX.
            if (info.index + (info.isLong ? 1 : 0) == MAIN_BLOCK_LAST_INDEX) {
                System.out.printf(template, "MAIN_BLOCK_LAST_INDEX", MAIN_BLOCK_LAST_INDEX);
            }
        }
    }
}
