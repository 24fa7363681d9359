/*
 * Builds one job message in code, with an envelope, a letter, a parcel of two contents and a
 * status holding one action with two sessions. It is checked through serialize and parse, through
 * the indexed path map from buildMap, and through copying. newJob gives each test a fresh message,
 * so changes made by one test never reach another.
 */
package net.sylerix.mdml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The rules the job stages rest on: a message keeps its parts through XML, the path map finds
 * them, and copies of messages and parts are independent of their originals.
 */
public class MessageTest
{
	/**
	 * Only the second content gets a Store and only the first file a protocol, which the map and
	 * transport checks rely on; the second session is a quarter done.
	 */
	private static Message newJob() throws MdmlException
	{
		Message message = new Message();
		message.setUuid("{11111111-2222-3333-4444-555555555555}");
		message.setPriority(2);
		Envelope envelope = message.getEnvelope();
		// The ampersand checks that the subject survives XML escaping.
		envelope.setSubject("Spot & promo");
		envelope.setReceivedDate(new Date(1200000000123L));
		envelope.getFrom().addAccount("sender@example.com", "Sender");
		Account account = envelope.getTo().addAccount();
		account.setUserName("alice");
		account.newFactory().setName("Proxy");
		message.getLetter().setTextPlain("Line 1\nLine 2");

		Content first = message.getParcel().addContent();
		first.setType("movie");
		first.addFile("/in/clip.mov", "original").addProtocol().setType("net");
		Content second = message.getParcel().addContent();
		second.setType("audio");
		second.addFile("/in/sound.wav", "original");
		second.setStore(new Store());

		Action action = message.getStatus().addAction("localize", new Date());
		action.setDetail("Localizing media");
		action.addSession("clip.mov", new Date()).setCompleted(new Date());
		Session session = action.addSession();
		session.setUnit("time");
		// 50000000 of 200000000 gives the 25 percent checked later.
		session.setTotal(200000000L);
		session.setCurrent(50000000L);
		return message;
	}

	@Test
	public void parsedMessageKeepsItsPartsAndProgress() throws Exception
	{
		Message message = newJob();
		Message parsed = new Message(message.serialize());
		// Parsing the serialized text gives identical text again, so serialize and the String
		// constructor agree on every part.
		assertEquals(message.serialize(), parsed.serialize());

		assertEquals("Spot & promo", parsed.getEnvelope().getSubject());
		assertEquals(new Date(1200000000123L), parsed.getEnvelope().getReceivedDate());
		assertEquals("alice", parsed.getEnvelope().getTo().getFirstAccount().getUserName());
		assertEquals("Proxy", parsed.getEnvelope().getTo().getFirstAccount().getFactory().getName());
		assertEquals("sender@example.com", parsed.getEnvelope().getFrom().getFirstAccount().getAddress());
		assertEquals("Line 1\nLine 2", parsed.getLetter().getTextPlain());
		assertEquals(2, parsed.getPriority());
		// A message with no priority set reports 3.
		assertEquals(3, new Message().getPriority());

		Content[] contents = parsed.getParcel().getContents();
		assertEquals(2, contents.length);
		assertTrue(parsed.getParcel().hasType("audio"));
		File original = (File) contents[0].getOriginalInstance();
		assertEquals("/in/clip.mov", original.getPath());
		assertTrue(original.needsTransport());
		// The first file was given a net protocol and needs transport; the second has no protocol
		// and does not.
		assertFalse(((File) contents[1].getOriginalInstance()).needsTransport());
		// The message reports true here, as its first content's file does.
		assertTrue(parsed.needsTransport());
		// No resubmit source was set, so none is found.
		assertNull(contents[0].getResubmitSourceInstance());

		Status status = parsed.getStatus();
		Action action = status.getAction("localize");
		assertSame(Action.class, status.getLatestAction().getClass());
		assertEquals("Localizing media", action.getDetail());
		Session[] sessions = action.getSessions();
		assertTrue(sessions[0].isComplete());
		// 50000000 / 200000000 gives 25 percent.
		assertEquals(25, sessions[1].percentage());
		// The action is complete only once its second session is completed too; the first already
		// was.
		assertFalse(action.isComplete());
		sessions[1].setCompleted(new Date());
		assertTrue(action.isComplete());
		// Before addFailure no failure exists, so the result is null rather than an exception.
		assertNull(status.getLatestFailure());
		status.addFailure("localize", new Date()).setDetail("Failed");
		assertEquals("Failed", status.getLatestFailure().getDetail());
	}

	@Test
	public void mapFindsEveryPartByItsIndexedPath() throws Exception
	{
		Message message = newJob();
		Hashtable map = message.buildMap();
		// Keys are paths of node names with 1-based positions.
		assertSame(message, map.get("/message[1]"));

		String path = "/message[1]/parcel[1]/content";
		// A path without a final index gives all elements at that level, here both contents in
		// order.
		Element[] contents = Message.getMapArray(path, map);
		assertEquals(2, contents.length);
		assertEquals("audio", contents[1].getType());
		assertEquals("/in/sound.wav", ((File) map.get(path + "[2]/file[1]")).getPath());
		assertEquals("net", ((Protocol) map.get(path + "[1]/file[1]/protocol[1]")).getType());
		// getStoreTs builds the map key of a content's store from the content's own indexed path;
		// the audio content has a Store, while the movie content has none, so its key finds
		// nothing.
		assertTrue(map.get(((Content) contents[1]).getStoreTs(path + "[2]", map)) instanceof Store);
		assertNull(map.get(((Content) contents[0]).getStoreTs(path + "[1]", map)));

		// the keys of an instance's files lead to the same files in the map
		ContentInstance instance = ((Content) contents[0]).getContentInstances()[0];
		// Keys of getInstanceFilesMap are relative to the content, so appending one to the content
		// path gives a full map key.
		String key = (String) instance.getInstanceFilesMap(1).keySet().iterator().next();
		assertEquals("/in/clip.mov", ((File) map.get(path + "[1]/" + key)).getPath());

		Session session = (Session) map.get("/message[1]/status[1]/action[1]/session[2]");
		session.setCurrent(100000000L);
		// The map holds the message's own elements, not copies, so setting 100000000 of 200000000
		// through the map reads as 50 through the message.
		assertEquals(50, message.getStatus().getActions()[0].getSessions()[1].percentage());
	}

	@Test
	public void copiesAreIndependentOfTheirOriginals() throws Exception
	{
		Message message = newJob();

		// a replicate, then stripped, leaves the original whole; it is another message
		Message copy = message.replicate();
		// replicate gives a message that is not equal to its source.
		assertFalse(copy.equals(message));
		copy.setUuid(null);
		copy.getEnvelope().getTo().removeAll();
		copy.removeLetter();
		copy.removeParcel();
		assertEquals("{11111111-2222-3333-4444-555555555555}", message.getUuid());
		assertEquals(1, message.getEnvelope().getTo().getAccounts().length);
		assertEquals(2, message.getParcel().getContents().length);
		assertEquals("Line 1\nLine 2", message.getLetter().getTextPlain());

		// a file added to another content is a copy
		Content content = message.getParcel().getContents()[0];
		File original = content.getFiles()[0];
		Message forward = new Message();
		File added = forward.getParcel().addContent().addFile(original);
		added.setProtocol(null);
		added.setPath("/out/clip.mov");
		assertEquals("/in/clip.mov", original.getPath());
		// The copy lost its protocol and changed its path, while the original keeps both.
		assertEquals("net", original.getProtocol().getType());

		// transcoding: the input holds a copy of the original, the output files join the content
		ContentInstance input = content.newInput().setContentInstance(original);
		content.removeContentInstance(original);
		// The input holds its own copy, so it outlives the removal of the original from the
		// content.
		assertNotSame(original, input);
		assertEquals("/in/clip.mov", ((File) content.getInput().getContentInstance()).getPath());
		content.newOutput().addFile("/store/clip.mp4", "duplicate");
		content.removeInput();
		// The output files are moved into the content after the input is dropped.
		content.addFiles(content.removeOutput().getFiles());
		File[] files = content.getFiles();
		// The original was removed above, so the one remaining file is the "duplicate" output.
		assertEquals(1, files.length);
		assertTrue(files[0].isVersion("duplicate"));
		assertNull(content.getInput());

		// a new store set on a content is the content's store
		Store store = new Store();
		content.setStore(store);
		store.setName("transcode");
		// Naming the store after setStore still shows through the content.
		assertEquals("transcode", content.getStore().getName());
	}
}
