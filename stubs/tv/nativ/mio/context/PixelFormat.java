// Stand-in for the Mio media inspector (tv.nativ.mio): pixel formats. Their codes are not
// known here; there is only the one for an unknown value.
package tv.nativ.mio.context;

public class PixelFormat {
    public static final PixelFormat UNKNOWN = new PixelFormat("UNKNOWN");
    private final String code;

    private PixelFormat(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
