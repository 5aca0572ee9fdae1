/*
 * Gives each reader setting a human-readable label, which toString returns for display or logging.
 * Each constant carries only its label text.
 */
package com.jaldetor.lib.barcode.vendor.opticon.param;

/**
 * Labels are not unique. Constants for different barcode types share text such as "CD check", "CD
 * transmission" or "Concatenation", so the label alone cannot tell which setting is meant and
 * cannot be used to look a constant up; use the constant itself or name() for that.
 */
public enum OpticonParamLabel {
    StandbyMode("Standby mode"),
    LowPowerMode("Low power mode"),
    LowPowerModeTransitionTime("Low power mode transition time"),
    UpcALeadingZeroCDTransmission("UPC-A Leading zero CD transmission"),
    UpcELeadingZeroCDTransmission("UPC-E Leading zero CD transmission"),
    UpcAEConversion("UPC-A, E conversion"),
    UpcE1Conversion("UPC-E1 conversion"),
    Ean13CDTransmission("EAN13 CD transmission"),
    Ean8CDTransmission("EAN8 CD transmission"),
    ISBNConversion("ISBN conversion"),
    ISSNConversion("ISSN conversion"),
    ISMNConversion("ISMN conversion"),
    EAN13ForcedAddOn1("EAN13 forced add-on 1"),
    EAN13ForcedAddOn2("EAN13 forced add-on 2"),
    Code39FullAsciiConversion("Full ASCII conversion"),
    Code39ItPharmConversion("It. Pharm conversion"),
    Code39CDCheck("CD check"),
    Code39CDTransmission("CD transmission"),
    Code39STSPTransmission("ST/SP transmission"),
    Code39LeadingATransmission("Leading A transmission"),
    Code39Concatenation("Concatenation"),
    CodabarABCCXConversion("ABC, CX conversion"),
    CodabarCDCheck("CD check"),
    CodabarCDTransmission("CD transmission"),
    CodabarSpaceInsertion("Space insertion"),
    CodabarSTSPTransmission("ST/SP transmission"),
    SCodeCDTransmission("CD transmission"),
    SCodeCDCheck("CD check"),
    SCodeSpaceCheck("Space check"),
    SCodeConversion("S-Code conversion"),
    Code128EAN128Conversion("EAN128 conversion"),
    Code128Concatenation("Concatenation"),
    IATACDCheck("CD check"),
    IATACDTransmission("CD transmission"),
    MSICDCheck("CD check"),
    MSICDTransmission("CD transmission"),
    UKCDTransmission("CD transmission"),
    UKSpaceInsertion("Space insertion"),
    UKXConversion("X conversion"),
    TelepenConversionOutputMode("Conversion output mode"),
    Code11CDCheck("CD check"),
    Code11CDTransmission("CD transmission"),
    KoreanPostalCDTransmission("CD transmission"),
    KoreanPostalTransmitDash("Transmit dash"),
    KoreanPostalUpsideDownReading("Upside down reading"),
    CaseConversion("Case conversion"),
    CentralReading("Central reading"),
    AutoTrigger("Auto trigger"),
    AutoTriggerMode("Auto trigger mode"),
    AutoTriggerConditions("Auto trigger conditions"),
    AutoTriggerDoubleReadResetTime("Double read reset time"),
    AutoTriggerSleepMode("Auto trigger sleep mode"),
    AutoTriggerDetectionInterval("Detection interval"),
    DecodeMode1D("1D code code mode"),
    SearchPriority("Search priority mode"),
    MarginCheck("Margin check"),
    Redundancy("Redundancy"),
    LedIlluminationMode("LED illumination mode"),
    LedIlluminationBrightness("LED illumination brightness"),
    LedIlluminationFlickerPrevention("LED illumination flicker prevention"),
    LedAimingOnOff("LED aiming ON/OFF"),
    LedAimingBrightness("LED aiming brightness"),
    StructuredAppend("Structured append"),
    PositiveAndNegativeCodes("Positive and Negative codes"),
    MirrorImage("Mirror image"),
    BuzzerLoudness("Buzzer loudness"),
    GetScript("Get script");

    /**
     * Set once per constant through the constructor and never changed afterwards.
     */
    private final String description;

    OpticonParamLabel(final String description) {
        this.description = description;
    }

    /**
     * Replaces the default of returning the constant name, so string concatenation and
     * String.valueOf show the label, for example "LED aiming ON/OFF" for LedAimingOnOff. name()
     * and valueOf still work with the constant name.
     */
    @Override
    public String toString() {
        return description;
    }
}
