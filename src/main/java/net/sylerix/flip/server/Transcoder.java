package net.sylerix.flip.server;

import com.ibm.bridge2java.ComException;
import com.ibm.bridge2java.OleEnvironment;

import net.sylerix.flip.server.win32.Flip;

/**
 * One transcoder of a Server's pool: the native Flip transcoder behind its COM proxy. A failed
 * COM call becomes a TranscoderException; the proxy gives no HRESULT of its own, so it carries
 * E_FAIL and GetErrorText gives the transcoder's text for it.
 */
public class Transcoder
{
    /**
     * The standard COM HRESULT for an unspecified failure; as a Java int the literal is negative,
     * like every failing HRESULT.
     */
    private static final int E_FAIL = 0x80004005;

    /** The server this transcoder belongs to, and is released to */
    public Server server;

    /** Number of the server's sessions this transcoder holds while it is out */
    int count = 0;

    /**
     * The COM proxy. It is set once by the constructor and called by every method, and each method
     * turns a ComException into a TranscoderException carrying E_FAIL.
     */
    private Flip flip;

    Transcoder(Server server, String host, String username, String password) throws TranscoderException
    {
        this.server = server;

        try
        {
            // This runs before the proxy is made. When either step fails the constructor throws,
            // so a Transcoder never exists without its proxy.
            OleEnvironment.Initialize();
            flip = new Flip(host, username, password);
        }
        catch (ComException e)
        {
            // Only the message of the ComException is kept.
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    /** The capability document (XML) of the transcoder */
    String GetCapability() throws TranscoderException
    {
        try
        {
            return flip.GetCapability();
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    /**
     * @param content the content XML, with input and output
     * @param index the output file to make, or -1 for every output file at once
     */
    public void SetContent(String content, int index) throws TranscoderException
    {
        try
        {
            flip.SetContent(content, index);
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    public void Run() throws TranscoderException
    {
        try
        {
            flip.Run();
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    /** Duration of the input, in 100 ns units */
    public long GetDuration() throws TranscoderException
    {
        try
        {
            // Divide by 10,000,000 for seconds: 600,000,000 is one minute.
            return flip.GetDuration();
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    /** Position reached, in 100 ns units */
    public long GetPosition() throws TranscoderException
    {
        try
        {
            return flip.GetPosition();
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    /** 0 stopped, 1 paused, 2 running */
    public int GetState() throws TranscoderException
    {
        try
        {
            // The code comes straight from the native side, unchecked against the three values
            // listed.
            return flip.GetState();
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    /** The next event code, 0 when none came within timeout milliseconds */
    public int GetEvent(int timeout) throws TranscoderException
    {
        try
        {
            return flip.GetEvent(timeout);
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    public String GetErrorText(int hresult) throws TranscoderException
    {
        try
        {
            // Failures here are wrapped the same way, so asking for the text of a failure can
            // itself throw.
            return flip.GetErrorText(hresult);
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    public void Stop() throws TranscoderException
    {
        try
        {
            flip.Stop();
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    /** The content XML as transcoded, with what the transcoder added to it */
    public String GetContent() throws TranscoderException
    {
        try
        {
            return flip.GetContent();
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }

    public void Kill() throws TranscoderException
    {
        try
        {
            flip.Kill();
        }
        catch (ComException e)
        {
            throw new TranscoderException(e.getMessage(), E_FAIL);
        }
    }
}
