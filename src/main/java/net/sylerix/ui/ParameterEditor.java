/*
 * Builds Swing editor panels for MDML parameters by matching each parameter's type string,
 * ignoring case, and adding the matching editor to a panel the caller supplies. The overload that
 * takes a ParameterContext walks the whole context and hands the context and its parent to the
 * editors that need them. The single-parameter overload handles only the types that need no
 * context, and it also attaches the parameter's description as a tooltip. Editors report edits
 * back through the Context callbacks declared here.
 */
package net.sylerix.ui;

import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Label;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;
import net.sylerix.mdml.ParameterContextDocument;
import net.sylerix.mdml.Protocol;

public class ParameterEditor
{
	public static void removeDuplicates(ParameterContext parameterContext)
	{
		ParameterContextDocument.removeDuplicates(parameterContext);
	}
	
	/**
	 * Entries whose parameter or type is null, and types that match no branch, add nothing.
	 * Editors are added in array order, except where inclusive entries are merged into one editor.
	 */
	public static void newEditor(JPanel panel, Context context, ParameterContext parameterContext, ParameterContext parentContext)
	{
		Parameter[] prms = parameterContext.getParameters();
		for (int i = 0; i < prms.length; i++)
		{
			if (prms[i] == null)
				continue;
			String type = prms[i].getType();
			if (type == null)
				continue;
			if (type.equalsIgnoreCase("fixed"))
				panel.add(new FixedParameterEditor(context, prms[i], parentContext));
			else if (type.equalsIgnoreCase("boolean"))
				panel.add(new BooleanParameterEditor(context, prms[i], parentContext));
			else if (type.equalsIgnoreCase("variable"))
				panel.add(new VariableParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("exclusive"))
				panel.add(new ExclusiveParameterEditor(context, prms[i], parameterContext, parentContext));
			else if (type.equalsIgnoreCase("inclusive")) 
			{
				// Every later entry with the same name, ignoring case, joins this editor; for
				// example entries named a, b, A give one inclusive editor holding a and A, while b
				// goes to whatever branch its own type selects.
				Vector<Parameter> parameters = new Vector<Parameter>();
				String name = prms[i].getName();
				parameters.addElement(prms[i]);
				for (int j = i + 1; j < prms.length; j++)
					if (prms[j] != null && name.equalsIgnoreCase(prms[j].getName()))
					{
						parameters.addElement(prms[j]);
						// Clearing the merged entry lets the null check at the top of the loop
						// skip it, so it does not get a second editor.
						prms[j] = null;
					}
				panel.add(new InclusiveParameterEditor(context, parameters, parameterContext, parentContext));
			}
			else if (type.equalsIgnoreCase("suggestive"))
				panel.add(new SuggestiveParameterEditor(context, prms[i], parameterContext, parentContext));
			else if (type.equalsIgnoreCase("text"))
				panel.add(new TextParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("file"))
				panel.add(new FileParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("dialog"))
			{
				// Only a Label whose uuid equals this fixed identifier, ignoring case, gets a
				// PlaybackLabelEditor; any other context, including one that is not a Label, gets
				// the generic dialog editor.
				if (parameterContext instanceof Label &&
					((Label)parameterContext).getUuid().equalsIgnoreCase("{DED3C9D7-7BF4-40cf-A3E6-473742A8757E}"))
					panel.add(new PlaybackLabelEditor(panel, context, prms[i], parameterContext, parentContext));
				else
					panel.add(new DialogParameterEditor(panel, context, prms[i], parameterContext, parentContext));
			}
			else if (type.equalsIgnoreCase("custom"))
				panel.add(new CustomParameterEditor(context, prms[i], parameterContext, parentContext));
			else if (type.equalsIgnoreCase("color"))
				panel.add(new ColorParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("password"))
				panel.add(new PasswordParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("username"))
				panel.add(new UsernameParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("email"))
				panel.add(new EmailParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("domain"))
				panel.add(new DomainParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("ip"))
				panel.add(new IpParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("time"))
				panel.add(new TimeParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("date"))
				panel.add(new DateParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("numeric"))
				panel.add(new NumericParameterEditor(context, prms[i]));
			else if (type.equalsIgnoreCase("eepattern"))		
				panel.add(new EEPatternParameterEditor(context, prms[i], parameterContext));
		}
	}
	/**
	 * Each element goes through the single-parameter overload, so null entries and unknown types
	 * are skipped and each created editor gets its tooltip; the returned panels are discarded.
	 */
	public static void newEditor(JPanel panel, Context context, Parameter[] parameters)
	{
		for (int i = 0; i < parameters.length; i++)
			newEditor(panel, context, parameters[i]);
	}

	/**
	 * Returns the editor it added, or null when the parameter or its type is null or the type has
	 * no branch here. Exclusive, inclusive, suggestive, dialog, custom and eepattern are not
	 * handled, and the fixed and boolean editors get a null parent context.
	 */
	public static JPanel newEditor(JPanel panel, Context context, Parameter parameter)
	{
		if (parameter == null)
			return null;
		String type = parameter.getType();
		if (type == null)
			return null;
		JPanel editor = null;
		if (type.equalsIgnoreCase("fixed"))
			panel.add(editor = new FixedParameterEditor(context, parameter, null));
		else if (type.equalsIgnoreCase("boolean"))
			panel.add(editor = new BooleanParameterEditor(context, parameter, null));
		else if (type.equalsIgnoreCase("variable"))
			panel.add(editor = new VariableParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("text"))
			panel.add(editor = new TextParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("file"))
			panel.add(editor = new FileParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("color"))
			panel.add(editor = new ColorParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("password"))
			panel.add(editor = new PasswordParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("username"))
			panel.add(editor = new UsernameParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("email"))
			panel.add(editor = new EmailParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("domain"))
			panel.add(editor = new DomainParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("ip"))
			panel.add(editor = new IpParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("time"))
			panel.add(editor = new TimeParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("date"))
			panel.add(editor = new DateParameterEditor(context, parameter));
		else if (type.equalsIgnoreCase("numeric"))
			panel.add(editor = new NumericParameterEditor(context, parameter));
		
		// AddToolTip ignores a null editor, so unmatched types reach this line without error.
		AddToolTip(editor, parameter);
		return editor;
	}
	
	/**
	 * The parameter must not be null, because its description is read before any check; a null
	 * panel or an empty description leaves the tooltip unset.
	 */
	public static void AddToolTip(JPanel parameterPanel, Parameter parameter)
	{
              	String description = parameter.getDescription();
		if (parameterPanel != null && description != null && 
			description.length() > 0)
		{
			parameterPanel.setToolTipText(addLineBreaks(description));
		}
	}

	// Marks a '|' line break at the first space after each run of 80 characters
	private static String addLineBreaks(String in)
	{
		// Here sq starts at 1 with pq at 0, so pq first reaches 80 at index 81, and the character
		// at index 0 is never inspected. For a 100-character string with spaces at 85 and 86, the
		// space at 86 becomes '|'. Strings of 80 characters or fewer come back unchanged, and
		// setCharAt keeps the length the same.
		final int lineString = 80;

		int size = in.length();
		if (size > lineString)
		{
			StringBuffer out = new StringBuffer(in);

			boolean ss = false;
			int sq = 1, pq=0;

			while (sq < size)
			{
				if (pq == lineString)
				{
					ss = true;
				}
				// A '|' already in the text counts as a break, so the 80-character count restarts
				// after it.
				if (out.charAt(sq) == '|')
				{
					ss = false;
					pq = 0;
				}
				
				if (ss && out.charAt(sq) == ' ')
				{
					if (sq + 1 < size && out.charAt(sq + 1) == ' ')
						out.setCharAt(sq + 1, '|');
					else
						out.setCharAt(sq, '|');

					ss = false;
					pq = 0;
				}
				sq++;
				pq++;
			}
			return out.toString();
		}
		else
			return in;
		
	}	
	
	/**
	 * The editors call attributeChanged with the edited parameter after storing its new value, as
	 * PasswordParameterEditor does.
	 */
	public interface Context 
	{
		public void attributeChanged(Object target);
		public void siblingsChanged();
		public FileSystemView getFileSystemView(Protocol protocol);
	}

	public interface Defaultable 
	{
		public void setToDefault();
		public boolean IsDefaultable();
	}
}
