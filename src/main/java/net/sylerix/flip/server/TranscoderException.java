package net.sylerix.flip.server;

/**
 * A failure of the native transcoder, with the COM error code (HRESULT) it reported.
 */
public class TranscoderException extends Exception
{
    /**
     * The raw HRESULT; failure codes such as E_FAIL read as negative ints.
     */
    private int comError;

    public TranscoderException(String message, int comError)
    {
        super(message);
        this.comError = comError;
    }

    public int getComError()
    {
        return comError;
    }
}
