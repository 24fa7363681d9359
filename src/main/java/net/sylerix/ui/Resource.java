package net.sylerix.ui;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * This class handles loading resource files.
 *
 */

public class Resource {

    /**
     * Load an image.
     */
    public static ImageIcon loadIcon( String resource ){
        URL url;
        ClassLoader loader = null;

       // first try the system class loader:
            url = (ClassLoader.getSystemResource(resource));
            if( url != null )
                return new ImageIcon(url);

	// next try using the class loader itself:
        loader = Resource.class.getClassLoader();
        // A null loader means the bootstrap loader, which has no application resources to search.
        if( loader == null ) return null;

        url = loader.getResource(resource);
        if( url == null )	return null;
        return new ImageIcon(url);
    }
}
