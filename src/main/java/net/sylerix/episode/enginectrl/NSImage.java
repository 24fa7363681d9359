/*
 * Image type passed to PWEngineCommand.appendImage, which writes the bytes from TIFFRepresentation
 * after a length.
 */
package net.sylerix.episode.enginectrl;

import java.nio.ByteBuffer;

public class NSImage {
	public NSImage(ByteBuffer buffer){		
	}

	public byte[] TIFFRepresentation()
	{
		return null;
	}
	
	public int size()
	{
		return 0;
	}
}
