/*
 * Wraps a COM licence object from the win32 package through the bridge2java OLE bridge, turning
 * every COM failure into a false or null result. The constructor initialises the OLE environment,
 * then creates the object. If that throws, instance stays null and each method returns false or
 * null without calling into COM.
 */
package net.sylerix.flip.engine;

import com.ibm.bridge2java.ComException;
import com.ibm.bridge2java.OleEnvironment;

/**
 * Used to check out licences from Flip License Manager.
 */
public class License
{
    /**
     * Null when the constructor failed; each method checks it first.
     */
    private net.sylerix.flip.engine.win32.License instance = null;

    public License()
    {
        try
        {
            // Must run before the COM object is created.
            OleEnvironment.Initialize();
            instance = new net.sylerix.flip.engine.win32.License();
        }
        catch (ComException e)
        {
            System.out.println("Failed to instantiate license manager: " + e.toString());
            e.printStackTrace();
        }
    }

    public boolean checkout(String feature)
    {
        if (instance == null) {return false;}
        
        try
        {
            // A ComException is printed and the method falls through to false, so callers cannot
            // tell a refused feature from a COM error.
            return instance.checkout(feature);
        }
        catch (ComException e)
        {
            System.out.println("Failed to checkout license feature ("+feature+"): " + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    public boolean isDemo(String feature)
    {
        if (instance == null) {return false;}
        
        try
        {
            // Returns false both when the manager is unavailable and when the COM call fails.
            return instance.isDemo(feature);
        }
        catch (ComException e)
        {
            System.out.println(e);
            e.printStackTrace();
        }

        return false;
    }

    public String vendorInfo(String feature)
    {
        if (instance == null) {return null;}
        
        try
        {
            // Returns null both when the manager is unavailable and when the COM call fails.
            return instance.vendorInfo(feature);
        }
        catch (ComException e)
        {
            System.out.println("Failed to checkout license feature ("+feature+"): " + e.toString());
            e.printStackTrace();
        }

        return null;
    }

    public String expiry(String feature)
    {
        if (instance == null) {return null;}
        
        try
        {
            // Returns null both when the manager is unavailable and when the COM call fails.
            return instance.expiry(feature);
        }
        catch (ComException e)
        {
            System.out.println("Failed to checkout license feature ("+feature+"): " + e.toString());
            e.printStackTrace();
        }

        return null;
    }
}
