// Stand-in for the Mio media inspector (tv.nativ.mio): raised for a file whose format it does not
// recognise.
package tv.nativ.mio.format;

public class MioFormatException extends Exception {
    public MioFormatException(String message) {
        super(message);
    }
}
