/*
 * Lets the user choose which codecs a container instance uses, out of those its capability
 * container offers. Offered codecs are split into movie, video and audio radio groups, each with a
 * blank "none" button, and matched to the instance's codecs by Uuid, both when showing the current
 * state and when adding or removing. Selection events go through itemStateChanged, which keeps a
 * movie codec apart from video and audio and pairs video with audio by picking defaults. It also
 * edits the instance's codec list and then tells the viewer its structure changed. Offered codecs
 * that carry a manual each get a tab showing it.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import net.sylerix.mdml.Codec;
import net.sylerix.mdml.Container;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Manual;
import net.sylerix.mdml.Uuid;

public class CodecSelector
    extends JPanel
    implements ItemListener
{
    /**
     * Set by casting the Viewer given to the constructor, which must therefore be a UserViewer; it
     * is told after every selection event that the instance's children changed.
     */
    UserViewer viewer;
    Container   instance;
    Container   capability;

    CodecButtonGroup movie = null;
    CodecButtonGroup video = null;
    /**
     * All three groups must exist before any default is selected, since the resulting events reach
     * itemStateChanged, which touches every group.
     */
    CodecButtonGroup audio = null;

    public CodecSelector(
        Viewer      viewer,
        Container   instance,
        Container   capability)
    {
        // capture the values
        this.viewer     = (UserViewer) viewer;
        this.instance   = instance;
        this.capability = capability;

        // create a panel for the parameter
        String name = instance.getName();

        // do the layout
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // the border
        setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(name),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));

        // create the root element as a panel
        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));

        // make a new group for movies
        movie = new CodecButtonGroup(this, "movie", "Movie Codecs", instance.getCodecs(), capability.getCodecs());
        // A group with no codecs of its type is built but not shown, and its zero size keeps it
        // out of the default choice below.
        if (movie.size > 0) root.add(movie);

        // make a new group for videos
        video = new CodecButtonGroup(this, "video", "Video Codecs", instance.getCodecs(), capability.getCodecs());
        if (video.size > 0) root.add(video);

        // make a new group for audios
        audio = new CodecButtonGroup(this, "audio", "Audio Codecs", instance.getCodecs(), capability.getCodecs());
        if (audio.size > 0) root.add(audio);

        // show the manuals in tabs
        JTabbedPane manuals = new JTabbedPane();
        addManualTabs(manuals, "movie", capability.getCodecs());
        addManualTabs(manuals, "video", capability.getCodecs());
        addManualTabs(manuals, "audio", capability.getCodecs());
        // Tabs follow movie, video, audio order, and the tab pane is added only when at least one
        // codec has a manual.
        if (manuals.getTabCount() > 0)
        {
            root.add(Box.createVerticalStrut(5));
            root.add(manuals);
        }

        // add the root to the content pane
        add(new TScrollPane(root));

        if (movie.size > 0)
        {
            // The first group that has codecs gets its default; movie only when neither movie nor
            // video has a choice, so an existing video choice survives. Selecting fires
            // itemStateChanged, which writes the codec into the instance.
            if (movie.noneSelected() && video.noneSelected())
            {
                movie.selectDefault();
            }
        }
        else if (video.size > 0)
        {
            if (video.noneSelected())
            {
                video.selectDefault();
            }
        }
        else if (audio.size > 0)
        {
            if (audio.noneSelected())
            {
                audio.selectDefault();
            }
        }
    }

    private void addManualTabs(JTabbedPane tabs, String type, Codec[] codecs)
    {
        for (int i = 0; i < codecs.length; i++)
        {
            // Only offered codecs of the given type that have a manual get a tab, titled with the
            // codec name and holding a 400 by 200 scrolled view of it.
            if (codecs[i].isType(type))
            {
                Manual manual = codecs[i].getManual();

                if (manual != null)
                {
                    JPanel root = new JPanel();
                    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
                    root.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                    ManViewerPane pane = new ManViewerPane(manual, "");
                    JScrollPane scrollpane = new JScrollPane(pane);
                    scrollpane.setPreferredSize(new Dimension(400, 200));
                    root.add(scrollpane);
                    tabs.addTab(codecs[i].getName(), root);
                }
            }
        }
    }

    public Dimension getMaximumSize() {
        Dimension s = super.getMaximumSize();
        Dimension p = super.getPreferredSize();
        s.setSize(s.width, p.height);
        return s;
    }

    /*
     * ItemListener interface
     */
    public void itemStateChanged(ItemEvent event)
    {
        // The cast holds and button.codec is non-null because only codec buttons get this
        // listener, never a group's "none" button.
        CodecButton button = (CodecButton) event.getItem();
        int state = event.getStateChange();

        if (state == ItemEvent.SELECTED)
        {
            // Movie clears video and audio, whose deselection events remove their codecs from the
            // instance. Video clears movie and picks the audio default, and audio picks the video
            // default, so the two come as a pair; e.g. choosing a video codec with no audio set
            // selects the first audio codec, whose own nested event adds it.
            if (button.codec.isType("movie"))
            {
                video.deselect();
                audio.deselect();
                addCodec(button.codec);
            }
            if (button.codec.isType("video"))
            {
                movie.deselect();
                addCodec(button.codec);
                audio.selectDefault();
            }
            if (button.codec.isType("audio"))
            {
                movie.deselect();
                video.selectDefault();
                addCodec(button.codec);
            }
        }

        if (state == ItemEvent.DESELECTED)
        {
            // Also reached when another button of the same group takes over, so switching codecs
            // within a group drops the old one from the instance.
            removeCodec(button.codec);
        }

        // Runs for nested events too, including those fired by the deselect and default calls
        // above.
        viewer.childStructureChanged();
    }

    private void addCodec(Codec codec)
    {
        if (codec == null) return;

        // do not add an existing codec
        try
        {
            // A codec whose Uuid is already in the instance is not added again; if the Uuid cannot
            // be parsed the check is skipped and the codec is added anyway.
            Uuid uuid = new Uuid(codec.getUuid());
            Codec[] codecs = instance.getCodecs();
            for (int i = 0; i < codecs.length; i++)
            {
                if (uuid.equals(codecs[i].getUuid())) return;
            }
        }
        catch (ParseException ignore)
        {
        }

        // add new codec
        Codec c = instance.addCodec(codec);

        // remove duplicate parameters only from the newly added
        ParameterEditor.removeDuplicates(c);
        // Duplicate parameters are stripped only from the added codec and its direct child codecs,
        // leaving the instance's other codecs untouched.
        Codec[] codecs = getCodecs(c);
        for (int i = 0; i < codecs.length; i++)
        {
            ParameterEditor.removeDuplicates(codecs[i]);
        }
    }
    
    private Codec[] getCodecs(Codec codec)
    {
        Element[] children = codec.getChildElements(Codec.class);
        Codec[] rval = new Codec[children.length];
        for (int i = 0; i < children.length; i++)
        {
            rval[i] = (Codec) children[i];
        }
        return rval;
    }

    private void removeCodec(Codec codec)
    {
        if (codec == null) return;
        try
        {
            // Removes only the first instance codec with a matching Uuid; an unparsable Uuid
            // removes nothing.
            Uuid uuid = new Uuid(codec.getUuid());
            Codec[] codecs = instance.getCodecs();
            for (int i = 0; i < codecs.length; i++)
            {
                // filter on the Uuid
                if (uuid.equals(codecs[i].getUuid())) 
                {
                    instance.removeCodec(codecs[i]);
                    return;
                }
            }
        }
        catch (ParseException ignore)
        {
        }
    }

    public class CodecButton
        extends JRadioButton
    {
        public Codec codec;

        public CodecButton(Codec codec)
        {
            this.codec = codec;
            // The "none" button is made with a null codec and so gets no text.
            if (codec != null) setText(codec.toString());
        }
    }

    public class CodecButtonGroup
        extends JPanel
    {
        ButtonGroup group;
        /**
         * Starts selected so a group with no matching instance codec shows no choice; deselect
         * works by selecting it, and it never gets the listener.
         */
        CodecButton none;
        /**
         * First codec of this group's type, used as its default.
         */
        CodecButton base = null;
        public int size = 0;

        public CodecButtonGroup(
            ItemListener listener,
            String type,
            String title,
            Codec[] on,
            Codec[] codecs)
        {
            // make a panel
            setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(title),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)));
            setLayout(new GridLayout(0, 2));

            // make a button group for the codecs
            group = new ButtonGroup();

            // put in the "none" button
            none = new CodecButton(null);
            none.setSelected(true);
            group.add(none);

            // put in the codecs
            for (int i = 0; i < codecs.length; i++)
            {
                // category it
                if (codecs[i].isType(type))
                {
                    size++;
                    CodecButton button = new CodecButton(codecs[i]);
                    group.add(button);
                    if (base == null) base = button;
                    try
                    {
                        // A button is pre-selected when an instance codec of the same type shares
                        // its Uuid; the ButtonGroup keeps only the last such button selected. This
                        // runs before the listener is attached, so it edits nothing.
                        Uuid uuid = new Uuid(codecs[i].getUuid());
                        for (int j = 0; j < on.length; j++)
                        {
                            if (on[j].isType(type))
                            {
                                if (uuid.equals(on[j].getUuid()))
                                {
                                    button.setSelected(true);
                                    break;
                                }
                            }
                        }
                    }
                    catch (ParseException ignore)
                    {
                        // never (but consider more tolerence)
                    }
                    button.addItemListener(listener);
                    add(button);
                }
            }
        }
        public Dimension getMaximumSize() {
            Dimension s = super.getMaximumSize();
            Dimension p = super.getPreferredSize();
            s.setSize(s.width, p.height);
            return s;
        }

        public void deselect()
        {
            none.setSelected(true);
        }

        /**
         * Does nothing when the group already has a choice or offers no codecs.
         */
        public void selectDefault()
        {
            // a selection must exist
            if (!none.isSelected())
                return;

            // a default must exist
            if (base == null)
                return;

            // by convention the first listed is supposed to be the default
            base.setSelected(true);
        }

        public boolean noneSelected()
        {
            return none.isSelected();
        }
    }
}
