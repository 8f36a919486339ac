/*
 * Connects three screens: a list of active entry titles, the canvas showing one entry, and a text
 * box for editing one. commandAction dispatches by the current displayable. The edit box title
 * holds the entry title, and save or cancel find the entry again through getEntry. The store is
 * opened once, in startApp.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class MikiMIDlet extends MIDlet implements CommandListener {
	
	private MikiDB db = null;

	private List entriesList = new List("Entries", List.IMPLICIT);
	/**
	 * Holds up to 1024 characters; constraint 0 is TextField.ANY.
	 */
	private TextBox editBox = new TextBox("Edit", "", 1024, 0);
	private MikiCanvas canvas = new MikiCanvas();

	private Command goTo = new Command("Go to", Command.OK, 0);
	private Command edit = new Command("Edit", Command.SCREEN, 1);
	private Command index = new Command("Index", Command.BACK, 2);
	private Command delete = new Command("Delete", Command.ITEM, 3);
	private Command save = new Command("Save", Command.OK, 0);
	private Command cancel = new Command("Cancel", Command.CANCEL, 1);

	public MikiMIDlet() {
		entriesList.addCommand(goTo);
		entriesList.addCommand(delete);
		entriesList.setCommandListener(this);
		
		editBox.addCommand(save);
		editBox.addCommand(cancel);
		editBox.setCommandListener(this);
		
		canvas.addCommand(goTo);
		canvas.addCommand(edit);
		canvas.addCommand(index);
		canvas.addCommand(delete);
		canvas.setCommandListener(this);
	}
	
	protected void startApp() {
		// startApp also runs when resuming from pause; the null check keeps the store from being
		// reopened and the view from resetting to the list.
		if (db == null) {
			try { db = new MikiDB(); } catch (Exception ex) { ex.printStackTrace(); }
			showEntries();
		}
	}
	
	private void showEntries() {
		while (entriesList.size() > 0) entriesList.delete(entriesList.size() - 1);
		MikiDB.Entry[] entries = db.readEntries();
		for (int i = 0; entries != null && i < entries.length; i++) {
			if (entries[i].isActive()) {
				entriesList.append(entries[i].getTitle(), null);
			}
		}
		Display.getDisplay(this).setCurrent(entriesList);
	}

	// the list only shows active entries, so its index counts active entries only
	private MikiDB.Entry getActiveEntry(int listIndex) {
		MikiDB.Entry[] entries = db.readEntries();
		for (int i = 0; entries != null && i < entries.length; i++) {
			if (entries[i].isActive()) {
				if (listIndex == 0) return entries[i];
				listIndex--;
			}
		}
		return null;
	}

	private void showEntry(MikiDB.Entry entry) {
		canvas.setEntry(entry);
		Display.getDisplay(this).setCurrent(canvas);
	}

	private void editEntry(MikiDB.Entry entry) {
		editBox.setTitle(entry.getTitle());
		editBox.setString(entry.getText());
		Display.getDisplay(this).setCurrent(editBox);
	}

	protected void pauseApp() {
		
	}

	public void commandAction(Command c, Displayable d) {
		if (d == entriesList) {
			if (c == List.SELECT_COMMAND || c == goTo) {
				int i = entriesList.getSelectedIndex();
				// getSelectedIndex returns -1 for an empty list, which this check rejects.
				if (i >= 0 && i < entriesList.size()) {
					MikiDB.Entry entry = getActiveEntry(i);
					showEntry(entry);
				}
			}
			else if (c == delete) {
				int i = entriesList.getSelectedIndex();
				if (i >= 0 && i < entriesList.size()) {
					MikiDB.Entry entry = getActiveEntry(i);
					if (entry != null) db.delete(entry);
					showEntries();
				}
			}
		}
		else if (d == canvas) {
			if (c == goTo || c == MikiCanvas.LINK_SELECTED) {
				String entryTitle = canvas.getSelected();
				// getEntry creates missing titles, so following a link to a new title opens an
				// empty page.
				if (entryTitle != null) showEntry(db.getEntry(entryTitle));
			}
			else if (c == edit) {
				editEntry(canvas.getEntry());
			}
			else if (c == index) {
				showEntries();
			}
			else if (c == delete) {
				MikiDB.Entry entry = canvas.getEntry();
				db.delete(entry);
				showEntries();
			}
		}
		else if (d == editBox) {
			// Cancel also returns to the entry view; getEntry creates the entry if the title no
			// longer exists.
			String title = editBox.getTitle();
			MikiDB.Entry entry = db.getEntry(title);
			if (c == save) {
				entry.setText(this.editBox.getString());
			}
			showEntry(entry);
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (db != null) {
			try { db.close(); } catch (Exception ex) { ex.printStackTrace(); }
			// Cleared so a later startApp would open the store again.
			db = null;
		}
	}

}
