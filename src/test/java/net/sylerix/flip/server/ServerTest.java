/*
 * Takes and releases Transcoders from a flip Server built with a given limit and null for its last
 * two arguments, checking when request returns null, and checks canEncode against the server's own
 * capability, both for a single container and for file lists.
 */
package net.sylerix.flip.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.sylerix.mdml.Container;
import net.sylerix.mdml.Document;
import net.sylerix.mdml.File;

/**
 * The transcoder pool of a flip server: at most limit sessions out at once, request refusing
 * (null) beyond it until a release, and encoding only its own containers.
 */
public class ServerTest
{
    @Test
    public void requestsStopAtTheLimitUntilReleased() throws Exception
    {
        Server server = new Server("localhost", 2, null, null);
        Transcoder a = server.request();
        Transcoder b = server.request();
        assertNotNull(b);
        assertSame(server, a.server);
        // Two of two transcoders are out, so the third request is refused.
        assertNull(server.request());

        server.release(a);
        // Releasing the same transcoder twice frees only one slot: afterwards one request succeeds
        // and the next is null.
        server.release(a);
        Transcoder c = server.request();
        assertNotNull(c);
        assertNull(server.request());

        server.release(b);
        // With c still out only one of the two slots is free, so asking for 2 at once fails.
        assertNull(server.request(2));
        server.release(c);
        // One transcoder stands for both slots here, so a further single request is refused.
        Transcoder both = server.request(2);
        assertNotNull(both);
        assertNull(server.request());
        server.release(both);
        // A request larger than the limit is refused even with the pool empty.
        assertNull(server.request(3));

        // A limit of 0 refuses every request.
        assertNull(new Server("localhost", 0, null, null).request());
    }

    @Test
    public void encodesItsOwnContainersWithinTheLimit() throws Exception
    {
        Server server = new Server("localhost", 1, null, null);
        Container own = server.capability.getEncode().getContainers()[0];
        Container other = new Container(new Document("container", "<container name=\"Other\" uuid=\"{00000000-0000-0000-0000-000000000001}\"/>").getElement());
        assertTrue(server.canEncode(own));
        assertFalse(server.canEncode(other));

        File file = new File();
        file.setContainer(own);
        assertTrue(server.canEncode(new File[] { file }));
        // Two files exceed the limit of 1, even though each file's container is one the server can
        // encode.
        assertFalse(server.canEncode(new File[] { file, file }));
    }
}
