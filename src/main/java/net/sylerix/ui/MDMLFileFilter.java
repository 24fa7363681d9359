/*
 * Limits a Swing file chooser to folders and to files whose text after the last dot is mdml or
 * xml, in any letter case.
 */
package net.sylerix.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MDMLFileFilter extends FileFilter
{
	/** 
	 * Accept all directories and all mdml or xml files.
	 */
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;

		String extension = getExtension(f);
		
		if (extension == null)
			return false;
		
		if (extension.equalsIgnoreCase("mdml"))
			return true;
		
		if (extension.equalsIgnoreCase("xml"))
			return true;
		
		return false;
	}

	/**
	 * The description of this filter
	 */
	public String getDescription()
	{
		return "MDML Files (*.mdml, *.xml)";
	}

    private String getExtension(File f)
	{
		String filename    = f.getName();
		int    dot         = filename.lastIndexOf('.');
		
		// With no dot there is no extension, so accept rejects the file; a trailing dot gives an
		// empty extension, which also fails.
		if ( dot < 0 )
			return null;

		return filename.substring( dot + 1, filename.length() );
	}	
}
