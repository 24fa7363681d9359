package net.sylerix.flip.engine.plugin;

/**
 * The base class for FlipFactory plugin exceptions.
 */
public class PluginException extends java.lang.Exception
{
    /**
     * This field is separate from Throwable's own cause, and getRootCause() reads it.
     */
    Throwable cause = null;

    /**
     * Construct an empty exception.
     */
    public PluginException()
    {
        super();
    }

    /**
     * Construct a exception with a descriptive message.
     * @param msg descriptive message
     */
    public PluginException(String msg)
    {
        super(msg);
    }

    /**
     * Construct an exception with a root cause and a message.
     * @param cause root cause
     * @param msg message
     */
    public PluginException(Throwable cause, String msg)
    {
        // The message becomes "msg: cause-message", for example "copy failed: timeout". The cause
        // must not be null.
        super(msg + ": " + cause.getLocalizedMessage());
        this.cause = cause;
    }

    /**
     * Construct an exception with a root cause.
     * @param cause root cause
     */
    public PluginException(Throwable cause)
    {
        // The cause must not be null, because its message is read here.
        super(cause.getLocalizedMessage());
        this.cause = cause;
    }

    /**
     * Get root cause.
     * @return Throwable root cause
     */
    public Throwable getRootCause()
    {
        return cause;
    }
}
