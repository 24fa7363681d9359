package net.sylerix.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Modal dialog that runs DoWorkThenGoAway on a background thread and closes itself when the work
 * finishes. It is only moved into view if the work takes longer than 500 ms.
 */
public abstract class BusyDialog extends JDialog implements ActionListener
{
    protected Timer timer;

    Component parentComponent;

    // returns the window for the given component
    static Window getWindowForComponent(Component parentComponent)
    {
        if (parentComponent == null)
        {
            return null;
        }
        if (parentComponent instanceof Frame || parentComponent instanceof Dialog)
        {
            return (Window) parentComponent;
        }
        return getWindowForComponent(parentComponent.getParent());
    }

    public BusyDialog(Component parentComponent, String title, String message)
    {
        // The nearest Frame or Dialog ancestor, if any, owns this modal dialog.
        super(getWindowForComponent(parentComponent), title, Dialog.ModalityType.APPLICATION_MODAL);

        // save the parent
        this.parentComponent = parentComponent;

        // create the panel of controls
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // message
        MultiLinePrompt prompt = new MultiLinePrompt(message);
        prompt.setFont(new JLabel().getFont());
        panel.add(prompt);

        // place the panel
        getContentPane().add(panel);

        // start the work once the dialog has opened
        this.addWindowListener(
            new WindowAdapter()
            {
                public void windowOpened(WindowEvent e)
                {
                    this_windowOpened(e);
                }
            });
            
        // position off-screen (otherwise we flash a bit)
        this.pack();
        // The dialog starts off-screen, so short work finishes before it is ever seen.
        this.setLocation(-500, -500);
    }

    public void actionPerformed(ActionEvent e)
    {
        // tell the timer to take a hike
        timer.stop();

        // center over the parent
        this.setLocationRelativeTo(parentComponent);
    }

    /**
     * Work starts from windowOpened, because setVisible on a modal dialog blocks the caller until
     * dispose.
     */
    void this_windowOpened(WindowEvent e)
    {
        // make a timer for the time to go off after half
        // a second or so.
        timer = new Timer(500, this);
        timer.start();

        // start a thread
        (new Thread()
        {
            public void run()
            {
                // do our thing.
                DoWorkThenGoAway();

                // tell the timer to take a hike
                timer.stop();

                // kill the dialog
                dispose();
            }
        }).start();
    }

    // to be implemented
    abstract void DoWorkThenGoAway();
}
