/*
 * Serves an in-memory byte array as a read-only DataSource with a content type and a name.
 */
package net.sylerix.activation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource
{

    
    private String type = null;
    private String name = null;
    private byte[] data = null;
    
    public ByteArrayDataSource( String type, String name, byte[] data )
    {
        // A null type falls back to the generic binary MIME type, so getContentType never returns
        // null.
        if(type != null)
            this.type = type;
        else
            this.type = "application/octet-stream";
        
        this.name = name;
        this.data = data;
    }
    
    @Override
    public InputStream getInputStream() throws IOException
    {
        // Each call returns a fresh stream at the start of the same array, so the data can be read
        // repeatedly.
        return new ByteArrayInputStream(data);
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // Writing is refused; the data is fixed at construction.
        throw new IOException("write not supported");
    }

    @Override
    public String getContentType()
    {
        return this.type;
    }

    @Override
    public String getName()
    {
        return this.name;
    }
}
