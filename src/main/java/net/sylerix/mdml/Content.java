package net.sylerix.mdml;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One media item of a message, &lt;content&gt;: its instances (files and pipes), labels, tracks,
 * store and the processes copied from the factory. While it is transcoded it also holds an
 * &lt;input&gt; (a copy of the instance transcoded) and an &lt;output&gt; (the files produced).
 * Elements added from elsewhere are added as copies and the copy is returned.
 */
public class Content extends Element
{
	public Content(net.sylerix.mdml.dom.Element e)
	{
		super(e);
	}

	public Content() throws MdmlException
	{
		super("content");
	}

	/** Parses a content from its XML text. */
	public Content(String xml) throws MdmlException
	{
		super("content", xml);
	}

	public void setDuration(String duration)
	{
		setAttribute("duration", duration);
	}

	/** The file and pipe children, in document order. */
	public ContentInstance[] getContentInstances()
	{
		List<ContentInstance> found = new ArrayList<ContentInstance>();
		Element[] children = getChildElements();
		for (int i = 0; i < children.length; i++)
		{
			// This relies on file and pipe tags being wrapped as File and Pipe; other children are
			// skipped.
			if (children[i] instanceof File || children[i] instanceof Pipe)
				found.add((ContentInstance) children[i]);
		}
		return found.toArray(new ContentInstance[found.size()]);
	}

	public void removeContentInstance(ContentInstance instance)
	{
		removeChild(instance);
	}

	/**
	 * The original instance: the first pipe or the first file of version original; null when
	 * there is none.
	 */
	public ContentInstance getOriginalInstance()
	{
		ContentInstance[] instances = getContentInstances();
		for (int i = 0; i < instances.length; i++)
		{
			// Every instance here that is not a Pipe is a File, so the cast holds. A pipe ahead of
			// the first original file wins.
			if (instances[i] instanceof Pipe || ((File) instances[i]).isOriginal())
				return instances[i];
		}
		return null;
	}

	/** The first file marked as the source of a resubmit, or null. */
	public ContentInstance getResubmitSourceInstance()
	{
		File[] files = getFiles();
		for (int i = 0; i < files.length; i++)
		{
			// Only an attribute reading true marks the source; a missing one means not.
			if (files[i].getAttributeAsBoolean("resubmit-source", false))
				return files[i];
		}
		return null;
	}

	public File[] getFiles()
	{
		return (File[]) getChildElements(File.class, "file");
	}

	/** Adds a new file with the path and version. */
	public File addFile(String path, String version)
	{
		File file = (File) createChild(File.class, "file");
		file.setPath(path);
		file.setVersion(version);
		return file;
	}

	/** Adds a copy of the file and returns the copy. */
	public File addFile(File file)
	{
		return (File) Message.appendCopy(this, file);
	}

	public void addFiles(File[] files)
	{
		for (int i = 0; i < files.length; i++)
			addFile(files[i]);
	}

	/** Adds a new pipe fed from the path. */
	public Pipe addPipe(String path)
	{
		Pipe pipe = (Pipe) createChild(Pipe.class, "pipe");
		pipe.setAttribute("path", path);
		return pipe;
	}

	/** The input of the transcode under way, or null. */
	public Input getInput()
	{
		return (Input) getFirstChild(Input.class, "input");
	}

	/** Replaces the input with a new, empty one. */
	public Input newInput()
	{
		// Any earlier input is dropped, so a content never holds two.
		removeChildren("input");
		return (Input) createChild(Input.class, "input");
	}

	/** Removes the input and returns it, or null when there is none. */
	public Input removeInput()
	{
		Input input = getInput();
		if (input != null)
			removeChild(input);
		return input;
	}

	/** The output of the transcode under way, or null. */
	public Output getOutput()
	{
		return (Output) getFirstChild(Output.class, "output");
	}

	/** Replaces the output with a new, empty one. */
	public Output newOutput()
	{
		removeChildren("output");
		return (Output) createChild(Output.class, "output");
	}

	/** Removes the output and returns it with its files, or null when there is none. */
	public Output removeOutput()
	{
		Output output = getOutput();
		if (output != null)
			removeChild(output);
		return output;
	}

	public Label[] getLabels()
	{
		return (Label[]) getChildElements(Label.class, "label");
	}

	public Label addLabel()
	{
		return (Label) createChild(Label.class, "label");
	}

	/** Adds a copy of the label and returns the copy. */
	public Label addLabel(Label label)
	{
		return (Label) Message.appendCopy(this, label);
	}

	public void addLabels(Label[] labels)
	{
		for (int i = 0; i < labels.length; i++)
			addLabel(labels[i]);
	}

	public void removeLabel(Label label)
	{
		removeChild(label);
	}

	public Track[] getTracks()
	{
		return (Track[]) getChildElements(Track.class, "track");
	}

	public void addTracks(Track[] tracks)
	{
		for (int i = 0; i < tracks.length; i++)
			Message.appendCopy(this, tracks[i]);
	}

	public void removeTrack(Track track)
	{
		removeChild(track);
	}

	/** Adds copies of the processes, which the transcoder applies to this content. */
	public void addProcessors(Process[] processes)
	{
		for (int i = 0; i < processes.length; i++)
			Message.appendCopy(this, processes[i]);
	}

	/** The store of the content, or null. */
	public Store getStore()
	{
		return (Store) getFirstChild(Store.class, "store");
	}

	/**
	 * Replaces the store. A store that is not part of another element (a new Store) is taken in,
	 * and the object given then stands for the store of this content; any other store is copied.
	 */
	public void setStore(Store store)
	{
		removeChildren("store");
		// Removing first means that passing this content's own store detaches it and appends the
		// same node again. The root of another document also has no parent and is imported by
		// appendChild.
		if (store.getElement().getParentElement() == null)
			appendChild(store);
		else
			Message.appendCopy(this, store);
	}

	/**
	 * The key, in a map from Message.buildMap, of the store of the content whose key is xpath
	 * (the map holds no store there when the content has none).
	 */
	public String getStoreTs(String xpath, Hashtable map)
	{
		// The map is not consulted. For example, content[2] gives content[2]/store[1], the first
		// store of that content.
		return xpath + "/store[1]";
	}

	/**
	 * Takes in what a transcoder added to a copy of this content: each label of other replaces the
	 * label with the same uuid or is added, and each track replaces the track with the same name
	 * or is added.
	 */
	public void merge(Content other)
	{
		Label[] labels = other.getLabels();
		for (int i = 0; i < labels.length; i++)
		{
			String uuid = labels[i].getUuid();
			// Re-read for each label of other, so an earlier addition can be replaced by a later
			// label with the same uuid.
			Label[] own = getLabels();
			for (int j = 0; j < own.length; j++)
			{
				// Uuids compare case-insensitively. A label of other without a uuid never replaces
				// one and is always added.
				if (uuid != null && uuid.equalsIgnoreCase(own[j].getUuid()))
					removeChild(own[j]);
			}
			// The replacement goes to the end, so merged labels move after the others.
			addLabel(labels[i]);
		}
		Track[] tracks = other.getTracks();
		for (int i = 0; i < tracks.length; i++)
		{
			String name = tracks[i].getName();
			Track[] own = getTracks();
			for (int j = 0; j < own.length; j++)
			{
				// Track names compare exactly, case included; an unnamed track is always added.
				if (name != null && name.equals(own[j].getName()))
					removeChild(own[j]);
			}
			Message.appendCopy(this, tracks[i]);
		}
	}
}
