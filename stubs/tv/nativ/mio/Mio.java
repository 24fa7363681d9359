// Stand-in for the Mio media inspector (tv.nativ.mio), which no registry serves. It inspects
// nothing: every file that exists is reported as a format it does not recognise.
package tv.nativ.mio;

import java.io.File;
import java.io.FileNotFoundException;

import tv.nativ.mio.format.MioFormatException;

public class Mio {
    public static Object extract(File file) throws FileNotFoundException, MioFormatException {
        if (!file.exists()) throw new FileNotFoundException(file.getPath());
        throw new MioFormatException("Format not recognised: " + file.getName());
    }
}
