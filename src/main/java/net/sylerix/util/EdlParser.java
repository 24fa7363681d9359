/*
 * Reads an edit decision list text file one line at a time and turns each line into an EdlEvent: a
 * clip note, a metadata line, or a fixed-column edit event with reel, channels, transition and
 * four timecodes. The constructor opens the file and reads ahead to the first line that parses as
 * a valid edit event, noting any frame code header it passes, and holds that event as a lookahead.
 * Each getEvent call then parses exactly one more line, returns the held event and keeps the new
 * one, so callers receive every later line, valid or not, in file order. closeEdlFile releases the
 * reader when the caller is done.
 */
package net.sylerix.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class EdlParser {
    /**
     * Shared by the constructor and getEvent; it stays open until closeEdlFile.
     */
    protected BufferedReader edlReader = null;
    /**
     * Set by a header line met during the constructor's read-ahead; adjustTimecode rewrites every
     * timecode according to it. Headers met later through getEvent do not change it.
     */
    protected String frameCodeType = FrameCodeType.SMPTE;
    /**
     * Counts every line passed to parseEvent, giving each event its 1-based line number.
     */
    private int lineCount = 0;
    /**
     * The one-event lookahead handed out by the next getEvent call; null once the end of the file
     * has been passed.
     */
    protected EdlEvent currentEvent = null;

    /**
     * Prefix of clip note lines; the clip name starts one character after it.
     */
    public final String clipNote = "*CLIP:";
    public final String metadata = "*SYLERIX_METADATA:";


    public interface FrameCodeType {
        public static final String SMPTE = "SMPTE FRAME CODE";
        public static final String DROP = "DROP FRAME CODE";
        public static final String NONDROP = "NDROP FRAME CODE";
    }

    public interface MetadataLabels {
        public static final String BEGIN = "BEGIN";
        public static final String PIPELINE = "PIPELINE";
        public static final String PREROLL = "PREROLL";
        public static final String OFFSET = "OFFSET";
        public static final String ABORT = "ABORT";
        public static final String TAPENAME = "TAPENAME";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String SCENE = "SCENE";
        public static final String TAKE = "TAKE";
        public static final String NOTES = "NOTES";
        public static final String END = "END";
        public static final String ANAMORPHIC  = "ANAMORPHIC";
    }

    /**
     * A null name is reported as FileNotFoundException so callers handle it like a missing file.
     * The reader decodes with the platform default charset.
     */
    public EdlParser(String fileName) throws FileNotFoundException, IOException {
        if (fileName == null) {
            throw new FileNotFoundException();
        }
        FileInputStream fs = new FileInputStream(fileName);
        edlReader       = new BufferedReader(new InputStreamReader(fs));

        // Reads ahead to the first valid event. An empty file leaves currentEvent null, so
        // getEvent returns null at once; a file with no valid event leaves the last parsed line as
        // the lookahead.
        E: {
            String eventStr = "";
            while (true) {
                eventStr = edlReader.readLine();
                if (eventStr == null) {
                    // we reached the end of the file
                    break E;
                }
                // A line beginning with one of the frame code names selects that type; the line is
                // still parsed like any other below.
                if (eventStr.indexOf(FrameCodeType.SMPTE, 0) == 0) {
                    frameCodeType = FrameCodeType.SMPTE;
                } else if (eventStr.indexOf(FrameCodeType.DROP, 0) == 0) {
                    frameCodeType = FrameCodeType.DROP;
                } else if (eventStr.indexOf(FrameCodeType.NONDROP, 0) == 0) {
                    frameCodeType = FrameCodeType.NONDROP;
                }
                currentEvent = parseEvent(eventStr);
                if (currentEvent.validEvent) {
                    break E;
                }
            }
        }
    }


    public void closeEdlFile() {
        try {
            if (edlReader != null) edlReader.close();
        } catch (IOException ioe) {
            // absorb io exceptions
        }
    }

    /**
     * Returns null once the lookahead is used up. Otherwise reads one more line; at end of file
     * the lookahead becomes null, so the following call returns null.
     */
    public EdlEvent getEvent() throws IOException {
        if (currentEvent == null) {
            return null;
        }

        EdlEvent nextEvent = null;
        String eventStr = "";

        // parseEvent returns an object on every path, so this loop runs once per call and only the
        // end-of-file break stops it early.
        do {
            eventStr = edlReader.readLine();
            if (eventStr == null) {
                // we reached the end of the file
                break;

            }
            nextEvent = parseEvent(eventStr);

        } while (nextEvent == null);

        EdlEvent tmp = currentEvent;
        currentEvent = nextEvent;
        return tmp;
    }

    /**
     * Shows the event the next getEvent will return, without reading from the file.
     */
    public EdlEvent peekNextEvent() {
        return this.currentEvent;
    }

    /**
     * Builds an event for any line; validEvent is set only when the full fixed-column layout
     * parses. Clip notes and metadata lines return before the length check, and a line that fails
     * an early check comes back with only lineNum and eventStr filled.
     */
    protected EdlEvent parseEvent(String eventStr) {
        EdlEvent eventData = new EdlEvent();
        lineCount++;
        eventData.lineNum = lineCount;
        eventData.eventStr = eventStr;

        if (eventStr.startsWith(clipNote)) {
            // Example: for "*CLIP: shot12 =x" i is 7, the first space is at 13 and the '=' at 14,
            // so the name is "shot12"; the name ends at whichever of space or '=' comes first.
            int i = clipNote.length() + 1;
            int first = eventStr.indexOf(" ", i);
            int second = eventStr.indexOf("=", i);

            if (first == -1 && second == -1) {
                // A line no longer than the prefix plus one character has no name and is returned
                // without isClipNote set.
                if (eventStr.length() <= i) {
                    return eventData;
                }
                eventData.clipName = eventStr.substring(i, eventStr.length());
            } else if (first != -1 && second != -1) {
                if (first < second) {
                    eventData.clipName = eventStr.substring(i, first);
                } else {
                    eventData.clipName = eventStr.substring(i, second);
                }
            } else if (first != -1) {
                eventData.clipName = eventStr.substring(i, first);
            } else if (second != -1) {
                eventData.clipName = eventStr.substring(i, second);
            } else {
                return eventData;
            }
            eventData.isClipNote = true;

            return eventData;
        } else if (eventStr.startsWith(this.metadata)) {
            eventData.isMetadata = true;
            // For "*SYLERIX_METADATA: PREROLL 5" the label is "PREROLL" and the value is "5".
            int i = metadata.length() + 1;
            int j = eventStr.indexOf(" ", i);
            if (j == -1) {
                // Math.min keeps substring in range for a bare "*SYLERIX_METADATA:" line, whose
                // label then comes out empty.
                eventData.metaLabel = eventStr.substring(Math.min(i, eventStr.length()));
                return eventData;
            }
            eventData.metaLabel = eventStr.substring(i, j);
            eventData.metaValue = eventStr.substring(j).trim();
            return eventData;
        }

        if (eventStr == null || eventStr.length() < 75) {
            // if it does not, its pointless to attempt parsing
            return eventData;
        }


        String temp = null;
        // The first four characters must be the event number, e.g. "0012" gives 12; anything
        // non-numeric, padding spaces included, leaves the line invalid.
        temp = eventStr.substring(0, 4);

        try {
            eventData.eventNum = Integer.parseInt(temp);
        } catch (NumberFormatException nfe) {
            return eventData;
        }

        // After each fixed-width field the rest is trimmed, so any run of spaces may separate
        // fields, but each field must have its exact width.
        eventStr = eventStr.substring(4).trim();

        // get the reel id
        eventData.reelId = (eventStr.substring(0, 6));
        eventStr = (eventStr.substring(6)).trim();

        // get the channel info..
        eventData.avChannels = (eventStr.substring(0, 6));
        eventStr = (eventStr.substring(6)).trim();

        // get the transition type
        temp = (eventStr.substring(0, 1));

        // a straight cut has no duration field
        if (temp.equals(EdlEvent.TransType.CUT)) {
            eventData.transType = EdlEvent.TransType.CUT;
            // Skips the cut letter and the three columns after it; a cut has no duration, so
            // transDur stays 0.
            eventStr = eventStr.substring(4).trim();
        } else {
            // now, find out what kind of transition
            // it is. We will do a simple comparison
            // against the constants
            if (temp.equals(EdlEvent.TransType.DISS)) {
                eventData.transType = EdlEvent.TransType.DISS;
            } else if (temp.equals(EdlEvent.TransType.WIPE)) {
                eventData.transType = EdlEvent.TransType.WIPE;

                // The three characters after W are the wipe code, e.g. "W001" gives 1; a
                // non-numeric code is kept as 0.
                temp = eventStr.substring(1, 4);

                try {
                    eventData.wipeCode = Integer.parseInt(temp);
                } catch (NumberFormatException nfe) {
                    eventData.wipeCode = 0;
                }
            } else if (temp.equals(EdlEvent.TransType.KEY)) {
                eventData.transType = EdlEvent.TransType.KEY;

                // check for the key type
                temp = eventStr.substring(2, 3);

                // The key type is the third character of the field, e.g. "K B" gives B; any other
                // character leaves keyType null.
                if (temp.equals(EdlEvent.Key.BKGD)) {
                    eventData.keyType = EdlEvent.Key.BKGD;
                } else if (temp.equals(EdlEvent.Key.OUT)) {
                    eventData.keyType = EdlEvent.Key.OUT;
                } else if (temp.equals(EdlEvent.Key.IN)) {
                    eventData.keyType = EdlEvent.Key.IN;
                }


            } else {
                // An unknown transition letter leaves the event invalid.
                return eventData;
            }
            // take out the rest of th space
            eventStr = (eventStr.substring(4)).trim();

            // if it's a dissolve or a key, the next field
            // will have the duration of the event
            temp = eventStr.substring(0, 3);

            // check for a key fade
            if (eventData.transType.equals(EdlEvent.TransType.KEY) &&
                temp.equals("(F)")) {
                // A key with "(F)" in the duration field is a key fade and keeps transDur at 0.
                eventData.keyFade = true;
            } else {
                // try parsing and see
                try {
                    // The duration fills three characters, e.g. "030" gives 30; anything
                    // non-numeric gives 0.
                    eventData.transDur = Integer.parseInt(temp);
                } catch (NumberFormatException nfe) {
                    eventData.transDur = 0;
                }
            }

            eventStr = (eventStr.substring(4)).trim();
        }

        // this should be the source in time code
        // take it out first

        eventData.sourceIn = adjustTimecode(eventStr.substring(0, 11));
        // Each timecode takes exactly 11 characters and passes through adjustTimecode before it is
        // stored.
        eventStr = (eventStr.substring(11)).trim();

        // source out
        eventData.sourceOut = adjustTimecode(eventStr.substring(0, 11));
        eventStr = (eventStr.substring(11)).trim();

        // record in
        eventData.recordIn = adjustTimecode(eventStr.substring(0, 11));
        eventStr = (eventStr.substring(11)).trim();

        // record out
        eventData.recordOut = adjustTimecode(eventStr.substring(0, 11));
        eventStr = (eventStr.substring(11)).trim();

        // final, see if there is there is 'R'
        // to signify that the event has been recorded
        if (eventStr.length() > 11) {
            // Skips the next 11 columns of the tail and marks the event recorded when the first
            // non-space character after them is R.
            eventData.recorded = eventStr.substring(11).trim().substring(0, 1).
                                 equals("R");
        }

        // Only a line that got through every field counts as an edit event; the constructor's
        // read-ahead stops on this flag.
        eventData.validEvent = true;
        return eventData;
    }

    /**
     * Rewrites the separator before the frame count to match the header: SMPTE leaves the text as
     * is, NDROP turns every ';' into ':' (01:00:00;10 becomes 01:00:00:10), and DROP writes ';' at
     * index 8 (01:00:00:10 becomes 01:00:00;10).
     */
    protected String adjustTimecode(String timecode) {

        //modify timecode based on frame cod type
        if (frameCodeType.equals(FrameCodeType.SMPTE)) {
            // no need to adjust tc
        } else if (frameCodeType.equals(FrameCodeType.NONDROP)) {
            timecode = timecode.replace(';', ':');
        } else if (frameCodeType.equals(FrameCodeType.DROP)) {
            char[] tcArray = timecode.toCharArray();
            tcArray[8] = ';';
            timecode = new String(tcArray);
        }

        return timecode;
    }

}
