/*
 * Drives engine control over loopback against an EngineStub, then checks the wire encoding
 * directly. Each test gets a fresh ServerSocket on a system-chosen port and a running stub from
 * startStub, and stopStub closes the stub afterwards. EngineCtrl callbacks arrive on another
 * thread and become short strings in the events queue, which tests poll with a timeout. The later
 * tests skip the stub: one reads the raw frames a connecting client writes, and the others feed
 * hand-built buffers to PWEngineCommand and to the engine's proxy.
 */
package net.sylerix.episode.enginectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sylerix.episode.enginestub.EngineStub;
import net.sylerix.flip.engine.EpisodeEngineManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Control of the outside transcoding engine: the engine's EpisodeEngineManager and EngineCtrl
 * against the controller stand-in on loopback, then the wire rules they rest on.
 */
public class EngineCtrlTest
{
	private ServerSocket server;
	private EngineStub stub;
	private int port;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * Each callback becomes one string. The three-argument jobSubscription puts the state name
	 * first, giving events such as "Finished 9" that the job test waits for.
	 */
	private final EngineCtrl.ICallbackHandler handler = new EngineCtrl.ICallbackHandler()
	{
		public void connectionLost(int reason) { events.add("lost " + reason); }
		public void jobMessage(int job, int level, String message) { events.add("message " + message); }
		public void jobOutputFile(int job, String path) { events.add("output " + path); }
		public void jobSubscription(int job, int reason) { events.add("reason " + reason); }
		public void jobSubscription(int job, int state, int reason) { events.add(EpisodeEngineManager.stateString(state) + " " + reason); }
		public void nodeAssignment(int job, String node) { events.add("node " + node); }
	};

	@Before
	public void startStub() throws Exception
	{
		// Port 0 lets the system choose a free port, so tests never collide on a fixed one.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		stub = new EngineStub(server, "flip", "secret");
		stub.start();
	}

	@After
	public void stopStub() throws Exception
	{
		stub.close();
	}

	@Test
	public void connectListPatternsDisconnect()
	{
		// A refused login returns the error text and registers no engine for the host. The next
		// connect shows that success returns an empty string.
		String refused = EpisodeEngineManager.connectEngineCtrl("localhost", port, "flip", "wrong", null);
		assertEquals("Connection Failed: Access denied", refused);
		assertNull(EpisodeEngineManager.getEngineCtrl("localhost"));

		assertEquals("", EpisodeEngineManager.connectEngineCtrl("localhost", port, "flip", "secret", null));
		EngineCtrl engine = EpisodeEngineManager.getEngineCtrl("localhost");
		assertEquals(Arrays.asList("/Broadcast group", "/Preview JPEG pattern", "/Web group"), describe(engine.getPatterns()));
		assertEquals(Arrays.asList("/Broadcast/DV25 pattern", "/Broadcast/SD group"), describe(engine.getPatternsInGroupAtPath("/Broadcast")));
		assertEquals("DV 25 Mbit/s in QuickTime", engine.getPatternNodeForPath("/Broadcast/DV25").description());
		// An unknown group path gives null, not an empty list.
		assertNull(engine.getPatternsInGroupAtPath("/Nothing"));

		EpisodeEngineManager.disconnectEngineCtrl("localhost");
		assertNull(EpisodeEngineManager.getEngineCtrl("localhost"));
	}

	@Test
	public void submittedJobRunsThroughItsEvents() throws Exception
	{
		EngineCtrl engine = EngineCtrl.engineCtrlWithTimeout(20, handler);
		assertEquals(0, engine.connect("localhost", port, "flip", "secret", "FlipFactory", null, true));
		assertEquals("Media", engine.getDepots().get(0).name());

		long job = engine.submitJob("/Web/H.264 640x360", "/Media/in/clip.mov", false);
		// Valid job ids are positive and below ErrorThreshold. Error codes such as
		// LoadPatternError come back through the same return value.
		assertTrue("job id " + job, job > 0 && job < EngineCtrl.JobID.ErrorThreshold);
		List<String> seen = new ArrayList<String>();
		// The poll happens in the body and seen.add in the update step, so the Finished event is
		// recorded too. A null poll fails before being added, and the message lists what arrived.
		for (String event = ""; !event.startsWith("Finished"); seen.add(event))
		{
			event = events.poll(10, TimeUnit.SECONDS);
			assertTrue("events so far " + seen, event != null);
		}
		// containsAll ignores extra events and their order.
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("Created 0", "Queued 0", "Running 0", "node 1:node1",
			"output /Media/Output/clip.mov", "Finished 9")));
		assertEquals(EngineCtrl.JobID.LoadPatternError, engine.submitJob("/Web/none", "/Media/in/clip.mov", false));
		engine.shutdown();
	}

	@Test
	public void lostControllerIsReported() throws Exception
	{
		EngineCtrl engine = EngineCtrl.engineCtrlWithTimeout(20, handler);
		assertEquals(0, engine.connect("localhost", port, "flip", "secret", "FlipFactory", null, true));
		engine.getPatterns();
		// Closing the stub after a completed request must reach connectionLost with
		// ConnectionFailed and set lastError.
		stub.close();
		assertEquals("lost " + EngineCtrl.ConnectionResult.ConnectionFailed, events.poll(10, TimeUnit.SECONDS));
		assertEquals("Remote socket closed", engine.lastError());
	}

	@Test
	public void lostRightAfterConnectIsReported() throws Exception
	{
		EngineCtrl engine = EngineCtrl.engineCtrlWithTimeout(20, handler);
		assertEquals(0, engine.connect("localhost", port, "flip", "secret", "FlipFactory", null, true));
		// Same loss with no request after connect, so an idle connection is watched too.
		stub.close();
		assertEquals("lost " + EngineCtrl.ConnectionResult.ConnectionFailed, events.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void loginAndStateRequestFrames() throws Exception
	{
		// A bare socket replaces the stub so the test reads exactly what the client sends. Connect
		// runs on its own thread because it waits for replies that never come.
		stub.close();
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread()
		{
			public void run()
			{
				EngineCtrl.engineCtrlWithTimeout(1, null).connect("localhost", server.getLocalPort(), "flip", "secret", "FlipFactory", null, true);
			}
		}.start();
		Socket socket = server.accept();
		server.close();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// type, id (protocol version), param, payload size, then the payload
		assertEquals(0x61757468, in.readInt());
		assertEquals(3, in.readInt());
		assertEquals(0, in.readInt());
		// The size field gives the payload length, read whole before parsing.
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		ByteBuffer auth = ByteBuffer.wrap(payload);
		assertEquals("flip", PWEngineCommand.readString(auth));
		// The password is sent as this 40-hex-digit string, not as the text passed to connect.
		assertEquals("e5e9fa1ba31ecd1ae84f75caaa474f3a663f05f4", PWEngineCommand.readString(auth));
		assertEquals("FlipFactory", PWEngineCommand.readDictionary(auth).get("client-name"));
		assertEquals(0, PWEngineCommand.readUInt32(auth));
		// A second frame follows the login without waiting for a reply: id 0, param 1, empty
		// payload.
		assertEquals(0x72717374, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(1, in.readInt());
		assertEquals(0, in.readInt());
		socket.close();
	}

	@Test
	public void stringsAndDictionaries()
	{
		// A string is a 4-byte big-endian length that counts a trailing zero, then its bytes and
		// the zero. "abc" gives 00000004 616263 00, and "" gives 00000001 00.
		assertEquals("00000004616263000000000100", hex(encodeStrings("abc", "")));
		// a character outside the basic plane is one replacement byte, and the length says so
		assertEquals("000000036b3f00", hex(encodeStrings("k\uD83D\uDE00")));
		// A zero length reads as "" and consumes no terminator, so the next string starts right
		// after it.
		ByteBuffer empty = ByteBuffer.wrap(new byte[] { 0, 0, 0, 0, 0, 0, 0, 2, 'x', 0 });
		assertEquals("", PWEngineCommand.readString(empty));
		assertEquals("x", PWEngineCommand.readString(empty));
		try
		{
			// A length of 9 with two bytes left must throw; the assertTrue(false) runs only if it
			// doesn't.
			PWEngineCommand.readString(ByteBuffer.wrap(new byte[] { 0, 0, 0, 9, 'x', 0 }));
			assertTrue("a length past the payload must fail", false);
		}
		catch (BufferUnderflowException expected)
		{
		}

		Hashtable<String, String> dict = new Hashtable<String, String>();
		dict.put("ab", "xyz");
		ByteBuffer buffer = ByteBuffer.allocate(64);
		// A dictionary is a count followed by key/value strings. For "ab"→"xyz" that is 4+7+8 = 19
		// bytes, which Utils.getSize must match.
		PWEngineCommand.appendDictionary(dict, buffer);
		assertEquals(Utils.getSize(dict), buffer.position());
		buffer.flip();
		assertEquals("00000001" + "00000003616200" + "0000000478797a00", hex(buffer));
		// hex consumed the buffer, so rewind before reading it again.
		buffer.rewind();
		assertEquals(dict, PWEngineCommand.readDictionary(buffer));
		ByteBuffer none = ByteBuffer.allocate(4);
		// A null dictionary writes a count of zero.
		PWEngineCommand.appendDictionary(null, none);
		assertEquals("00000000", hex((ByteBuffer)none.flip()));
	}

	@Test
	public void framesSplitAcrossReads()
	{
		// sgcd for "/G": one group, one pattern with its comment
		ByteBuffer payload = ByteBuffer.allocate(128);
		PWEngineCommand.appendString("/G", payload);
		PWEngineCommand.appendUInt32(1, payload);
		PWEngineCommand.appendString("/G/Sub", payload);
		PWEngineCommand.appendString("Sub", payload);
		PWEngineCommand.appendUInt32(1, payload);
		PWEngineCommand.appendString("/G/P", payload);
		PWEngineCommand.appendString("P", payload);
		PWEngineCommand.appendString("a pattern", payload);
		payload.flip();
		// 16 bytes of header: type, id, param and payload size as four ints.
		ByteBuffer frame = ByteBuffer.allocate(16 + payload.limit());
		frame.putInt(0x73676364).putInt(0).putInt(0).putInt(payload.limit()).put(payload);
		byte[] bytes = frame.array();

		EngineCtrl engine = EngineCtrl.engineCtrlWithTimeout(1, null);
		// Marks a patterns request as outstanding, so the proxy takes the frame as its reply.
		engine.waitState = EngineCtrl.Wait.PatternsReply;
		// Cut 7 splits a header int, 16 ends the header and 23 falls after the first payload
		// string. recievedReply must stay false until the last piece arrives.
		int[] cuts = { 0, 7, 16, 23, bytes.length };
		for (int i = 1; i < cuts.length; i++)
		{
			engine.proxy.handleData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, cuts[i - 1], cuts[i])));
			assertEquals(i == cuts.length - 1, engine.recievedReply);
		}
		assertEquals(Arrays.asList("/G/P pattern", "/G/Sub group"), describe(engine.patternArray));
		// The pattern is expected second in patternArray, after the group, as written in the
		// payload.
		assertEquals("a pattern", engine.patternArray.get(1).description());
	}

	/**
	 * Sorted "path group|pattern" strings make comparisons independent of reply order.
	 */
	private static List<String> describe(List<EngineCtrl.PatternNode> nodes)
	{
		List<String> result = new ArrayList<String>();
		for (EngineCtrl.PatternNode node : nodes)
		{
			result.add(node.path() + (node.isGroup() ? " group" : " pattern"));
		}
		java.util.Collections.sort(result);
		return result;
	}

	private static ByteBuffer encodeStrings(String... values)
	{
		ByteBuffer buffer = ByteBuffer.allocate(64);
		for (String value : values)
		{
			PWEngineCommand.appendString(value, buffer);
		}
		// flip makes the buffer read from 0 to the written end.
		buffer.flip();
		return buffer;
	}

	private static String hex(ByteBuffer buffer)
	{
		StringBuilder text = new StringBuilder();
		while (buffer.hasRemaining())
		{
			// Masking with 0xff keeps bytes above 0x7f from printing as negative values.
			text.append(String.format("%02x", buffer.get() & 0xff));
		}
		return text.toString();
	}
}
