// Stand-in for the Mio media inspector (tv.nativ.mio): container formats, one constant per code
// that FlipScan names.
package tv.nativ.mio.context;

public class Format {
    public static final Format MOV = new Format("MOV"), MPEG1SS = new Format("MPEG1SS"),
        MPEG2PS = new Format("MPEG2PS"), MPEG2TS = new Format("MPEG2TS"), ASF = new Format("ASF"),
        AVI = new Format("AVI"), RM = new Format("RM"), SMILRM = new Format("SMILRM"),
        SMILQT = new Format("SMILQT"), ASX = new Format("ASX"), FLV = new Format("FLV"),
        DV = new Format("DV"), GPP3 = new Format("3GPP"), GPP2 = new Format("3GPP2"),
        WMV = new Format("WMV"), UNKNOWN = new Format("UNKNOWN");
    private final String code;

    private Format(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
