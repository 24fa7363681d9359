/*
 * Opens a modal dialog that edits the metadata fragment stored under a parameter's element. The
 * constructor serializes the element's whole owner document and parses it with dom4j. It finds the
 * label's metadata element by uuid and keeps its first child in rootEl. It reads the schema and
 * map names plus the host and HTTP port from the message, and CustomForm builds the Swing form
 * from rootEl. Saving serializes rootEl, reparses it with JAXP and makes it the new content of the
 * parameter's element, while any error replaces the form with a stack of message labels.
 */
package net.sylerix.ui.custom;

import java.awt.Dimension;
import java.awt.Point;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;
import net.sylerix.ui.ParameterEditor;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class MetaDataEditor extends javax.swing.JDialog 
{
    /**
     * Built from the host, port, schema path and map path; its map document supplies the optional
     * default size, position and hard-size flag.
     */
    CustomForm controller;
    ParameterEditor.Context context;
    ParameterContext instance;
    
    //the first child of the label/metadata element
    org.dom4j.Element rootEl;
    Document xsdDocument;
    Document mapDocument;
    
    //for saving the data
    Parameter parameter;
    /**
     * Holds the same object as parameter, assigned in the constructor.
     */
    net.sylerix.mdml.Element metadataEl = null;
    /**
     * The parameter's DOM element; its owner document is what gets searched, and saving does
     * nothing while it is null.
     */
    net.sylerix.mdml.dom.Element mdmlDomEl = null;
    
    /**
     * Stays null until the first displayError call; once set, the constructor no longer puts the
     * form into the scroll pane.
     */
    JPanel errorPanel = null;

    public MetaDataEditor(Parameter parameter, ParameterContext instance) {
        
        this.instance = instance;
        this.parameter = parameter;
        
        
        this.setTitle("Metadata Editor");
        

        mdmlDomEl = parameter.getElement();
        // Must run before any displayError call, because displayError puts its panel into the
        // scroll pane created here.
        initComponents();
        
        metadataEl = parameter;
        
        
        net.sylerix.mdml.dom.Document domDoc = mdmlDomEl.getOwnerDocument();

        FileInputStream mapIn = null;
        try
        {
            // The whole owner document is serialized, not just the parameter element, so the XPath
            // lookups can reach the label, the process filters and the host settings elsewhere in
            // the message.
            String xml = domDoc.serialize();
            
            mdmlDomEl.serialize();
            
            SAXReader xmlReader = new SAXReader();
            
            org.dom4j.Document document = xmlReader.read( new StringReader(xml));
            
            Element instancePayload = document.getRootElement();
            
            
            // XPath compares attribute values case-sensitively, so the uuid is matched only in its
            // uppercase form.
            String envelopeVersion = "{B75EC5C6-4FDC-4692-A2EF-ADF743A45CA6}".toUpperCase();
            String findLabel = "//label[@uuid='"+envelopeVersion+"']/"+"metadata";
            
            rootEl = (org.dom4j.Element)instancePayload.selectSingleNode(findLabel);
            if ( rootEl == null )
            {
                // Retries without the first and last characters, so "{ABC}" becomes "ABC" and a
                // uuid stored without its delimiters still matches.
                envelopeVersion = envelopeVersion.substring(1,envelopeVersion.length()-1);
                findLabel = "//label[@uuid='"+envelopeVersion+"']/"+"metadata";
                
                rootEl = (org.dom4j.Element)instancePayload.selectSingleNode(findLabel);
                
            }

            // When neither lookup matches, the error names the last path tried, the stripped one,
            // and the dialog is still made modal and packed.
            if (rootEl == null )
            {
                displayError("Unable to find the label:" + findLabel);
            }
            else
            {
                //use the first child of the metadata element
                Iterator iterator = rootEl.elementIterator();
                
                // Throwing sends control to the outer catch, which shows the message and skips the
                // sizing steps below.
                if (!iterator.hasNext())
                    throw new Exception("Metadata Label doesn't contain any children under the label/metadata element.");
                
                // rootEl now points at the first child, so saving writes that child and not the
                // metadata wrapper; any later siblings are ignored.
                rootEl = (org.dom4j.Element)iterator.next();
                
                
                
                // The schema name comes first from the parcel's Metadata Processing filter and
                // falls back to the envelope's factory process; the map name below follows the
                // same order.
                org.dom4j.Element schemaNameEl = (org.dom4j.Element)document.selectSingleNode("/message/parcel/content/process[@name='Metadata Processing']/filter/mdxsd");
    
                if (schemaNameEl == null)
                    schemaNameEl = (org.dom4j.Element)document.selectSingleNode("/message/envelope/from/account/factory/process[@name='Metadata Processing']/filter/mdxsd");
    
                String schemaFileName;
                // For example, mdxsd text "x.xsd" gives "/metadata/schemas/x.xsd".
                schemaFileName = "/metadata/schemas/"+schemaNameEl.getText();
                
                org.dom4j.Element mapNameEl = (org.dom4j.Element)document.selectSingleNode("/message/parcel/content/process[@name='Metadata Processing']/filter/mdmap");
    
                if (mapNameEl == null)
                    mapNameEl = (org.dom4j.Element)document.selectSingleNode("/message/envelope/from/account/factory/process[@name='Metadata Processing']/filter/mdmap");
    
                String mapFileName = "/metadata/maps/"+mapNameEl.getText();
                
    
                String host = document.selectSingleNode("/message/host/@name").getText();
                org.dom4j.Element httpTag = (org.dom4j.Element)document.selectSingleNode("/message/host/setup/http");
                // A port text that is not a whole number throws NumberFormatException, which the
                // outer catch turns into an error label.
                int httpPort = new Integer(httpTag.getText()).intValue();

                try
                {
                    controller = new CustomForm(host, httpPort, schemaFileName, mapFileName );
                }
                catch (DocumentException de)
                {
                    displayError(de.toString());
                    
                }
            
                JPanel jUIComponent = (JPanel)controller.loadUI( rootEl );
                
                // If an error was already shown, the error panel stays in view instead of the
                // form.
                if ( errorPanel == null )
                    scrollpane.setViewportView(jUIComponent);
                
            }
            
            // Being modal, the dialog blocks the code that shows it until a button or the close
            // box hides it.
            this.setModal(true);
           
            // Packing first gives the natural size that the default size is compared against.
            pack();
            
            Point pos = getDefaultPosition();
            if ( pos != null )
                this.setLocation(pos);
            
            // Example: default 800x600 with hard not true; a packed size of 900x500 exceeds the
            // width, so the dialog becomes 800x600, while 700x500 is kept as is.
            Dimension size = getDefaultSize();
            if ( size != null )
            {
                boolean hard=isHardCodedSize();
                if ( hard == true )
                    this.setSize(size);
                else if ( this.getHeight() > size.height || this.getWidth() > size.getWidth() )
                    this.setSize(size);

            }
                
            
            validate();
            
       } 
        catch (Exception e)
        {
            // Any failure during construction, including ones from the lookups, becomes one more
            // label in the error panel.
            displayError(e.toString());
        }
        finally
        {
            try
            {
                if (mapIn!=null)
                    mapIn.close();
            } catch (IOException ioe)
            {
            }
            
        } 
        
        
    }

    /**
     * Uses the first defaultSize element anywhere in the map document; for instance width="640"
     * height="480" gives 640x480, and no such element gives null.
     */
    private Dimension getDefaultSize()
    {
        
        Node defaultSizeNode = controller.getMapDocument().selectSingleNode("//defaultSize");
        if ( defaultSizeNode == null )
            return null;

        org.dom4j.Element defaultSizeEl = (org.dom4j.Element)defaultSizeNode;
        String width = defaultSizeEl.attribute("width").getValue();
        String height = defaultSizeEl.attribute("height").getValue();
        if ( width == null || height == null )
            return null;
        
        return new Dimension( new Integer(width).intValue(), new Integer(height).intValue() );
        
    }
    
    /**
     * Boolean parsing yields true only for "true" in any letter case, so "TRUE" counts and "yes"
     * or "1" do not; a missing element or attribute also gives false.
     */
    private boolean isHardCodedSize()
    {
        Node defaultSizeNode = controller.getMapDocument().selectSingleNode("//defaultSize");
        if ( defaultSizeNode == null )
            return false;

        org.dom4j.Element defaultSizeEl = (org.dom4j.Element)defaultSizeNode;
        org.dom4j.Attribute hardEl = defaultSizeEl.attribute("hard");
        if ( hardEl == null )
            return false;
        
        String hard = hardEl.getValue();
        if ( hard == null )
            return false;
        
        return new Boolean(hard).booleanValue();
    }

    
    /**
     * Same scheme as getDefaultSize, reading the x and y attributes of the first defaultPosition
     * element as screen coordinates for setLocation.
     */
    private java.awt.Point getDefaultPosition()
    {
        
        Node defaultPositionNode = controller.getMapDocument().selectSingleNode("//defaultPosition");
        if ( defaultPositionNode == null )
            return null;

        org.dom4j.Element defaultPositionEl = (org.dom4j.Element)defaultPositionNode;
        String x = defaultPositionEl.attribute("x").getValue();
        String y = defaultPositionEl.attribute("y").getValue();
        if ( x == null || y == null )
            return null;
        
        return new java.awt.Point( new Integer(x).intValue(), new Integer(y).intValue() );
        
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        scrollpane = new javax.swing.JScrollPane();
        jPanel1 = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();

        // Each arrow click or wheel step scrolls 15 pixels instead of the default single pixel.
        scrollpane.getVerticalScrollBar().setUnitIncrement(15);
        // Closing the window disposes it, which then fires windowClosed and so formWindowClosed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        // The scroll pane holds either the generated form or the error panel, and the button row
        // sits below it.
        getContentPane().add(scrollpane, java.awt.BorderLayout.CENTER);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        saveButton.setText("Save");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        jPanel1.add(saveButton);

        closeButton.setText("Save & Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        jPanel1.add(closeButton);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Hides without writing, so the parameter's element keeps its previous children.
        this.setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        // Writes before hiding, so the parameter holds the edits by the time the modal call
        // returns.
        saveToParameterElement();
        this.setVisible(false);
    }//GEN-LAST:event_closeButtonActionPerformed

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        this.setVisible(false);
    }//GEN-LAST:event_formWindowClosed

    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) 
    {
       // Writes but keeps the dialog open; pressing it again replaces the children again rather
       // than adding more.
       saveToParameterElement();
    }
    
    private void saveToParameterElement()
    {
        try
        {
            // Nothing is written when no metadata child was found or the parameter had no element.
            if ( rootEl != null && mdmlDomEl!=null)
            {
                // asXML gives the element and its descendants as a standalone XML string, which
                // load then reparses into an mdml element.
                String content = rootEl.asXML();
        
                mdmlDomEl.getOwnerDocument();
                
                //create a NEW Element
                net.sylerix.mdml.Element mdmlEl = new net.sylerix.mdml.Element(load(content));
                
                //add the new Element as a child to the parameter element
                
                net.sylerix.mdml.dom.Element paramDomEl = parameter.getElement();
                
                //first remove the old children
                net.sylerix.mdml.dom.Element[] children = paramDomEl.getChildElements();
                // All existing children are removed first, so after the append the new element is
                // the only child the loop has not removed.
                for ( int i=0; i < children.length; ++i )
                {   
                    paramDomEl.removeChild(children[i]);
                }
                
                
                //now add the new one
                paramDomEl.appendChild(mdmlEl.getElement());
            }

        } catch (Exception e)
        {
            displayError(e.toString());
            System.out.println(e);
        }
        
    }
    
    /**
     * Parses the string with a JAXP DocumentBuilder and wraps its root element; any failure,
     * including a parse error, is rethrown wrapped in MdmlException.
     */
    public net.sylerix.mdml.dom.Element load(String mdml) throws MdmlException 
    {
        try 
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            StringReader stringreader = new StringReader(mdml);
            org.w3c.dom.Document doc = builder.parse(new InputSource(stringreader));
    
            org.w3c.dom.Element element = doc.getDocumentElement();
            
            if (element == null)
                throw new RuntimeException("error parsing xml, no root");
                        
            return new net.sylerix.mdml.jaxp.Element(element);
        }
        catch (Exception ex) 
        {
            throw new MdmlException(ex);
        }
    }
    
    /**
     * The panel is created once and each call adds one more label, so several messages stack
     * vertically; pack then resizes the dialog to fit them.
     */
    public void displayError(String str)
    {
        if ( errorPanel == null )
        {
            errorPanel = new JPanel();
            BoxLayout layout = new BoxLayout( errorPanel,BoxLayout.Y_AXIS);
            errorPanel.setLayout(layout);
        }
        
        JLabel jlabel = new JLabel(str);
        errorPanel.add(jlabel);
        
        scrollpane.setViewportView(errorPanel);
        
        this.validate();
        this.pack();
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton closeButton;
    private javax.swing.JPanel jPanel1;
    public javax.swing.JButton saveButton;
    private javax.swing.JScrollPane scrollpane;
    // End of variables declaration//GEN-END:variables
    
}
