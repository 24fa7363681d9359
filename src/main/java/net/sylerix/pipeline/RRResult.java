/*
 * Holds one RTSP response's status code, header length and body length.
 */
package net.sylerix.pipeline;

class RRResult
{
	public int		value;
	public int		nDataLength;
	public int		nContentLength;
}
