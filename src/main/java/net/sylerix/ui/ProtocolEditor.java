/*
 * Panel that edits a protocol's optional setup parameters and its connection, each shown against
 * the matching part of a parent protocol. It serves as the Context for the connection editor,
 * forwarding attribute changes to the outer context and asking it for a file system view of its
 * own protocol. The setup editor talks to the outer context directly.
 */
package net.sylerix.ui;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Setup;

public class ProtocolEditor extends JPanel implements ParameterEditor.Context {
//====================================================================
//  Variables
//====================================================================
  private ParameterEditor.Context context;
  private Protocol protocol = null;
//====================================================================
//  Methods
//====================================================================
  public ProtocolEditor(ParameterEditor.Context context, Protocol protocol, Protocol parent) {
    this.context = context;
    this.protocol = protocol;
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(protocol.toString()), BorderFactory.createEmptyBorder(5,5,5,5)));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    JPanel propPanel = new JPanel();
    propPanel.setLayout(new BoxLayout(propPanel, BoxLayout.Y_AXIS));
    
    //  Add the setup, if present...
    //
    Setup setup = protocol.getSetup();
    // The setup editor is added only when the setup exists and has at least one parameter; parent
    // must be non-null in every case.
    if (setup != null && setup.getParameters().length > 0) {
      ParameterEditor.newEditor(propPanel, context, setup, parent.getSetup());
    }
    
    //  Add an editor for the connection.
    //
    ParameterEditor.newEditor(propPanel, this, protocol.getConnection(), parent.getConnection());
    add(new TScrollPane(propPanel));
  }
  
  public void attributeChanged(Object o) {
    if (context != null)
      context.attributeChanged(o);
  }
  
  public void siblingsChanged() {
  }
  
  /**
   * The argument is ignored: the outer context is asked about this editor's own protocol, and
   * without a context the platform default view is returned.
   */
  public FileSystemView getFileSystemView(Protocol protocol) {
    if (context == null) return FileSystemView.getFileSystemView();
    return context.getFileSystemView(this.protocol);
  }
}
