/*
 * Pairs a servlet with its context and the properties read for it, serving those properties as the
 * servlet's init parameters; the server builds one per servlet and stores it in its registry.
 */
package net.sylerix.flip.engine.http;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

public class ServletConfig implements javax.servlet.ServletConfig
{
	private ServletContext context;
	private Servlet servlet;
	private Properties properties;
	
	public ServletConfig(ServletContext context, Servlet servlet, Properties properties)
	{
		this.context = context;
		this.servlet = servlet;
		this.properties = properties;
	}
	
	public Servlet getServlet()
	{
		return servlet;
	}
	
	public ServletContext getServletContext()
	{
		return context;
	}
	
	/**
	 * Servlet names are not kept; null is returned.
	 */
	public String getServletName()
	{
		return null;
	}
	
	public String getInitParameter(String param)
	{
		// Null properties give null here and an empty enumeration from getInitParameterNames.
		if (properties == null) return null;
		return properties.getProperty(param);
	}
	
	public Enumeration getInitParameterNames()
	{
		if (properties == null) return new Vector().elements();
		return properties.keys();
	}
}
