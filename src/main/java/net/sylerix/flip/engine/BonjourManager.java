/*
 * Keeps a shared table of RTSP pipelines learned through DNS-SD: serviceFound resolves each found
 * RTSP service, serviceResolved stores it keyed by service name as {host, TXT "p", TXT "s"}, and
 * serviceLost removes it. When browsing cannot start, the table is filled from a comma-separated
 * "pipelines" system preference instead. It can also register an HTTP service with a version TXT
 * record, and adds itself to Console as "bonjour" so trace() can change its log level.
 */
package net.sylerix.flip.engine;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.util.Traceable;

public class BonjourManager implements RegisterListener, ResolveListener, BrowseListener, Traceable{

    private static Logger BONJOUR = Logger.getLogger("net.sylerix.flip.engine.BonjourManager");
    private static BonjourManager instance = null;
    private DNSSDService    bRtsp = null;
    private DNSSDRegistration rHttp = null;
    /**
     * Synchronized wrapper because entries are written from DNS-SD callbacks and read through
     * getRtspServices, which hands out this same map.
     */
    private Map             mapValues = Collections.synchronizedMap(new HashMap());
    private static final String prefPath = "/net/sylerix/flip/engine/bonjour";
    private static Preferences preferences = Preferences.systemRoot().node(prefPath);

    public void populateStaticPipelines()
    {
        try
        {
            // Empty entries are skipped, so "a,,b" yields keys a and b, each mapped to {name, "*",
            // "I"}; any exception ends the loop silently.
            String arr[] = Preferences.systemRoot().node(prefPath).get("pipelines","").split(",");
            for(int i = 0; i < arr.length; i++)
                if(arr[i].length()>0) {
                    String pipelineEntity[] = new String[]{arr[i],"*","I"};
                    mapValues.put(pipelineEntity[0], pipelineEntity);
                }
        }
        catch(Exception e){}
    }

    /**
     * Creates the instance lazily; if the constructor throws, null is returned and instance stays
     * null, so a later call tries again.
     */
    public static BonjourManager getBonjourManager(){
        if ( instance != null )
            return instance;
        try{
            instance = new BonjourManager() ;
        }
        catch(Exception e){
            return null;
        }
        return instance;
    }

    public Map getRtspServices(){
        return mapValues;
    }

    public void operationFailed (DNSSDService service, int errorCode){
    }

    public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain){
        // Only RTSP services are resolved; the result arrives in serviceResolved because this
        // object is the listener.
        if(regType.equals("_rtsp._tcp.")){
            try{
                DNSSD.resolve (0, ifIndex, serviceName, regType, domain, this);
            }
            catch(Exception e){
            }
        }
    }

    public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain){
        try{
            mapValues.remove(serviceName);
        }
        catch(Exception e){}
    }

    public void serviceResolved (DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord){
        int rtsp_pos = fullName.indexOf("_rtsp._tcp");
        // The key is fullName up to the dot before "_rtsp._tcp"; e.g. "Pipe1._rtsp._tcp.local."
        // gives rtsp_pos 6 and key "Pipe1". Requiring a position above 1 keeps that key non-empty.
        if ( rtsp_pos > 1 )
        {
            String [] values = new String[3];
            values[0] = hostName;
            values[1] = "";

            // values[1] stays "" and values[2] stays null when the TXT record lacks "p" or "s".
            for(int i = 0; i < txtRecord.size(); i++)
            {
                if ( txtRecord.getKey(i).equals("p") == true )
                    values[1] = txtRecord.getValueAsString(i);
                if ( txtRecord.getKey(i).equals("s") == true ) {
                    values[2] = txtRecord.getValueAsString(i);
                    BONJOUR.fine("Pipeline status (" + fullName.substring(0, rtsp_pos-1) + "): " + values[2]);
                }
            }

            mapValues.put(fullName.substring(0, rtsp_pos-1), values);
        }
    }

    public void serviceRegistered (DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
    }

    public BonjourManager() throws DNSSDException, InterruptedException{
        Console.put("bonjour", (Traceable)this);
    }

    public void RegisterService(String serviceName, int port, String version){
        try{
            TXTRecord txtRec = new TXTRecord();
            txtRec.set("version", version);

            // Failures, including a missing native library, are swallowed and rHttp keeps its
            // previous value.
            rHttp = DNSSD.register(0, 0, serviceName, "_http._tcp", null, null, port, txtRec, this);
        }
        catch(Exception e) {}
        catch(UnsatisfiedLinkError e) {}
    }

    public void StartBrowse(String domain) throws DNSSDException, InterruptedException{
        try{
            // If browsing throws or the DNS-SD classes are absent, the static preference list
            // stands in for discovered pipelines.
            bRtsp = DNSSD.browse(domain, this);
        }
        catch(Exception e) {
            populateStaticPipelines();
        }
        catch(NoClassDefFoundError e) {
            populateStaticPipelines();
            // don't have the JAR where it's supposed to be
        }
   }

   public void trace(Level arg0, PrintWriter arg1) {
       Logger bonjourLogger = BonjourManager.BONJOUR;
       bonjourLogger.setLevel(arg0);
       // A null level clears the logger's own level; the loop then climbs parents until one has a
       // level set, printing "unknown" if none does.
       Level  localLogLevel = arg0;
       // walk up the logger hierarchy to find the effective level
       while(localLogLevel == null)
       {
           localLogLevel = bonjourLogger.getLevel();
           if( localLogLevel == null )
           {
               bonjourLogger = bonjourLogger.getParent();
           }
           if( bonjourLogger == null )
           break;
       }
       arg1.println("BonjourManager trace level changed to: " + (localLogLevel == null ? "unknown" : localLogLevel.toString()));
    }
}
