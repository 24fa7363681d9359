/*
 * Runs the deck-control client against a local device program and against a scripted socket. In
 * deckControlAndStatus, RTSPClient sends the requests while an RTPClient passes each status packet
 * through decode into a queue, which await searches by text. In replyRules, one thread writes a
 * canned reply for each request and records each request through readRequest. That lets the test
 * check both the client's return values and the exact text of its requests.
 */
package net.sylerix.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sylerix.mdml.TimeValue;
import net.sylerix.pipeline.devicestub.DeviceStub;

import org.junit.Test;

/**
 * Remote control of the capture device's deck as PipelineDialog does it (RTSPClient for the
 * requests, RTPClient for the status packets), against the device stand-in on a loopback
 * address; then the reply rules of RTSPClient against canned replies. The client always uses port
 * 554, so these need the right to bind it.
 */
public class RTSPClientTest
{
	private static ServerSocket bind554(String address) throws IOException
	{
		try
		{
			return new ServerSocket(554, 5, InetAddress.getByName(address));
		}
		catch (IOException e)
		{
			// assumeNoException throws, so the test is reported as skipped rather than failed; the
			// rethrow only gives the compiler a path that ends.
			assumeNoException("port 554 can't be bound here", e);
			throw e;
		}
	}

	@Test
	public void deckControlAndStatus() throws Exception
	{
		InetAddress device = InetAddress.getByName("127.0.0.3");
		DeviceStub stub = new DeviceStub(bind554("127.0.0.3"));
		stub.start();
		final BlockingQueue<String> status = new LinkedBlockingQueue<String>();
		RTPClient rtp = new RTPClient(new RTPClient.RtpClientOwner()
		{
			public void RecvUpd(DatagramPacket packet)
			{
				status.add(decode(packet.getData()));
			}
		});
		try
		{
			// The constructor already sends DESCRIBE and SETUP, as replyRules shows, so the status
			// port is known before StartAsyncReceive is called.
			RTSPClient rtsp = new RTSPClient(device, "quicktime?video=default&ext=timecode", rtp.getLocalPort());
			assertTrue(rtsp.m_nVideoServerPort > 0);
			rtp.StartAsyncReceive(device, rtsp.m_nVideoServerPort);
			assertTrue(rtsp.Play());
			assertEquals("10:00:00:00 still", status.poll(5, TimeUnit.SECONDS));

			assertTrue(rtsp.SendSonyCommand(new byte[] { 0x20, 0x01 }));
			// By now the time code has moved on from 10:00:00:00, so only its prefix is checked.
			String playing = await(status, "play");
			assertTrue(playing, playing.startsWith("10:00:0"));

			assertTrue(rtsp.SendSonyTimecodeCommand((byte)0x24, (byte)0x31, new TimeValue("01:02:03:04", 25)));
			assertEquals("01:02:03:04 still", await(status, "01:02:03:04"));
			assertFalse(rtsp.SendSonyCommand(new byte[] { 0x7f }));
			assertTrue(rtsp.TearDown());
			rtsp.close();
		}
		finally
		{
			rtp.close();
			stub.close();
		}
	}

	@Test
	public void replyRules() throws Exception
	{
		final ServerSocket server = bind554("127.0.0.4");
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		final String[] replies = {
			// DESCRIBE: the body comes in a second read
			"RTSP/1.0 200 OK\r\nCSeq: 0\r\nContent-Type: application/sdp\r\nContent-Length: 10\r\n\r\n", "v=0\r\ns=x\r\n",
			"RTSP/1.0 200 OK\r\nCSeq: 1\r\nSession: 12345678\r\nTransport: RTP/AVP/UDP;unicast;client_port=5000;server_port=7000\r\n\r\n",
			"RTSP/1.0 454 Session Not Found\r\nCSeq: 2\r\n\r\n",
			"RTSP/1.0 200 OK\r\n\r\n",
			"RTSP/1.0 200 OK\r\nCSeq: 4\r\n\r\n" };
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket socket = server.accept();
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					for (int i = 0; i < replies.length; i++)
					{
						// Reply 1 is the DESCRIBE body, written with no request before it, so the
						// client must take it from a second read. As a result, requests holds
						// DESCRIBE, SETUP, PLAY, PAUSE and GET_PARAMETER at indexes 0 to 4.
						if (i != 1)
						{
							requests.add(readRequest(in));
						}
						out.write(replies[i].getBytes("US-ASCII"));
						out.flush();
						Thread.sleep(50);
					}
					socket.close();
				}
				catch (Exception e)
				{
					// A failure on this thread is stored as text, so it shows up as a mismatched
					// request in the assertions below.
					requests.add(e.toString());
				}
			}
		}.start();
		try
		{
			RTSPClient rtsp = new RTSPClient(InetAddress.getByName("127.0.0.4"), "quicktime?video=default&ext=timecode", 5000);
			assertEquals(7000, rtsp.m_nVideoServerPort);
			// A 454 reply makes Play fail; next, a 200 reply that lacks a CSeq line makes Pause
			// fail too.
			assertFalse(rtsp.Play());
			assertFalse(rtsp.Pause());
			assertTrue(rtsp.SendSonyCommand(new byte[] { 0x20, 0x2f }));
			rtsp.close();
		}
		finally
		{
			server.close();
		}
		assertEquals("DESCRIBE rtsp://127.0.0.4/quicktime?video=default&ext=timecode RTSP/1.0\r\nCSeq: 0\r\nAccept: application/sdp\r\n\r\n", requests.get(0));
		assertEquals("SETUP rtsp://127.0.0.4/quicktime?video=default&ext=timecode/status RTSP/1.0\r\nCSeq: 1\r\n"
			+ "Transport: RTP/AVP/UDP;unicast;client_port=5000\r\n\r\n", requests.get(1));
		// The bytes 0x20 0x2f travel as the four hex characters 202F, under CSeq 4, since each
		// request raises the sequence number by one from 0.
		assertEquals("GET_PARAMETER rtsp://127.0.0.4/quicktime?video=default&ext=timecode/status RTSP/1.0\r\nCSeq: 4\r\n"
			+ "Content-Type: application/x-external-sony\r\nContent-Encoding: hexadecimal\r\nContent-Length: 4\r\n\r\n202F", requests.get(4));
	}

	/**
	 * The status packet as PipelineDialog.RecvUpd reads it: with the RTP extension bit, the
	 * little-endian word at 16 packs hours, minutes, seconds and frames from bit 1; the payload
	 * after the extension starts 7A/7B 20, and data byte 1 carries play (bit 0).
	 */
	private static String decode(byte[] buf)
	{
		int offset = 12;
		int tc = 0;
		// 0x10 in the first byte is the RTP extension flag; without it tc stays 0 and reads
		// 00:00:00:00.
		if ((buf[0] & 0x10) != 0)
		{
			tc = (buf[16] & 0xff) | (buf[17] & 0xff) << 8 | (buf[18] & 0xff) << 16 | (buf[19] & 0xff) << 24;
			// Byte 15 is the low byte of the extension length, counted in 32-bit words after the
			// 4-byte extension header at 12; a one-word extension puts the payload at 20.
			offset = 16 + buf[15] * 4;
		}
		if ((buf[offset] != 0x7a && buf[offset] != 0x7b) || buf[offset + 1] != 0x20)
		{
			return "not a status";
		}
		// Each field is masked and shifted down; 10:00:00:00 is tc 0x14, which is 10 shifted left
		// once.
		return String.format("%02d:%02d:%02d:%02d %s", (tc & 0x3e) >> 1, (tc & 0xfc0) >> 6, (tc & 0x3f000) >> 12,
			(tc & 0xfc0000) >> 18, (buf[offset + 3] & 1) != 0 ? "play" : "still");
	}

	private static String await(BlockingQueue<String> status, String part) throws InterruptedException
	{
		for (String next = status.poll(5, TimeUnit.SECONDS); next != null; next = status.poll(5, TimeUnit.SECONDS))
		{
			if (next.contains(part))
			{
				return next;
			}
		}
		// Returned instead of null so that a failed assertion shows which status was awaited.
		return "no status with " + part;
	}

	private static String readRequest(InputStream in) throws IOException
	{
		StringBuilder text = new StringBuilder();
		while (text.indexOf("\r\n\r\n") < 0)
		{
			text.append((char)in.read());
		}
		int at = text.indexOf("Content-Length: ");
		if (at >= 0)
		{
			// 16 is the length of "Content-Length: "; the number runs to the end of that header
			// line.
			int length = Integer.parseInt(text.substring(at + 16, text.indexOf("\r\n", at)));
			for (int i = 0; i < length; i++)
			{
				text.append((char)in.read());
			}
		}
		return text.toString();
	}
}
