/*
 * Tests for a wiki MIDlet run under a windowless MicroEmulator. Setup starts the emulator, waits
 * for the first list and reads the private canvas, store and fonts by reflection. Each test then
 * edits entries straight through the store, opens them through the Entries list with the open
 * helpers, and drives the screens with commandAction and the canvas's key and pointer handlers.
 * Because screen changes land late, await polls after every switch. Pixel checks draw the canvas
 * into an off-screen image and look for non-white pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MikiMIDlet in MicroEmulator without a window, each test on a new, empty memory store,
 * and drives it through its own commands and the canvas's key and pointer handlers.
 */
public class MikiMIDletTest {

	/**
	 * Holds two links, the second in lower case, so tests can check that a selection keeps the
	 * link's own spelling.
	 */
	private static final String LINKS = "[Alpha] and [beta]";

	private MikiMIDlet midlet;
	private MikiCanvas canvas;
	private MikiDB db;
	private Font titleFont, textFont;
	/** Screen y of the first text line's middle, before scrolling. */
	private int line0;

	@Before
	public void start() throws Exception {
		// The memory store starts empty on each start, and loading the MIDlet with the system
		// class loader lets the casts to MikiMIDlet, MikiCanvas and MikiDB below succeed.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MikiMIDlet"});
		midlet = (MikiMIDlet) MIDletBridge.getCurrentMIDlet();
		// The first List shows that startApp has finished.
		await(List.class);
		canvas = (MikiCanvas) field(midlet, "canvas");
		db = (MikiDB) field(midlet, "db");
		titleFont = (Font) field(canvas, "titleFont");
		textFont = (Font) field(canvas, "textFont");
		// This is the title height plus the 5-pixel gap plus half a text line; a 16-pixel title
		// and 12-pixel text give 16 + 5 + 6 = 27.
		line0 = titleFont.getHeight() + 5 + textFont.getHeight() / 2;
	}

	// Jobs, in the order of JOBS.md

	@Test
	public void startWritesIndexAndHomeThenListsTitles() throws Exception {
		// Record 1 holds the index, so Home is the first entry and sits in record 2.
		assertTitles(new String[] {"Home"}, (List) await(List.class));
		MikiDB.Entry[] entries = db.readEntries();
		assertEquals(1, entries.length);
		assertEquals(2, entries[0].getID());
		assertEquals("Welcome to Miki", entries[0].getText());
	}

	@Test
	public void openFromListShowsCentredTitleAndWrappedText() throws Exception {
		// "x" would fit within the full screen width, but not within it less the side padding.
		int w = canvas.getWidth();
		String word = "";
		while (textFont.stringWidth(word) + textFont.stringWidth(" x") <= w - 6) word += "i";
		// Creating Alpha and then Beta fixes the list order as Home, Alpha, Beta, so row 2 opens
		// Beta and row 1 opens Alpha.
		db.getEntry("Alpha").setText(word + " x");
		db.getEntry("Beta").setText("b");
		open(2, List.SELECT_COMMAND);
		assertEquals("Beta", canvas.getEntry().getTitle());
		open(1, command("goTo"));
		assertEquals("Alpha", canvas.getEntry().getTitle());

		// The leftmost and rightmost inked columns in the title band must leave margins within 3
		// pixels of each other.
		int[] px = paint();
		int left = w, right = 0;
		for (int x = 0; x < w; x++) {
			if (ink(px, x, 0, x + 1, titleFont.getHeight())) {
				left = Math.min(left, x);
				right = Math.max(right, x);
			}
		}
		assertTrue(Math.abs(left - (w - 1 - right)) <= 3);
		int top = titleFont.getHeight() + 5, h = textFont.getHeight();
		// Ink on the second text line shows that " x" wrapped.
		assertTrue(ink(px, 0, top + h, w, top + 2 * h));
	}

	@Test
	public void readDrawsLinksUnderlinedAndScrollsByPageWithArrows() throws Exception {
		String text = "[Alpha] x";
		// Each "\n" and each "line" takes its own line, giving 1 + 20 + 20 = 41 lines.
		for (int i = 0; i < 20; i++) text += "\nline";
		open(0, text);
		int[] px = paint();
		int width = textFont.stringWidth("Alpha"), underlined = 0;
		// Rows run from the top of the first line to half a line below it, and a row counts only
		// when every column under "Alpha" is inked. Glyph rows have gaps, so just the underline
		// passes.
		for (int y = line0 - textFont.getHeight() / 2; y < line0 + textFont.getHeight(); y++) {
			int x = 3;
			while (x < 3 + width && ink(px, x, y, x + 1, y + 1)) x++;
			if (x == 3 + width) underlined++;
		}
		assertEquals(1, underlined);

		// A page step is the canvas height less one text line.
		int page = canvas.getHeight() - textFont.getHeight();
		// This is the full content height less one page, the last scroll position expected.
		int end = titleFont.getHeight() + 5 + 41 * textFont.getHeight() - page;
		assertArrows(false, true);
		key(Canvas.DOWN);
		assertEquals(page, field(canvas, "scrollY"));
		assertArrows(true, true);
		// The extra presses must stop at end rather than scroll past it.
		for (int i = 0; i < 5; i++) key(Canvas.DOWN);
		assertEquals(end, field(canvas, "scrollY"));
		assertArrows(true, false);
		key(Canvas.UP);
		assertEquals(end - page, field(canvas, "scrollY"));
		for (int i = 0; i < 5; i++) key(Canvas.UP);
		assertEquals(0, field(canvas, "scrollY"));
	}

	@Test
	public void keysMoveHighlightAndFollowLinksCreatingMissingTitles() throws Exception {
		db.getEntry("Beta").setText("B text");
		String text = LINKS;
		// The blank lines push [Far] below the first screen.
		for (int i = 0; i < 20; i++) text += "\n";
		open(0, text + "[Far]");
		// FIRE with no link selected stays on the same entry.
		key(Canvas.FIRE);
		assertEquals("Home", canvas.getEntry().getTitle());
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		assertEquals("beta", canvas.getSelected());
		key(Canvas.RIGHT);
		assertEquals("Far", canvas.getSelected());
		// Selecting a link off screen scrolls to it.
		assertTrue(((Integer) field(canvas, "scrollY")).intValue() > 0);
		key(Canvas.RIGHT);
		key(Canvas.LEFT);
		// Ending on beta after RIGHT past the last link and one LEFT, then reaching "B text",
		// shows the lower-case link finds the existing Beta entry.
		key(Canvas.FIRE);
		assertEquals("B text", canvas.getEntry().getText());

		open(0, command("goTo"));
		key(Canvas.LEFT);
		key(Canvas.RIGHT);
		// goTo follows the selected link; Alpha is missing, so it is created empty and listed
		// last.
		midlet.commandAction(command("goTo"), canvas);
		assertEquals("Alpha", canvas.getEntry().getTitle());
		assertEquals("", canvas.getEntry().getText());
		assertTitles(new String[] {"Home", "Beta", "Alpha"}, showList());
	}

	@Test
	public void tapHighlightsThenFollowsLinkAndElsewhereClears() throws Exception {
		open(0, LINKS);
		// Text starts at x = 3, and beta begins after "Alpha and" and the spaces that follow it.
		int beta = 3 + textFont.stringWidth("Alpha and  ");
		canvas.pointerPressed(5, line0);
		assertEquals("Alpha", canvas.getSelected());
		canvas.pointerPressed(beta + 2, line0);
		assertEquals("beta", canvas.getSelected());
		// A tap on no link clears the selection.
		canvas.pointerPressed(beta - 5, line0);
		assertNull(canvas.getSelected());
		canvas.pointerPressed(beta + 2, line0);
		// A second tap on the selected link follows it, creating "beta" with the spelling from the
		// link.
		canvas.pointerPressed(beta + 4, line0);
		assertEquals("beta", canvas.getEntry().getTitle());
	}

	@Test
	public void editSavesOrCancelsAndShowsEntryAgain() throws Exception {
		open(0, "old");
		midlet.commandAction(command("edit"), canvas);
		TextBox box = (TextBox) await(TextBox.class);
		assertEquals("Home", box.getTitle());
		assertEquals("old", box.getString());
		// The edit box allows at most 1024 characters.
		assertEquals(1024, box.getMaxSize());
		box.setString("new [Alpha]");
		midlet.commandAction(command("save"), box);
		await(MikiCanvas.class);
		assertEquals("new [Alpha]", db.getEntry("Home").getText());
		// After saving, the links are parsed again from the new text.
		key(Canvas.RIGHT);
		assertEquals("Alpha", canvas.getSelected());

		midlet.commandAction(command("edit"), canvas);
		((TextBox) await(TextBox.class)).setString("junk");
		midlet.commandAction(command("cancel"), box);
		await(MikiCanvas.class);
		assertEquals("new [Alpha]", canvas.getEntry().getText());
	}

	@Test
	public void indexShowsListAgain() throws Exception {
		db.getEntry("Alpha");
		open(0, "x");
		db.getEntry("Beta");
		// The list follows index order rather than alphabetical order.
		assertTitles(new String[] {"Home", "Alpha", "Beta"}, showList());
	}

	@Test
	public void deleteFromListOrEntryClearsAndUnlists() throws Exception {
		MikiDB.Entry alpha = db.getEntry("Alpha");
		alpha.setText("a");
		db.getEntry("Beta").setText("b");
		List list = showList();
		list.setSelectedIndex(1, true);
		midlet.commandAction(command("delete"), list);
		assertTitles(new String[] {"Home", "Beta"}, list);
		assertEquals("", alpha.getText());
		// readEntries still returns the deleted slot, marked inactive, while the list leaves it
		// out.
		assertFalse(db.readEntries()[1].isActive());

		open(1, List.SELECT_COMMAND);
		midlet.commandAction(command("delete"), canvas);
		assertTitles(new String[] {"Home"}, (List) await(List.class));
		// Deleting Home keeps it listed and only empties its text.
		midlet.commandAction(command("delete"), list);
		assertTitles(new String[] {"Home"}, list);
		assertEquals("", db.getEntry("Home").getText());

		list.deleteAll();
		midlet.commandAction(command("delete"), list);
		// With the list empty, delete and goTo do nothing, and the canvas keeps the last entry it
		// opened.
		midlet.commandAction(command("goTo"), list);
		assertEquals(0, list.size());
		assertEquals("Beta", canvas.getEntry().getTitle());
	}

	@Test
	public void destroyClosesStoreAndNextStartShowsSameWiki() throws Exception {
		db.getEntry("Alpha").setText("kept");
		midlet.destroyApp(true);
		// readEntries returns null once the store is closed.
		assertNull(db.readEntries());
		// The memory store outlives destroyApp within one emulator run, so the new start finds
		// Alpha.
		midlet.startApp();
		assertTitles(new String[] {"Home", "Alpha"}, (List) await(List.class));
		open(1, List.SELECT_COMMAND);
		assertEquals("kept", canvas.getEntry().getText());
	}

	// Rules the jobs rest on

	@Test
	public void textSplitsIntoWordsAndLinks() throws Exception {
		// A bracketed title may contain spaces, and an unclosed "[Open" is still a link.
		open(0, "[New Page] x [Open");
		key(Canvas.RIGHT);
		assertEquals("New Page", canvas.getSelected());
		key(Canvas.RIGHT);
		assertEquals("Open", canvas.getSelected());

		// "\n" sits on a line of its own, so [b] is on the third line.
		open(0, "[a]\n[b]");
		int h = textFont.getHeight();
		canvas.pointerPressed(4, line0 + h);
		assertNull(canvas.getSelected());
		canvas.pointerPressed(4, line0 + 2 * h);
		assertEquals("b", canvas.getSelected());
	}

	@Test
	public void deleteKeepsSlotForNextTitleAndOnlyClearsHome() throws Exception {
		db.getEntry("Alpha");
		int beta = db.getEntry("Beta").getID();
		// Lookups ignore case.
		db.delete(db.getEntry("alpha"));
		db.delete(db.getEntry("HOME"));
		MikiDB.Entry[] entries = db.readEntries();
		assertTrue(entries[0].isActive());
		assertEquals("", entries[0].getText());

		MikiDB.Entry gamma = db.getEntry("Gamma");
		// Gamma takes the slot Alpha freed, so the index stays at three entries and Beta keeps its
		// ID.
		assertEquals(entries[1].getID(), gamma.getID());
		entries = db.readEntries();
		assertEquals(3, entries.length);
		assertEquals("Gamma", entries[1].getTitle());
		assertTrue(entries[1].isActive());
		assertEquals(beta, entries[2].getID());
	}

	@Test
	public void newTitleIsNotSavedWhenTheIndexFails() throws Exception {
		// writeUTF takes at most 65535 bytes, so this title's index entry cannot be written.
		String title = new String(new char[65536]).replace('\0', 'a');
		RecordStore store = (RecordStore) field(db, "store");
		assertNull(db.getEntry(title));
		// Only the index and Home exist, so the failed title left no record behind.
		assertEquals(2, store.getNumRecords());
		MikiDB.Entry alpha = db.getEntry("Alpha");
		db.delete(alpha);
		// Even with a free slot to reuse, the title is still refused.
		assertNull(db.getEntry(title));

		// An index that reads short is not written over.
		byte[] index = store.getRecord(1);
		index[1]++;
		store.setRecord(1, index, 0, index.length);
		// Once the altered index reads short, lookups fail, and a later delete must leave the
		// record byte for byte.
		assertNull(db.getEntry("Beta"));
		db.delete(alpha);
		assertArrayEquals(index, store.getRecord(1));
	}

	@Test
	public void scrollingStaysAtTopWhenTextFits() throws Exception {
		open(0, "short");
		key(Canvas.DOWN);
		// The scroll limit is never below zero.
		assertEquals(0, field(canvas, "scrollY"));
	}

	// Helpers

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private Command command(String name) throws Exception {
		// The MIDlet keeps its commands in private fields, so tests fetch them by field name.
		return (Command) field(midlet, name);
	}

	/** setCurrent lands a moment later: waits for a screen of that kind. */
	private Displayable await(Class kind) throws Exception {
		// The wait gives up after 250 polls of 20 ms, about 5 seconds.
		for (int i = 0; i < 250; i++) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (kind.isInstance(d)) return d;
			Thread.sleep(20);
		}
		throw new AssertionError("no " + kind.getName() + " shown");
	}

	private List showList() throws Exception {
		midlet.commandAction(command("index"), canvas);
		return (List) await(List.class);
	}

	/** Shows the Entries list again and opens the entry at index i with command c. */
	private void open(int i, Command c) throws Exception {
		List list = showList();
		list.setSelectedIndex(i, true);
		midlet.commandAction(c, list);
		await(MikiCanvas.class);
	}

	private void open(int i, String text) throws Exception {
		// readEntries includes inactive slots, so entry i matches list row i only while no slot is
		// inactive.
		db.readEntries()[i].setText(text);
		open(i, List.SELECT_COMMAND);
	}

	private void key(int gameAction) {
		// keyPressed takes device key codes, so the game action is mapped to the canvas's code
		// first.
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	private static void assertTitles(String[] titles, List list) {
		assertEquals(titles.length, list.size());
		for (int i = 0; i < titles.length; i++) assertEquals(titles[i], list.getString(i));
	}

	private int[] paint() {
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image image = Image.createImage(w, h);
		canvas.paint(image.getGraphics());
		int[] px = new int[w * h];
		// Pixels are read row-major, w per row, matching the indexing in ink.
		image.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	/** Whether any pixel in [x0, x1) x [y0, y1) is not white. */
	private boolean ink(int[] px, int x0, int y0, int x1, int y1) {
		int w = canvas.getWidth();
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// The mask drops the alpha byte so only the colour is compared to white.
				if ((px[y * w + x] & 0xFFFFFF) != 0xFFFFFF) return true;
			}
		}
		return false;
	}

	private void assertArrows(boolean up, boolean down) {
		int[] px = paint();
		// The arrows are probed in one column 3 pixels in from the right edge: rows 2 to 7 for up,
		// and h − 7 to h − 2 for down.
		int x = canvas.getWidth() - 3, h = canvas.getHeight();
		assertEquals(up, ink(px, x, 2, x + 1, 8));
		assertEquals(down, ink(px, x, h - 7, x + 1, h - 1));
	}
}
