package net.sylerix.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Protocol;

/**
 * Editor for a file or folder path: a text field plus a Browse button that opens a chooser on
 * the protocol's file system. A parameter whose "file-select" attribute is "path" picks a folder,
 * any other a file. A parameter that carries its own protocol is browsed through that protocol.
 */
public class FileParameterEditor extends JPanel implements ActionListener, DocumentListener
{
	ParameterEditor.Context context;
	Parameter parameter;

	LimitedField field;
	JButton browse;

	public FileParameterEditor(ParameterEditor.Context context, Parameter parameter)
	{
		this.context = context;
		this.parameter = parameter;

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parameter.getName()),
													 BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		String value = parameter.getValue();
		// The parameter's length is the field's character limit.
		int len = parameter.getLength();
		// A length of 0 gives a 256-character limit.
		if (len == 0) len = 256;
		field = new LimitedField(value, len);
		// Every keystroke writes the path back, as in the text editor.
		field.getDocument().addDocumentListener(this);
		add(field);

		add(Box.createHorizontalStrut(5));
		browse = new JButton("Browse...");
		browse.addActionListener(this);
		add(browse);
	}

	public void setBrowseEnabled(boolean enabled)
	{
		browse.setEnabled(enabled);
	}

	public void actionPerformed(ActionEvent e)
	{
		// The wait cursor covers building the chooser and is reset before showDialog, which blocks
		// until the user closes it.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// A protocol inside the parameter names the file system to browse; otherwise the context
		// uses its own protocol.
		Protocol protocol = (Protocol)parameter.getFirstChild(Protocol.class, "protocol");
		// Without a context the local file system is browsed and any protocol is ignored.
		FileSystemView files = (context == null) ? FileSystemView.getFileSystemView() : context.getFileSystemView(protocol);
		ProtocolFileChooser chooser = new ProtocolFileChooser(files);
		// A missing "file-select" attribute gives null, which selects file mode.
		boolean folder = "path".equalsIgnoreCase(parameter.getAttribute("file-select"));
		chooser.setFileSelectionMode(folder ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		chooser.setDialogTitle(folder ? "Select Folder" : "Select File");
		chooser.setApproveButtonText("Select");
		chooser.setApproveButtonMnemonic('S');
		chooser.setApproveButtonToolTipText("Select");

		String path = field.getText();
		// An empty field keeps the chooser's default folder; a path naming a file opens on its
		// parent folder.
		if (path.length() > 0)
			chooser.setCurrentDirectory(chooser.getFileSystemView().createFileObject(path));
		setCursor(Cursor.getDefaultCursor());

		// Cancelling leaves the field and the parameter unchanged.
		if (chooser.showDialog(this, null) != JFileChooser.APPROVE_OPTION)
			return;
		// Setting the text writes the parameter through the document listener.
		field.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void updateParameter()
	{
		// Every edit is written, an empty path included; a null context only skips the notice.
		parameter.setValue(field.getText());
		if (context != null)
			context.attributeChanged(parameter);
	}

	/**
	 * Plain text fields fire this only for attribute changes, never for typed text.
	 */
	public void changedUpdate(DocumentEvent e)
	{
	}

	public void insertUpdate(DocumentEvent e)
	{
		updateParameter();
	}

	public void removeUpdate(DocumentEvent e)
	{
		updateParameter();
	}

	public Dimension getMaximumSize()
	{
		// Height pinned so the row does not grow taller in a vertical BoxLayout.
		return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
	}
}
