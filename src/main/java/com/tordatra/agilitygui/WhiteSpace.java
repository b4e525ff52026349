/*
 * Maps numeric white space status codes to text for display. The WS_ constants name each numeric
 * code, the SC_ strings hold the messages, and createCodesMap joins them into the read-only codes
 * map when the class loads, so callers look up a received code with codes.get.
 */
package com.tordatra.agilitygui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WhiteSpace {
    /**
     * This field is declared before the SC_ strings but still sees their values, because string
     * fields with literal initializers are compile-time constants, which are set before static
     * initializers run. If any SC_ value became a computed expression, its map entry would be
     * null.
     */
    public static final Map<Integer, String> codes = createCodesMap();

    /**
     * Each WS_ value is also a key in codes; for example, codes.get(WS_HAAT_ABOVE_76M) looks up 11
     * and returns SC_11.
     */
    public static final int WS_SUCCESS = 0;
    public static final int WS_MALFORMED_REQUEST = 1;
    public static final int WS_FCCID_NOT_RECOGNIZED = 2;
    public static final int WS_SERIAL_NOT_RECOGNIZED = 3;
    public static final int WS_DEVICE_NOT_REGISTERED = 4;
    public static final int WS_FCC_NO_CHAN_AVAILABLE = 5;
    public static final int WS_COUNTRY_CODE_NOT_RECOGNIZED = 6;
    public static final int WS_REG_DOMAIN_NOT_ENROLLED = 7;
    public static final int WS_COUNTRY_CODE_NOT_ENROLLED = 8;
    public static final int WS_LOCATION_OUTSIDE_REG_DOMAIN = 9;
    public static final int WS_ANTENNA_HEIGHT_ABOVE_30M = 10;
    public static final int WS_HAAT_ABOVE_76M = 11;
    public static final int WS_FCC_ID_INVALID = 12;
    public static final int WS_DEVICE_TYPE_INVALID = 13;
    public static final int WS_REG_AND_CHANNEL_REQ_MISMATCH = 14;
    public static final int WS_DEV_TYPE_NOT_ALLOWED_FOR_FCC_AUTH_EQUIP_CLASS = 15;
    /**
     * Numbering jumps from 15 to 80 and from 81 to 96; numbers in those gaps have no constant and
     * no map entry.
     */
    public static final int WS_IP_RESOLVE_FAILURE = 80;
    public static final int WS_IP_INVALID_CERT_FAILURE = 81;
    public static final int WS_IP_SESSION_ERROR = 96;
    public static final int WS_REG_INFO_HTTP_ERROR = 97;
    public static final int WS_REG_INFO_NOT_IN_FLASH = 98;
    public static final int WS_UNKNOWN_STATUS = 99;
    /**
     * SC_U, SC_151, SC_152 and SC_154 are never put into codes, so a lookup cannot return them;
     * they are reached only through the constants themselves.
     */
    public static final String SC_U = "Unsuccessful";
    public static final String SC_0 = "Successful";
    public static final String SC_1 = "Malformed request";
    public static final String SC_2 = "FCC identifier not recognized or supported";
    public static final String SC_3 = "Reserved";
    public static final String SC_4 = "Device not registered";
    public static final String SC_5 = "FCC designated no channels available";
    public static final String SC_6 = "Country code not recognized";
    public static final String SC_7 = "Device not enrolled";
    public static final String SC_8 = "Country code does not match enrolled country code";
    public static final String SC_9 = "Location outside regulatory domain";
    public static final String SC_10 = "Antenna height above 30 meters";
    public static final String SC_11 = "Antenna HAAT exceeds 250 meters";
    public static final String SC_12 ="FCC ID not in FCC provided list";
    public static final String SC_13 = "Invalid device type";
    public static final String SC_14 = "Channel list data mismatch from registration data";
    public static final String SC_15 = "The device type is not allowed for the FCC authorized equipment class";
    public static final String SC_80 = "DNS resolve failure";
    public static final String SC_81 = "TVBD service not authenticated";
    public static final String SC_96 = "Unable to establish a reliable connection to the TVBD service";
    public static final String SC_97 = "TVBD Service unavailable";
    public static final String SC_98 = "TVBD Registration information not provisioned on the device";
    public static final String SC_99 = "Waiting for Device to Register";
    public static final String SC_151 = "Device is not authorized for White Space Plus service";
    public static final String SC_152 = "Device has been disabled by the operator";
    public static final String SC_154 = "Invalid Channel Number requested";

    /**
     * Puts one entry per listed code, 22 in all, then wraps the map read-only. A put on codes
     * throws UnsupportedOperationException, and a get for an unlisted number such as 151 returns
     * null.
     */
    private static Map<Integer, String> createCodesMap() {
        Map<Integer, String> m = new HashMap<Integer, String>();

        m.put(0, SC_0);
        m.put(1, SC_1);
        m.put(2, SC_2);
        m.put(3, SC_3);
        m.put(4, SC_4);
        m.put(5, SC_5);
        m.put(6, SC_6);
        m.put(7, SC_7);
        m.put(8, SC_8);
        m.put(9, SC_9);
        m.put(10, SC_10);
        m.put(11, SC_11);
        m.put(12, SC_12);
        m.put(13, SC_13);
        m.put(14, SC_14);
        m.put(15, SC_15);
        m.put(80, SC_80);
        m.put(81, SC_81);
        m.put(96, SC_96);
        m.put(97, SC_97);
        m.put(98, SC_98);
        m.put(99, SC_99);

        return Collections.unmodifiableMap(m);
    }
}
