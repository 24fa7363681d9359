// Stand-in for the Mio media inspector (tv.nativ.mio): television standards. Their codes are not
// known here; there is only the one for an unknown value.
package tv.nativ.mio.context;

public class TelevisionStandard {
    public static final TelevisionStandard UNKNOWN = new TelevisionStandard("UNKNOWN");
    private final String code;

    private TelevisionStandard(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
