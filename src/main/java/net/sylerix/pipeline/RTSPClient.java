package net.sylerix.pipeline;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;

import net.sylerix.mdml.TimeValue;

public class RTSPClient extends Socket
{
	final String	RTSP_CSEQ = "CSeq: {0}\r\n";

	int			m_nSeq = 0;
	String		m_sPresentation = "*";
	String		m_sIpAddress = "*";

	OutputStream	m_clientOStream;
	InputStream		m_clientIStream;

	public int		m_nVideoServerPort;

	byte[] m_recvBuffer = new byte[4096];

	private String m_sLastResponse = "";

	/**
	* Connects to server and establish session
	*
	* @param inetAddress
	*		TCP/IP Address of RTSP server
	* @param sPresentationId
	*		Unique presentation id (i.e. filename + stream)
	* @param nRTPClientPort
	*		RTP UDP client port
	*/
	public RTSPClient(InetAddress inetAddress, String sPresentationId, int nRTPClientPort) throws IOException
	{
		// RTSP control connection on the standard port 554; the constructor sends DESCRIBE, then
		// SETUP, and stops early if either reply is not 200.
		super(inetAddress, 554);

		this.m_sIpAddress = inetAddress.getHostAddress();

		m_sPresentation = sPresentationId;

		try
		{
            m_clientIStream = getInputStream();
			m_clientOStream = getOutputStream();

			// get description
			String sSendString = GetDescribeCommand();
			byte[] m_bufferSend = sSendString.getBytes("ASCII");

			// send the DESCRIBE command
			m_clientOStream.write(m_bufferSend);
		}
		catch(Exception e)
		{
			System.out.println("ERROR sending describe command: "+e.toString());
		}

		RRResult res = ReceiveResponse();
		if( res.value != 200 )
			return;

		// SETUP
		byte[] m_bufferSend = GetSetupCommand(nRTPClientPort).getBytes("ASCII");
		m_clientOStream.write(m_bufferSend);

		res = ReceiveResponse();
		if( res.value != 200 )
			return;

		// parse the header
		String sHeader = m_sLastResponse.substring(0, res.nDataLength);

		// get the rtp server port number
		int nStartVal = sHeader.indexOf("server_port");
		// Offset 12 skips "server_port=", so the port is read up to the next CR, LF, space, ';'
		// or '-'; of an "a-b" port range only the first port is taken.
		int nEndVal = indexOfAny(sHeader, new char[] { '\r', '\n', ' ', ';', '-' }, nStartVal+12);
		if( nStartVal >= 0 && nEndVal > 0 )
		{
			String strPort = sHeader.substring( nStartVal + 12, nEndVal );
			m_nVideoServerPort = Integer.parseInt(strPort);
		}
	}

	/**
	* Disconnects from server, terminate session
	*
	* @return Result of the server operation
	*/
	public boolean TearDown()
	{
		String szCommand = "TEARDOWN rtsp://"+ m_sIpAddress +"/"+ m_sPresentation +" RTSP/1.0\r\n";
		szCommand += "CSeq: "+(m_nSeq++)+"\r\n";
        // The session id is fixed rather than taken from the SETUP reply.
        szCommand += "Session: 12345678\r\n\r\n";

		try {
			byte[] data = szCommand.getBytes("ASCII");
			m_clientOStream.write(data);
		} catch (IOException e) {
			System.out.println("TearDown ERROR: "+e.toString());
		}

		RRResult res = ReceiveResponse();
		if( res.value != 200 )
			return false;

		return true;
	}


	/**
	* Plays media stream from requested point
	*
	* @return Result of the server operation
	*/
	public boolean Play()
	{
		String szCommand = "PLAY rtsp://"+ m_sIpAddress +"/"+ m_sPresentation +"/status RTSP/1.0\r\n";
		szCommand += "CSeq: "+(m_nSeq++)+"\r\n";
		szCommand += "Session: 12345678\r\n\r\n";

		try {
			byte[] data = szCommand.getBytes("ASCII");
			m_clientOStream.write(data);
		} catch (IOException e) {
			System.out.println("Play ERROR: "+e.toString());
		}

		RRResult res = ReceiveResponse();
		if( res.value != 200 )
			return false;

		return true;
	}

	/**
	* Pause media stream.
	*
	* @return Result of the server operation
	*/
	public boolean Pause()
	{
		String szCommand = "PAUSE rtsp://"+ m_sIpAddress +"/"+ m_sPresentation +"/status RTSP/1.0\r\n";
		szCommand += "CSeq: "+(m_nSeq++)+"\r\n";
		szCommand += "Session: 12345678\r\n\r\n";

		try {
			byte[] data = szCommand.getBytes("ASCII");
			m_clientOStream.write(data);
		} catch (IOException e) {
			System.out.println("Pause ERROR: "+e.toString());
		}

		RRResult res = ReceiveResponse();
		if( res.value != 200 )
			return false;

		return true;
	}

	/**
	* Sends Sony Deck Protocol time code command to deck server.
	*
	* @param cmd1
	*		Sony deck protocol first command byte
	* @param cmd2
	*		Sony deck protocol second command byte
	* @param tvSSMM
	* 		TimeValue object containing Sony deck protocol time code data
	* @return command result
	*/
	public boolean SendSonyTimecodeCommand(byte cmd1, byte cmd2, TimeValue tvSSMM)
	{
		byte[] arrCommand = new byte[6];

		arrCommand[0] = cmd1;
		arrCommand[1] = cmd2;
		// Packs each field as BCD, e.g. 25 frames gives 2*16+5 = 0x25; fields must be 0..99.
		arrCommand[2] = (byte)( tvSSMM.getFrames()/10*16 + tvSSMM.getFrames()%10);
		arrCommand[3] = (byte)( tvSSMM.getSeconds()/10*16 + tvSSMM.getSeconds()%10);
		arrCommand[4] = (byte)( tvSSMM.getMinutes()/10*16 + tvSSMM.getMinutes()%10);
		arrCommand[5] = (byte)( tvSSMM.getHours()/10*16 + tvSSMM.getHours()%10);

		return SendSonyCommand(arrCommand);
	}

	/**
	* Sends Sony Deck Protocol command(s) to deck server.
	*
	* @param arrBytes
	*		array of Sony Deck Protocol command bytes
	* @return command result
	*/
	public boolean SendSonyCommand(byte[] arrBytes)
	{
		String str_cmd = "";
		for( int i=0; i<arrBytes.length; i++)
		{
			// Each byte becomes two uppercase hex digits: 48 is '0', and the extra 7 moves 10..15
			// to 'A'..'F', e.g. 0x2F gives "2F".
			int n = (arrBytes[i] & 0xf0) >> 4;
			n += 48;
			if(n > 57)
				n += 7;
			str_cmd += (char)n;
			n = (arrBytes[i] & 15);
			n += 48;
			if(n > 57)
				n += 7;
			str_cmd += (char)n;
		}

		String szSendCommand = "GET_PARAMETER rtsp://"+ m_sIpAddress +"/"+ m_sPresentation +"/status RTSP/1.0\r\n";
		szSendCommand += "CSeq: "+(m_nSeq++)+"\r\n";
		szSendCommand += "Content-Type: application/x-external-sony\r\n";
		szSendCommand += "Content-Encoding: hexadecimal\r\n";
		// Content-Length equals str_cmd.length() because the body is plain ASCII, two characters
		// per command byte.
		szSendCommand += "Content-Length: "+ str_cmd.length() +"\r\n";
		szSendCommand += "\r\n";
		szSendCommand += str_cmd;

		try {
			byte[] data = szSendCommand.getBytes("ASCII");
			m_clientOStream.write(data);
		} catch (IOException e) {
			System.out.println("SendSonyCommand ERROR: "+e.toString());
		}

		RRResult res = ReceiveResponse();
		if( res.value != 200 )
			return false;

		return true;
	}


	// Class Helpers

	/**
	* Create SETUP string with information required for a server
	*
	* @param nRTPClientPort
	*		RTP client port
	* @return
	* 		Command RTSP string
	*/
	String GetSetupCommand(int nRTPClientPort)
	{
		String setup = "SETUP rtsp://"+ m_sIpAddress +"/"+ m_sPresentation +"/status RTSP/1.0\r\n";
		setup += "CSeq: "+(m_nSeq++)+"\r\n";
		setup += "Transport: RTP/AVP/UDP;unicast;client_port="+ nRTPClientPort +"\r\n\r\n";

		return setup;
	}

	/**
	* Create RTSP DESCRIBE command string to read presentation description
	*
	* @return
	*		RTSP command string
	*/
	String GetDescribeCommand()
	{
		String szDescribe = "DESCRIBE rtsp://" + m_sIpAddress + "/" + m_sPresentation + " RTSP/1.0\r\n";
		szDescribe += "CSeq: " + (m_nSeq++) + "\r\n";
		szDescribe += "Accept: application/sdp\r\n\r\n";

		return szDescribe;
	}

	RRResult ReceiveResponse()
	{
		RRResult	res = new RRResult();
		String		sHeader = "";

		int nRead = 0;
		int nTotalRead = 0;

		try
		{
			boolean bRecvFinished = false;
			while( !bRecvFinished )
			{
				// The whole buffer is read each time; sHeader collects all chunks, while
				// m_recvBuffer keeps only the last one.
				nRead = m_clientIStream.read(m_recvBuffer, 0, m_recvBuffer.length);
				if( nRead < 0 )
					throw new IOException("connection closed by server");
				nTotalRead += nRead;
				try {
					sHeader += new String(m_recvBuffer, 0, nRead, "ASCII");
				} catch (UnsupportedEncodingException e) {
				}

				int nEol = sHeader.indexOf("\r\n\r\n");
				if( nEol != -1 )
				{
					// we have all headers, check for content length
					res.nDataLength = nEol + 2;

					int nPos = sHeader.indexOf("Content-Length");
					// A Content-Length at index 0 is not found here, and the header name must
					// match case exactly.
					if( nPos > 0 )
					{
						// found content length string, parse value
						int nSt = nPos+16;
						int nEn = indexOfAny(sHeader, new char[] { '\r', '\n', ' ' }, nSt);
						String strVal = sHeader.substring(nSt, nEn);
						res.nContentLength = Integer.parseInt(strVal);

						// The extra 2 is the blank-line CRLF, so the read ends once the whole body
						// has arrived.
						if( sHeader.length() >= res.nDataLength + res.nContentLength + 2 )
							bRecvFinished = true;
					}
					else
					{
						bRecvFinished = true;
					}
				}
			}
		}
		catch(IOException ex)
		{
			System.out.println("RTSPClient ReceiveResponse ERROR: "+ex.toString());
			res.value = 0;
			return res;
		}

		m_sLastResponse = sHeader;

		int nStartVal = sHeader.indexOf("CSeq");
		// The result value is parsed after the first space in the whole reply, which is the status
		// code in "RTSP/1.0 200 OK", not the CSeq value; nStartVal only checks that a CSeq header
		// exists.
		int sl = sHeader.indexOf(" "); // find first space, then value
		if( nStartVal < 0 )
		{
			res.value = 0;
			return res;
		}

		int nEndVal = indexOfAny(sHeader, new char[] { '\r', '\n', ' ' }, sl+1);
		String sVal = sHeader.substring(sl+1, nEndVal);
        res.value = Integer.parseInt(sVal);

		return res;
	}

	// Utility. Returns the first index of any of the chars at or after fromIndex, or -1 if none is found.

	private int indexOfAny(String s, char[] search, int fromIndex) {
		// s.length() serves as "not found yet", so the smallest match across all search chars
		// wins.
		int idx = s.length();
		for (int i=0; i<search.length; ++i) {
			int c = s.indexOf(search[i], fromIndex);
			if (c >= 0 && c < idx)
				idx = c;
		}
		if (idx < s.length())
			return idx;
		else
			return -1;
	}
}
