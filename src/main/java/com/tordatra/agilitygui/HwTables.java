/*
 * Builds static catalogs of radio types, frequency and power bands, and RF types when the class
 * loads. Each entry is made with a chained builder, and a register helper appends it to its list
 * as the field initializer runs. RF types then attach the bands by reference through addBand and
 * addHwBand, and link config options also list bands and print their index. Java runs static
 * initializers in textual order, so the three lists must stay above every register call. A
 * register call placed earlier would hit a null list, and each band must be declared before the RF
 * types that name it.
 */
package com.tordatra.agilitygui;

import java.util.ArrayList;

public class HwTables {
    /**
     * Holds every band in registration order, so a band's position here equals the index that
     * registerFrequencyBand stored in it.
     */
    static final ArrayList<FrequencyBand> allFrequencyBands = new ArrayList<FrequencyBand>();
    static final ArrayList<RadioType> allRadioTypes = new ArrayList<RadioType>();
    static final ArrayList<RfType> allRfTypes = new ArrayList<RfType>();

    private static FrequencyBand registerFrequencyBand(FrequencyBand fb) {
        // Reading the size before the add makes index equal the band's position, so the first band
        // gets 0 and the second 1. LinkConfigOption's spreadsheet row prints index + 1, so
        // fBand150Mto174Mby1p25k, registered second, shows as "2: 150 - 174 MHz, 1.25 kHz step".
        // Inserting or reordering band declarations shifts the number of every later band.
        fb.index = allFrequencyBands.size();
        allFrequencyBands.add(fb);
        return fb;
    }

    /**
     * Radio and RF types get no index here, because their number or rfType is set explicitly. For
     * radio types, numbers 0 to 3 match list positions only while the declarations keep their
     * current order.
     */
    private static RadioType registerRadioType(RadioType rt) {
        allRadioTypes.add(rt);
        return rt;
    }

    private static RfType registerRfType(RfType rft) {
        allRfTypes.add(rft);
        return rft;
    }

    // ***** Radio types
    static final RadioType rtADR = registerRadioType(new RadioType().
            setName("ADR").setNumber(0).
            setHasSerialPort(true) );
    static final RadioType rtATR = registerRadioType(new RadioType().
            setName("ATR").setNumber(1).
            setHasSerialPort(true) );
    /**
     * AMR is the only radio type here that enables motion detection and position reports.
     */
    static final RadioType rtAMR = registerRadioType(new RadioType().
            setName("AMR").setNumber(2).
            setHasSerialPort(true).setHasMotionDetect(true).setHasPositionReports(true));
    /**
     * AWR is the only radio type that does not call setHasSerialPort.
     */
    static final RadioType rtAWR = registerRadioType(new RadioType().
            setName("AWR").setNumber(3));


    // ***** Frequency bands
    static final FrequencyBand fBand150Mto174M = registerFrequencyBand(new FrequencyBand().setName("150 - 174 MHz").
            setFMin( 150000000).setFMax( 174000000).setFStep( 2500).
            setPMin(100).setPMax(366));
    /**
     * This band has the same range and power as the band before it and differs only in its 1250
     * step instead of 2500.
     */
    static final FrequencyBand fBand150Mto174Mby1p25k = registerFrequencyBand(new FrequencyBand().setName("150 - 174 MHz, 1.25 kHz step").
            setFMin( 150000000).setFMax( 174000000).setFStep( 1250).
            setPMin(100).setPMax(366));
    static final FrequencyBand fBandTvWhiteSpaceVhf = registerFrequencyBand(new FrequencyBand().setName("174 - 216 MHz").
            setFMin( 174000000).setFMax( 216000000).setFStep( 6250).
            setPMin(100).setPMax(290));
    /**
     * This band is identical to fBandTvWhiteSpaceVhf except for PMax 340 instead of 290, the
     * difference its "34 dBm" label marks. fBandTvWhiteSpace34dbm does the same for 470 - 698 MHz.
     */
    static final FrequencyBand fBandTvWhiteSpaceVhf34dbm = registerFrequencyBand(new FrequencyBand().setName("174 - 216 MHz, 34 dBm").
            setFMin( 174000000).setFMax( 216000000).setFStep( 6250).
            setPMin(100).setPMax(340));
    static final FrequencyBand fBand145Mto225MVdr = registerFrequencyBand(new FrequencyBand().setName("145 - 225 MHz").
            setFMin( 145000000).setFMax( 225000000).setFStep( 6250).
            setPMin(100).setPMax(350));
    /**
     * This band shares the display name "150 - 174 MHz" with fBand150Mto174M but steps by 6250 and
     * caps PMax at 350, so the name alone does not identify a band and the index does.
     */
    static final FrequencyBand fBandPart90Around160M = registerFrequencyBand(new FrequencyBand().setName("150 - 174 MHz").
            setFMin( 150000000).setFMax( 174000000).setFStep( 6250).
            setPMin(100).setPMax(350));
    static final FrequencyBand fBandPart90Around218M = registerFrequencyBand(new FrequencyBand().setName("217 - 220 MHz").
            setFMin( 217000000).setFMax( 220000000).setFStep( 6250).
            setPMin(100).setPMax(350));
    static final FrequencyBand fBand450Mto470M = registerFrequencyBand(new FrequencyBand().setName("450 - 470 MHz").
            setFMin( 450000000).setFMax( 470000000).setFStep( 6250).
            setPMin(100).setPMax(350));
    static final FrequencyBand fBandTvWhiteSpace = registerFrequencyBand(new FrequencyBand().setName("470 - 698 MHz").
            setFMin( 470000000).setFMax( 698000000).setFStep( 6250).
            setPMin(100).setPMax(290));
    static final FrequencyBand fBandTvWhiteSpace34dbm = registerFrequencyBand(new FrequencyBand().setName("470 - 698 MHz, 34 dBm").
            setFMin( 470000000).setFMax( 698000000).setFStep( 6250).
            setPMin(100).setPMax(340));
    static final FrequencyBand fBand930Mto960M = registerFrequencyBand(new FrequencyBand().setName("930 - 960 MHz").
            setFMin( 930000000).setFMax( 960000000).setFStep( 6250).
            setPMin(100).setPMax(330));
    /**
     * Three bands carry the name "145 - 225 MHz": this one with a 1250 step, fBand145Mto225MVdr
     * with a 6250 step and PMax 350, and fBand145Mto225M5W with a 6250 step and PMax 370.
     */
    static final FrequencyBand fBand145Mto225M = registerFrequencyBand(new FrequencyBand().setName("145 - 225 MHz").
            setFMin( 145000000).setFMax( 225000000).setFStep( 1250).
            setPMin(100).setPMax(330));
    static final FrequencyBand fBand210Mto470M = registerFrequencyBand(new FrequencyBand().setName("210 - 470 MHz").
            setFMin( 210000000).setFMax( 470000000).setFStep( 1250).
            setPMin(100).setPMax(330));
    static final FrequencyBand fBand470Mto930M = registerFrequencyBand(new FrequencyBand().setName("470 - 930 MHz").
            setFMin( 470000000).setFMax( 930000000).setFStep( 1250).
            setPMin(100).setPMax(330));
    static final FrequencyBand fBand210Mto320M = registerFrequencyBand(new FrequencyBand().setName("210 - 320 MHz").
            setFMin( 210000000).setFMax( 320000000).setFStep( 1250).
            setPMin(100).setPMax(330));
    /**
     * This band steps by 1 with PMin -990 and PMax 990, the same settings most hardware limit
     * bands use. rfType29 passes it as both its band and its hardware band.
     */
    static final FrequencyBand fBand225Mto380M = registerFrequencyBand(new FrequencyBand().setName("225 - 379 MHz").
            setFMin( 225000000). setFMax( 380000000).setFStep( 1).
            setPMin(-990).setPMax(990));
    static final FrequencyBand fBand320Mto470M = registerFrequencyBand(new FrequencyBand().setName("320 - 470 MHz").
            setFMin( 320000000). setFMax( 470000000).setFStep( 6250).
            setPMin(100).setPMax(370));
    static final FrequencyBand fBand145Mto225M5W = registerFrequencyBand(new FrequencyBand().setName("145 - 225 MHz").
            setFMin(145000000).setFMax(225000000).setFStep( 6250).
            setPMin(100).setPMax(370));


    // ***** Hardware limit bands
    static final FrequencyBand fBandUnlimited = registerFrequencyBand(new FrequencyBand().setName("unlimited (HW)").
            setFMin(1).setFMax(1000000000000L).setFStep(1).
            setPMin(-990).setPMax(990));
    /**
     * fBandUnlimited above spans 1 to 1,000,000,000,000, which exceeds the int range, hence the
     * long literal. The hardware limit bands take PMin -990 and PMax 990, and RF types attach them
     * through addHwBand rather than addBand.
     */
    static final FrequencyBand fBandVhfHw = registerFrequencyBand(new FrequencyBand().setName("137.5 - 240 MHz (HW)").
            setFMin(137500000).setFMax(240000000).setFStep(1).
            setPMin(-990).setPMax(990));
    static final FrequencyBand fBandUhfHw = registerFrequencyBand(new FrequencyBand().setName("450 - 698 MHz (HW)").
            setFMin(450000000).setFMax(698000000).setFStep(1).
            setPMin(-990).setPMax(990));
    /**
     * These two keep the 1250 step of fBand210Mto470M and fBand470Mto930M but widen power to
     * -990..990.
     */
    static final FrequencyBand fBand210Mto470MHw = registerFrequencyBand(new FrequencyBand().setName("210 - 470 MHz (HW)").
            setFMin( 210000000).setFMax( 470000000).setFStep( 1250).
            setPMin(-990).setPMax(990));
    static final FrequencyBand fBand470Mto930MHw = registerFrequencyBand(new FrequencyBand().setName("470 - 930 MHz (HW)").
            setFMin( 470000000).setFMax( 930000000).setFStep( 1250).
            setPMin(-990).setPMax(990));


    // ****** RfTypes
    static final RfType rfType1 = registerRfType(new RfType().setName("1").setRfType(1).
            addBand( fBand145Mto225M).
            addHwBand( fBandUnlimited));
    /**
     * rfType2, rfType3, rfType10 and rfType14 each register a hardware band and no regular band.
     */
    static final RfType rfType2 = registerRfType(new RfType().setName("2").setRfType(2).
            addHwBand( fBand210Mto470MHw));
    static final RfType rfType3 = registerRfType(new RfType().setName("3").setRfType(3).
            addHwBand( fBand470Mto930MHw));
    /**
     * rfType6, rfType16 and rfType24 are configured identically apart from their name and number.
     */
    static final RfType rfType6 = registerRfType(new RfType().setName("6").setRfType(6).
            addBand( fBand210Mto320M).
            addHwBand( fBandUnlimited));
    /**
     * This type uses the same bands as rfType1, and only the split flag differs.
     */
    static final RfType rfType9 = registerRfType(new RfType().setName("9").setRfType(9).
            addBand( fBand145Mto225M).
            addHwBand( fBandUnlimited ).
            setSplit(true));
    static final RfType rfType10 = registerRfType(new RfType().setName("10").setRfType(10).
            addHwBand( fBand210Mto470MHw).
            setSplit(true));
    static final RfType rfType14 = registerRfType(new RfType().setName("14").setRfType(14).
            addHwBand( fBand470Mto930MHw).
            setSplit(true));
    /**
     * A type may list several bands, and rfType15 lists three under one VHF hardware band.
     */
    static final RfType rfType15 = registerRfType(new RfType().setName("15").setRfType(15).
            addBand( fBandPart90Around160M).
            addBand( fBandPart90Around218M).
            addBand( fBand145Mto225MVdr).
            addHwBand( fBandVhfHw));
    static final RfType rfType16 = registerRfType(new RfType().setName("16").setRfType(16).
            addBand( fBand210Mto320M).
            addHwBand( fBandUnlimited));
    static final RfType rfType17 = registerRfType(new RfType().setName("17").setRfType(17).
            addBand( fBand320Mto470M).
            addHwBand( fBandUnlimited));
    static final RfType rfType18 = registerRfType(new RfType().setName("18").setRfType(18).
            addBand( fBandTvWhiteSpace).
            addBand( fBandTvWhiteSpace34dbm).
            addHwBand( fBandUhfHw));
    static final RfType rfType24 = registerRfType(new RfType().setName("24").setRfType(24).
            addBand( fBand210Mto320M).
            addHwBand( fBandUnlimited));
    static final RfType rfType25 = registerRfType(new RfType().setName("25").setRfType(25).
            addBand( fBandTvWhiteSpaceVhf34dbm).
            addBand( fBand145Mto225M5W).
            addHwBand( fBandVhfHw));
    static final RfType rfType26 = registerRfType(new RfType().setName("26").setRfType(26).
            addBand( fBand150Mto174M).
            addHwBand( fBandVhfHw));
    /**
     * rfType26 and rfType27 pair the 2500-step and 1250-step versions of 150 - 174 MHz with the
     * same VHF hardware band.
     */
    static final RfType rfType27 = registerRfType(new RfType().setName("27").setRfType(27).
            addBand( fBand150Mto174Mby1p25k).
            addHwBand( fBandVhfHw));
    static final RfType rfType28 = registerRfType(new RfType().setName("28").setRfType(28).
            addBand( fBand450Mto470M).
            addHwBand( fBandUhfHw));
    /**
     * The same band object is passed to both addBand and addHwBand.
     */
    static final RfType rfType29 = registerRfType(new RfType().setName("29").setRfType(29).
            addBand( fBand225Mto380M).
            addHwBand( fBand225Mto380M));
}
