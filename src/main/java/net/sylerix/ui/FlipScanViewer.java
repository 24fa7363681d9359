/*
 * Renders an XML label held in a Parameter as nested titled panels. The parameter constructor
 * serializes the parameter and parses it with external entities and DTD loading turned off. It
 * then looks for a top-level mediacontext element. Without one, the parameter's text is shown;
 * with one, each child element becomes an element viewer. That viewer lists its attributes in a
 * name/value grid and recurses into its own children, so the panels mirror the element tree.
 * Titles and attribute names pass through a lookup of display labels and fall back to the raw
 * name.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FlipScanViewer extends JPanel 
	{
	
	/**
	 * Keys are lower-case XML names and lookups are exact, so a name in other case is shown
	 * unchanged.
	 */
	private static Map<String,String> uiNames;
	
	static
		{
		uiNames = new HashMap<String,String>();
		uiNames.put("mediacontext", 					"FlipScan Metadata");
		uiNames.put("formatcontext",					"Container Metadata");
		uiNames.put("videostreamcount",					"number of video streams");
		uiNames.put("audiostreamcount",					"number of audio streams");
		uiNames.put("streamcount",						"number of streams");
		uiNames.put("videostreamcontexts",				"Video Streams");
		uiNames.put("videostreamcontext",				"Video Stream");
		uiNames.put("framerate",						"frame rate");
		uiNames.put("pixelaspectratio",					"pixel aspect ratio");
		uiNames.put("streamcontext",					"Stream Metadata");
		uiNames.put("formathandle",						"format handle");
		uiNames.put("interlaceformat",					"interlace format");
		uiNames.put("pixelformat",						"pixel format");
		uiNames.put("televisionstandard",				"television standard");
		uiNames.put("audiostreamcontexts", 				"Audio Streams");
		uiNames.put("audiostreamcontext", 				"Audio Stream");
		uiNames.put("bitspersample", 					"bits per sample");
		uiNames.put("samplerate", 						"sample rate");
		uiNames.put("labelcontext", 					"Labels");
		uiNames.put("labelcount", 						"number of labels");
		}
	
	
	public FlipScanViewer(Parameter parameter, ParameterContext pc)
		{
		SAXReader reader = new SAXReader();
		// keep external entities and DTDs out of the parsed label
		try
			{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
		catch (SAXException se) {}
		try 
			{
			Document document = 
	        	reader.read(new StringReader(parameter.serialize()));
	    	// Selects only a root element named mediacontext; any other root gives null.
	    	Element root = (Element)document.selectSingleNode("mediacontext");
	    	if(root == null)
	    		add(new JLabel(parameter.getText()));
	    	else
	    		{
	    		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
	    		setBorder(BorderFactory.createTitledBorder("FlipScan Metadata"));
		    	// Only the root's child elements are shown; the root's own attributes are not
		    	// displayed.
		    	Iterator<Element> it = (Iterator<Element>)root.elementIterator();
		    	while(it.hasNext())
		    		{
		    		Element element = it.next();
		    		FlipScanViewer fp = new FlipScanViewer(element);
		    		add(fp);
		    		}
		    	}
			} 
		catch (DocumentException de) 
			{
			// A parse failure leaves just this message, because read throws before any child is
			// added.
			add(new JLabel("could not read the FlipScan Label"));
	    	}
		revalidate();
		}
		
	public FlipScanViewer(Element element)
		{
		String eName = element.getName();
		JPanel atrPanel;
		setAlignmentX(Box.LEFT_ALIGNMENT);
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createTitledBorder(getName(eName)));
		setSize(new Dimension(400,100));
		Iterator<Attribute> ait = (Iterator<Attribute>)element.attributeIterator();
		{
			atrPanel = new JPanel();
			// One row per attribute and two columns, so three attributes give a 3×2 grid; with no
			// attributes the grid stays empty.
			atrPanel.setLayout(new GridLayout(element.attributeCount(), 2));
			atrPanel.setAlignmentX(Box.LEFT_ALIGNMENT);
			while(ait.hasNext())
			{
				Attribute at = ait.next();
				atrPanel.add(new JLabel(getName(at.getName())));
				atrPanel.add(new JLabel(at.getValue()));
					
			}
			add(atrPanel);
		}
		add(Box.createVerticalStrut(0));
		Iterator<Element> it = (Iterator<Element>)element.elementIterator();
		while(it.hasNext())
			{
			// Recursion goes as deep as the elements are nested.
			Component 
			child = new FlipScanViewer(it.next());
			add(child);
			}
		}
	
	private static String getName(String name) 
		{
		// Unknown names pass through unchanged, e.g. "codec" stays "codec".
		if (uiNames.containsKey(name))
			return uiNames.get(name);
		return name;
		}
	}
