/*
 * Walks a directory tree depth first, handing each non-directory path that a filter accepts to a
 * visitor. enumerate recurses into every directory entry, building child paths from the
 * directory's canonical path, so paths below the starting point are absolute. A starting path that
 * is itself a file is filtered and visited as given.
 */
package net.sylerix.util;

import java.io.File;
import java.io.IOException;

public class FileEnumerator {
     public interface FileVisitor {
          public void visit( String path );
     }

     public interface FileFilter {
          public boolean accept( String path );
     }

     /**
      * An inner, non-static class, so creating one needs an enclosing FileEnumerator instance.
      */
     public class ExtensionFileFilter implements FileFilter {
          private String extension;

          public ExtensionFileFilter( String extension ) {
               this.extension = extension;
          }

          public boolean accept( String path ) {
               // Only the text after the last dot counts and case is ignored: "a/b.JAVA" matches
               // "java"; a path without a dot never matches.
               final int ext_pos = path.lastIndexOf( "." );

               if ( ext_pos < 0 ) {
                    return false;
               }

               final String path_extension = path.substring( ext_pos + 1 );

               return extension.equalsIgnoreCase( path_extension );
          }

     }

     public void enumerate( String root, FileFilter filter, FileVisitor visitor )
            throws IOException {
          final File root_file = new File( root );

          if ( root_file.isDirectory() ) {
               // list returns null when the directory cannot be read, and such a directory is
               // skipped.
               final String[] paths = root_file.list();

               if ( paths == null ) {
                    return;
               }

               for ( int i = 0; i < paths.length; ++i ) {
                    final String path =
                           root_file.getCanonicalPath() + File.separator + paths[i];

                    enumerate( path, filter, visitor );
               }
          } else {
               // Directories never reach the filter or visitor; a path that does not exist is not
               // a directory, so it does reach the filter.
               if ( filter.accept( root ) ) {
                    visitor.visit( root );
               }
          }
     }

}
