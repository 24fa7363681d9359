package net.sylerix.mdml;

import java.util.Date;

/**
 * The &lt;envelope&gt; of a message: who sent it (from), to whom (to), its subject and the dates it
 * was sent and received (attributes subject, sent, received).
 */
public class Envelope extends Element
{
	public Envelope(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public From getFrom()
	{
		// A missing from is created here, so this getter can change the document.
		return (From) getOrCreateChild(From.class, "from");
	}

	public To getTo()
	{
		return (To) getOrCreateChild(To.class, "to");
	}

	public String getSubject()
	{
		return getAttribute("subject");
	}

	public void setSubject(String subject)
	{
		setAttribute("subject", subject);
	}

	public Date getSentDate()
	{
		// Dates are parsed and formatted through Message, so sent and received share one text
		// form.
		return Message.parseDate(getAttribute("sent"));
	}

	public Date getReceivedDate()
	{
		return Message.parseDate(getAttribute("received"));
	}

	public void setReceivedDate(Date date)
	{
		setAttribute("received", Message.formatDate(date));
	}
}
