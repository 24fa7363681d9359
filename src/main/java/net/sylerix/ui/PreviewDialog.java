/*
 * Shows a non-modal preview of a container, with an image area, wipe and position sliders, and a
 * preview-file field with a browse button. Releasing a slider, pressing Enter in the field,
 * clicking Update or choosing a file all lead to updateImage. updateImage asks the viewer's
 * context for a new ImageIcon built from the container, the field text and both slider values,
 * then swaps that icon into the scroll pane. The chooser's last folder is kept in the preview_path
 * preference.
 */
package net.sylerix.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Container;

public class PreviewDialog extends JDialog implements ChangeListener, ActionListener
{
    UserViewer viewer;
    Container container;
    JScrollPane scroll;
    /**
     * Starts as a placeholder monitor icon and is replaced by a new label on each updateImage.
     */
    JLabel image = null;
    JSlider wipe;
    JSlider position;
    JTextField file;
    
    public PreviewDialog(UserViewer viewer, Container container)
    {
        this.viewer = viewer;
        this.container = container;

        setTitle("Preview - " + container.toString());
        
        setModal(false);
        
        java.awt.Container content = getContentPane();
        BoxLayout box = new BoxLayout(content, BoxLayout.Y_AXIS);
        content.setLayout(box);

        scroll = new JScrollPane();
        // getClassLoader returns null for classes loaded by the bootstrap loader, so in that case
        // the system loader is used to find the placeholder image.
        ClassLoader loader = getClass().getClassLoader();
        ImageIcon icon;
        if (loader == null)
            icon = new ImageIcon(ClassLoader.getSystemResource("net/sylerix/ui/images/monitor.gif"));
        else
            icon = new ImageIcon(loader.getResource("net/sylerix/ui/images/monitor.gif"));
        image = new JLabel(icon);
        scroll.setViewportView(image);
        content.add(scroll);

        JPanel captions = new JPanel();
        box = new BoxLayout(captions, BoxLayout.X_AXIS);
        captions.setLayout(box);
        JLabel caption;
        caption = new JLabel(" Input");
        caption.setHorizontalAlignment(SwingConstants.LEFT);
        captions.add(caption);
        captions.add(Box.createHorizontalGlue());
        caption = new JLabel("Output ");
        caption.setHorizontalAlignment(SwingConstants.RIGHT);
        captions.add(caption);
        content.add(captions);
        
        content.add(Box.createRigidArea(new Dimension(0,5)));   // Make space

        // The default JSlider range applies (0 to 100, starting at 50), and the value is the last
        // argument to getPreview.
        wipe = new JSlider();
        CompoundBorder border = BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Wipe"),
            BorderFactory.createEmptyBorder(5,5,5,5));
        wipe.setBorder(border);
        wipe.addChangeListener(this);
        content.add(wipe);

        position = new JSlider();
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Position"),
            BorderFactory.createEmptyBorder(5,5,5,5));
        position.setBorder(border);
        position.setPaintTicks(true);
        position.setPaintLabels(true);
        // The dialog listens to both sliders, but stateChanged rebuilds the preview only after a
        // drag has ended.
        position.addChangeListener(this);
        content.add(position);
        
        JPanel inputPanel = new JPanel();
        box = new BoxLayout(inputPanel, BoxLayout.X_AXIS);
        inputPanel.setLayout(box);
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Preview File"),
            BorderFactory.createEmptyBorder(5,5,5,5));
        inputPanel.setBorder(border);
        file = new JTextField();
        // Pressing Enter in the field fires an action event, which actionPerformed recognises by
        // its source.
        file.addActionListener(this);
        inputPanel.add(file);
        JButton browse = new JButton("Browse...");
        browse.addActionListener(this);
        inputPanel.add(browse);
        // Caps the field's height at the button's preferred height, since the X-axis BoxLayout
        // would otherwise stretch the field vertically to fill the panel.
        file.setMaximumSize(new Dimension(file.getMaximumSize().width, browse.getPreferredSize().height));
        content.add(inputPanel);
        
        content.add(Box.createVerticalStrut(10));   // Make space
        
        JButton update = new JButton("Update");
        update.addActionListener(this);
        content.add(update);

        content.add(Box.createVerticalStrut(10));   // Make space
        
        // Sizes the dialog to the preferred sizes of its components, including the placeholder
        // image.
        pack();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Buttons report their label as the action command, so the two buttons are told apart by
        // their text.
        String ac = e.getActionCommand();
        if (ac.equalsIgnoreCase("Browse..."))
        {
            selectFile();
            return;
        }
        if (ac.equalsIgnoreCase("Update"))
        {
            updateImage();
            return;
        }
        // A text field's default action command is its current contents, so the field is
        // recognised by its source instead.
        if (e.getSource() == file)  // Enter pressed in the preview file field
        {
            updateImage();
            return;
        }
    }
    
    /**
     * Called from Swing listeners, so it runs on the event thread and the wait cursor stays up
     * while getPreview builds the image.
     */
    protected void updateImage()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        ImageIcon icon = viewer.getContext().getPreview(container, file.getText(), position.getValue(), wipe.getValue());
        // A new label replaces the old one rather than getting a new icon, and validate then lays
        // out the dialog again for the new image size.
        image = new JLabel(icon);
        scroll.setViewportView(image);
        validate();
        setCursor(Cursor.getDefaultCursor());
    }
    
    public void stateChanged(ChangeEvent e)
    {
        JSlider slider = (JSlider) e.getSource();
        // While the user drags, getValueIsAdjusting is true, so intermediate values are skipped
        // and only one preview is built when the knob is released.
        if (!slider.getValueIsAdjusting())
        {
            updateImage();
        }
    }
    
    private void selectFile()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // A null view from the viewer means no chooser can be shown, so the cursor is restored
        // before returning.
        FileSystemView files = viewer.getFileSystemView(null);
        if (files == null)
        {
            setCursor(Cursor.getDefaultCursor());
            return;
        }
        if (files == null)
            return;
        ProtocolFileChooser fc = new ProtocolFileChooser(files);
        fc.setFileHidingEnabled(true);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle("Select Preview File");
        fc.setApproveButtonText("Select");
        fc.setApproveButtonMnemonic('S');
        fc.setApproveButtonToolTipText("Select");
        setCursor(Cursor.getDefaultCursor());

        // The starting folder comes from the path already in the field or, if that is empty, from
        // the stored preview_path preference; a read error is printed and leaves the path empty,
        // so the chooser keeps its default folder.
        String file_path = file.getText();
        if (file_path.length() == 0)
        {
            try
            {
                file_path = viewer.getContext().getPref(viewer.prefsPath, "preview_path", "");
            }
            catch (IOException ex)
            {
                System.out.println("Error retrieving path: " + ex.toString());
            }
        }
        if (file_path.length() > 0)
            fc.setCurrentDirectory(new File(file_path));

        // Passing null keeps the approve text set above.
        int result = fc.showDialog(this, null);
        
        try
        {
            // The folder is saved even when the dialog is cancelled, so the next browse starts
            // where the user left off.
            viewer.getContext().putPref(viewer.prefsPath, "preview_path", fc.getCurrentDirectory().getPath());
        }
        catch (IOException ex)
        {
            System.out.println("Error storing path: " + ex.toString());
        }
        
        if (result == JFileChooser.CANCEL_OPTION)
            return;

        // On approval, the absolute path goes into the field and the preview is rebuilt from it.
        File selectedFile = fc.getSelectedFile();
        file.setText(selectedFile.getAbsolutePath());
        updateImage();
    }
}
