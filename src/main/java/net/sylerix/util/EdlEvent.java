package net.sylerix.util;

/**
 * A plain holder for one parsed EDL line, which may be an event, a clip note or a metadata line;
 * the flags tell which.
 */
public class EdlEvent {
    /** The line number of the event **/
    public int lineNum = 0;

    /** The number of the event **/
    public int eventNum = 0;

    /** The reel id for the event **/
    public String reelId = null;

    /** The audio and video channels for the event **/
    public String avChannels = null;

    /**
     * The type of transition.
     * Can be C, D, W, or K
     **/
    public String transType = null;

    /** The wipe code of a wipe transition, 0 if none or unreadable */
    public int wipeCode = 0;

    /** The type of key. Can be B, O, or blank */
    public String keyType = null;

    /** The duration of the transition **/
    public int transDur = 0;

    /** True if the key fade is set **/
    public boolean keyFade = false;

    /** The timecode for the source in time **/
    public String sourceIn = null;

    /** The timecode for the source out time **/
    public String sourceOut = null;

    /** The timecode for the record in time **/
    public String recordIn = null;

    /** The timecode for the record out time **/
    public String recordOut = null;

    /** True if the segment has been recorded to **/
    public boolean recorded = false;

    /** The raw edl event line **/
    public String eventStr = null;

    /** actual event or note **/
    public boolean validEvent = false;
    /**
     * Set only for a "*CLIP:" line that has some text after the prefix.
     */
    public boolean isClipNote = false;
    public String clipName = null;

    /**
     * Set for a "*SYLERIX_METADATA:" line; metaValue stays null when no space follows the
     * label.
     */
    public boolean isMetadata = false;
    public String metaLabel = null;
    public String metaValue = null;


    /**
     * Throws NullPointerException when transType was never set, as on note, metadata and rejected
     * lines, so check validEvent first.
     */
    public boolean isCut( )
         { return transType.equals( TransType.CUT ); }

    /**
    * Constants to identify transition types
    */
    public interface TransType
    {
    public static final String CUT = "C";
    public static final String DISS = "D";
    public static final String WIPE = "W";
    public static final String KEY = "K";
    }

    /**
    * Constants for the key type test
    */
    public interface Key
    {
    public static final String BKGD = "B";
    public static final String OUT = "O";
    /**
     * A key type of "in" is written as a blank column.
     */
    public static final String IN = " ";
    }

}
