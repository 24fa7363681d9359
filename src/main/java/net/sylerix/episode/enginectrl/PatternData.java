package net.sylerix.episode.enginectrl;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Contains binary pattern data.
 */
public class PatternData
{
    /**
     * Ctor accepting Fire1xPattern structure in binary buffer.
     */
    public PatternData(ByteBuffer rawDataFormat)
    {
        rawFormat = rawDataFormat;
    }

    /**
     * Ctor accepting Fire1xPattern data in XML format.
     */
    public PatternData(String xmlPatternDefinition)
    {
        try
        {
            // getBytes returns a fresh array, so the wrapped buffer has an accessible backing
            // array that getXml can read back with array().
            rawFormat = ByteBuffer.wrap(xmlPatternDefinition.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // TODO: Report error
        }
    }

    /**
     * @return Pattern program definition in binary format (Fire1xPattern structure)
     */
    public ByteBuffer rawFormat()
    {
        return rawFormat;
    }

    /*
     * Returns an XML representation of Fire1xPattern structure
     * @return Pattern program definition in XML format
     */
    public String getXml()
    {
        // Stays null if the charset is rejected, so callers must allow a null result.
        String xml = null;

        try
        {
            // array() returns the whole backing array regardless of position and limit, and throws
            // for a buffer with no accessible array.
            xml = new String(rawFormat.array(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Ignore. Should never occur.
        }

        return xml;
    }

    /**
     * Property stub for raw Fire1xPattern.
     */
    ByteBuffer rawFormat;
}
