/*
 * Exercises four utilities with small in-memory inputs and one temporary EDL file: pattern-keyed
 * look-ups in WildcardDictionary, priority order in Queue, event reading in EdlParser, and the
 * two-way uniqueness of OneToOneMap.
 */
package net.sylerix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import net.sylerix.mdml.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The registry look-ups of the console and HTTP server, the job queues of the stages, the EDL
 * reading of the Pipeline EDL monitor and the two-way code map of FlipScan.
 */
public class UtilTest
{
	/**
	 * Creates a fresh folder for each test and deletes it afterwards; it holds the EDL written
	 * below.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void wildcardDictionaryMatchesKeysAsPatterns()
	{
		WildcardDictionary registry = new WildcardDictionary();
		registry.put("trans*", "transcode");
		registry.put("stor?ge", "storage");
		// As the asserts show, | separates alternatives, and one marked ~ matches in any case
		// while unmarked ones match only exactly: wmv finds media, MP4 does not.
		registry.put("mp4|~WMV", "media");
		assertEquals("transcode", registry.get("transcode"));
		// a star at the end also stands for no characters
		assertEquals("transcode", registry.get("trans"));
		assertEquals("storage", registry.get("storage"));
		// The pattern has no star, so a longer key does not match.
		assertNull(registry.get("storages"));
		assertEquals("media", registry.get("mp4"));
		assertEquals("media", registry.get("wmv"));
		assertNull(registry.get("MP4"));
		assertArrayEquals(new Object[] { "transcode", "storage" }, registry.getAll("*s*"));
	}

	@Test
	public void queueHandsOutLowestPriorityNumberFirst() throws Exception
	{
		Queue queue = new Queue(5);
		Message low = message(3), urgent = message(1), normal = message(2), normalLater = message(2);
		queue.put(low);
		queue.put(normal);
		queue.put(urgent);
		queue.put(normalLater);
		// Priority 1 comes out first; normal and normalLater share priority 2 and leave in the
		// order they were put.
		assertSame(urgent, queue.get());
		assertSame(normal, queue.get());
		assertSame(normalLater, queue.get());
		assertSame(low, queue.get());
		// On an empty queue, the timed get gives up and returns null.
		assertNull(queue.get(10));
	}

	private static Message message(int priority) throws Exception
	{
		Message message = new Message();
		message.setPriority(priority);
		return message;
	}

	@Test
	public void edlParserReadsEventsClipNotesAndMetadata() throws Exception
	{
		File edl = folder.newFile("capture.edl");
		FileWriter writer = new FileWriter(edl);
		writer.write("TITLE: CAPTURE\n"
				+ "DROP FRAME CODE\n"
				+ "0001  TAPE01 V     C        01:00:00:00 01:00:10:00 00:00:00:00 00:00:10:00\n"
				+ "*CLIP: Spot_1 = first spot\n"
				+ "*SYLERIX_METADATA: PREROLL 5\n");
		writer.close();

		EdlParser parser = new EdlParser(edl.getPath());
		EdlEvent event = parser.getEvent();
		assertTrue(event.validEvent);
		assertEquals(1, event.eventNum);
		assertEquals(3, event.lineNum);
		assertEquals("TAPE01", event.reelId);
		assertTrue(event.isCut());
		// Under DROP FRAME CODE the times come back with a semicolon before the frames.
		assertEquals("01:00:00;00", event.sourceIn);
		assertEquals("00:00:10;00", event.recordOut);

		EdlEvent clip = parser.getEvent();
		assertTrue(clip.isClipNote);
		// A *CLIP comment becomes its own event, flagged as a clip note and not as a valid edit.
		assertFalse(clip.validEvent);
		assertEquals("Spot_1", clip.clipName);

		EdlEvent metadata = parser.getEvent();
		assertTrue(metadata.isMetadata);
		assertEquals(EdlParser.MetadataLabels.PREROLL, metadata.metaLabel);
		assertEquals("5", metadata.metaValue);
		// After the last line, getEvent returns null.
		assertNull(parser.getEvent());
		parser.closeEdlFile();
	}

	@Test
	public void oneToOneMapStaysOneToOne()
	{
		OneToOneMap<String, String> names = new OneToOneMap<String, String>();
		names.put("MOV", "Quicktime Movie");
		names.put("AVI", "AVI");
		assertEquals("Quicktime Movie", names.valueForKey("MOV"));
		assertEquals("MOV", names.keyForValue("Quicktime Movie"));

		// A pair that reuses a key or a value replaces the pair it clashes with.
		names.put("MOV", "QuickTime");
		// Mapping MOV again drops its old value, so nothing maps to Quicktime Movie any more.
		assertFalse(names.containsValue("Quicktime Movie"));
		names.put("QT", "QuickTime");
		// Claiming QuickTime for QT removes MOV, which held it.
		assertFalse(names.containsKey("MOV"));
		assertEquals("QT", names.keyForValue("QuickTime"));
		assertTrue(names.containsKey("AVI"));
	}
}
