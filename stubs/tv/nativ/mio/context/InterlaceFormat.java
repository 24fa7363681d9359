// Stand-in for the Mio media inspector (tv.nativ.mio): interlace formats. Their codes are not
// known here; there is only the one for an unknown value.
package tv.nativ.mio.context;

public class InterlaceFormat {
    public static final InterlaceFormat UNKNOWN = new InterlaceFormat("UNKNOWN");
    private final String code;

    private InterlaceFormat(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
