package net.sylerix.mdml;

import java.util.Date;

/**
 * A &lt;failure&gt; of a status history: the type of the action that failed, the date it occurred
 * (attribute occured) and a detail text.
 */
public class Failure extends Element
{
	public Failure(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public String getDetail()
	{
		return getAttribute("detail");
	}

	public void setDetail(String detail)
	{
		setAttribute("detail", detail);
	}

	public Date getOccured()
	{
		// The attribute name is spelled occured, and stored failures use that spelling.
		return Message.parseDate(getAttribute("occured"));
	}
}
