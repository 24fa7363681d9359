/*
 * Class loader that defers to the system class loader first and otherwise defines the class from a
 * .class file under a fixed root directory. loadClass checks classes this loader already defined,
 * then the system loader, then reads the file through bytesForClass and defines it; a class the
 * system loader supplies is returned without the resolve step. Failures to read or define the file
 * reach callers as ClassNotFoundException.
 */
package net.sylerix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileClassLoader extends ClassLoader {
        private final File root;

        public FileClassLoader(File root) {
                this.root = root;
        }

        /**
         * Synchronized so two threads asking for the same name cannot both define it, which
         * defineClass would reject.
         */
        protected synchronized Class loadClass(String name, boolean resolve) throws
               ClassNotFoundException {
                try {
                        Class c = findLoadedClass(name);
                        if (c == null) {
                                try {
                                        return findSystemClass(name);
                                } catch (ClassNotFoundException ignored) {
                                        c = defineClass(name, bytesForClass(name));
                                }
                        }
                        if (resolve) {
                                resolveClass(c);
                        }
                        return c;
                }
                // Convert class format errors into the exception
                // callers of loadClass expect
                catch (ClassFormatError cfe) {
                   // ClassFormatError is an Error, not an exception loadClass may declare, so it
                   // is wrapped and kept as the cause.
                   throw new ClassNotFoundException("invalid class format", cfe);
                }
        }

        private Class defineClass(String name, byte[] b) {
                return defineClass(name, b, 0, b.length);
        }

        private byte[] bytesForClass(String name) throws ClassNotFoundException {
                // The binary name maps to a path below root: a.b.C becomes root/a/b/C.class.
                File f = new File(root, name.replace('.', File.separatorChar) +
                                  ".class");
                InputStream in = null;
                try {
                        in = new FileInputStream(f);
                        // The buffer is sized from the file length so the whole class is read into
                        // one array.
                        byte[] b = new byte[(int) f.length()];

                        // read may return fewer bytes than asked, so reading continues from the
                        // current offset until the buffer is full.
                        for (int i = 0; i < b.length; ) {
                                i += in.read(b, i, b.length - i);
                        }
                        return b;
                } catch (IOException e) {
                        // A missing or unreadable file becomes ClassNotFoundException naming the
                        // file, with the IOException as cause.
                        throw new ClassNotFoundException("error reading class file: " +
                                f.toString(), e);
                } finally {
                        if (in != null) {
                                try {
                                        in.close();
                                } catch (IOException ignored) {}
                        }
                }
        }
}
