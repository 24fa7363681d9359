/*
 * Receives UDP datagrams from one peer on a local port the system picks. StartAsyncReceive
 * connects to that peer, then starts a thread that blocks on receive and hands each packet to the
 * owner's RecvUpd. The loop ends only when a receive fails after the socket is closed.
 */
package net.sylerix.pipeline;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

// Receive-only RTP client
public class RTPClient extends DatagramSocket
{
	byte[]	m_bufferReceive;

	// parent of the class
	private RtpClientOwner	owner = null;

	public RTPClient(RtpClientOwner owner) throws SocketException
	{
		super(0);

		m_bufferReceive = new byte[4096];
		this.owner = owner;
	}

	public void StartAsyncReceive(InetAddress address, int port)
	{
		try {
			connect(address, port);
		} catch (Exception e) {
			System.out.println("RTPClient.StartAsyncReceive error during connect: "+e.getMessage());
		}

		Thread t = new Thread() {
			public void run() {
				// The buffer and packet are reused for every datagram, so RecvUpd must copy any
				// bytes it keeps.
				DatagramPacket p = new DatagramPacket(m_bufferReceive, m_bufferReceive.length);

				while( true )
				{
					try
					{
						// blocking read
						receive(p);

						// notify
						if( owner != null )
							owner.RecvUpd(p);
					}

					catch (IOException e)
					{
						System.out.println("RTPClient: AsyncRcv ERROR: "+e.toString());

						// the socket has been closed, stop receiving
						if( isClosed() )
							return;
					}
				}
			}
		};

		t.start();
	}

	public interface RtpClientOwner {
		void RecvUpd(DatagramPacket p) throws IOException;
	}
}
