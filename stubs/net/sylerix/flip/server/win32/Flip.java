// Stand-in for the COM proxy of the native Flip transcoder (a Windows-only media engine), which is
// not available here. It renders nothing: Run writes the bytes of the input file to each output
// file it was given, then reports completion. Durations and positions stay 0, and the content
// comes back as it was set. Its capability offers one output container ("Copy", under a uuid and
// with a frame-rate that the client's player takes) and reads the usual media file extensions. The
// capability and each of its containers carry a "net.sylerix" private block with their version
// (1.0), the containers also with their licence when the licence manager checks it out.
package net.sylerix.flip.server.win32;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.ibm.bridge2java.ComException;

import net.sylerix.mdml.Content;
import net.sylerix.mdml.ContentInstance;
import net.sylerix.mdml.File;

public class Flip {
    private static final String PRIVATE =
        "<private namespace=\"net.sylerix\"><version name=\"Version\">1.0</version>"
        + (new net.sylerix.flip.engine.License().checkout("FLIP") ? "<license name=\"License\">FLIP</license>" : "")
        + "</private>";

    private static final String CAPABILITY =
        "<capability>"
        + "<encode>"
        + "<container name=\"Copy\" uuid=\"{6BB0B000-83E4-11d3-BC17-00104BF160DB}\" extension=\"mov\""
        + " description=\"The source file unchanged, under the extension set here\">"
        + "<extension type=\"variable\" name=\"File Extension\">mov</extension>"
        + "<frame-rate type=\"fixed\" name=\"Frame-rate\">25</frame-rate>"
        + PRIVATE
        + "</container>"
        + "</encode>"
        + "<decode>"
        + "<container name=\"Media File\" uuid=\"{8F0A4C2D-1B7E-4A95-B3C6-0D2E9F1A7B84}\""
        + " extension=\"mov mp4 m4v mpg mpeg m2v ts avi wmv asf mxf dv gxf wav aif aiff mp3\">"
        + PRIVATE
        + "</container>"
        + "</decode>"
        + "<private namespace=\"net.sylerix\"><version name=\"Version\">1.0</version></private>"
        + "</capability>";

    private String content = null;
    private int index = -1;
    private int state = 0;
    private int event = 0;
    private String error = null;

    public Flip(String host, String username, String password) {
    }

    public String GetCapability() {
        return CAPABILITY;
    }

    public void SetContent(String content, int index) {
        this.content = content;
        this.index = index;
        state = 0;
        event = 0;
        error = null;
    }

    public void Run() {
        state = 2;
        try {
            Content parsed = new Content(content);
            ContentInstance input = parsed.getInput().getContentInstance();
            if (!(input instanceof File)) {
                throw new ComException("The input is not a file");
            }
            File[] outputs = parsed.getOutput().getFiles();
            for (int i = 0; i < outputs.length; i++) {
                if (index < 0 || index == i) {
                    Files.copy(Paths.get(((File) input).getPath()), Paths.get(outputs[i].getPath()),
                               StandardCopyOption.REPLACE_EXISTING);
                }
            }
            event = 1;
        } catch (Exception e) {
            error = e.toString();
            event = 3;
        }
    }

    public long GetDuration() {
        return 0;
    }

    public long GetPosition() {
        return 0;
    }

    public int GetState() {
        return state;
    }

    public int GetEvent(int timeout) {
        int code = event;
        event = 0;
        return code;
    }

    public String GetErrorText(int hresult) {
        return (error != null) ? error : "Unspecified error (0x" + Integer.toHexString(hresult) + ")";
    }

    public void Stop() {
        state = 0;
    }

    public String GetContent() {
        return content;
    }

    public void Kill() {
        state = 0;
    }
}
