/*
 * Decodes a command's payload as a string followed by a 32-bit value, read in that order from the
 * start of cmdData. A command built without a payload has null cmdData, which ByteBuffer.wrap
 * rejects.
 */
package net.sylerix.episode.enginectrl;

import java.nio.ByteBuffer;

public class PWMovieInfo {
	String filename;
	int componentType;
	public PWMovieInfo(PWEngineCommand command) {
		ByteBuffer bb = ByteBuffer.wrap( command.cmdData() );
		filename = PWEngineCommand.readString(bb);
		componentType = PWEngineCommand.readUInt32(bb);
	}
    public String filename() {
    	return filename;
    }
    public int componentType() { 
    	return componentType; 
    }

}
