/*
 * Stores wiki entries in the RMS record store "mikidb". Record 1 is an index: an unsigned short
 * count, then for each entry a UTF title, a short record id and an active flag. Each entry's text
 * is a UTF string in its own record. Deleting only marks a slot inactive, and getEntry reuses such
 * slots for new titles. The index is created on the first read, together with a "Home" entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MikiDB {

	private RecordStore store = null;

	public MikiDB() throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		store = RecordStore.openRecordStore("mikidb", true);
	}
	
	public void close() throws RecordStoreNotOpenException, RecordStoreException {
		store.closeRecordStore();
	}

	/**
	 * The empty index is the store's first record, so it gets record id 1, which readEntries and
	 * writeIndex address directly.
	 */
	private void initIndex() throws RecordStoreException, RecordStoreFullException, RecordStoreNotOpenException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream outS = new DataOutputStream(out);

		outS.writeShort(0);
		outS.flush();
		out.flush();
		out.close();

		byte[] index = out.toByteArray();
		store.addRecord(index, 0, index.length);
		// This re-enters readEntries, which now finds a record and does not call initIndex again.
		getEntry("Home").setText("Welcome to Miki");
	}

	/**
	 * Each call decodes the index again into new Entry objects. Changes to them need writeIndex.
	 * Any failure yields null.
	 */
	public Entry[] readEntries() {
		try {
			if (store.getNumRecords() == 0) initIndex();

			byte[] b = store.getRecord(1);

			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			// The count is read unsigned, matching the short written by writeIndex.
			Entry[] entries = new Entry[in.readUnsignedShort()];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new Entry(in);
			}
			return entries;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Titles match without regard to case. A missing title takes over the last inactive slot,
	 * keeping that slot's record id. Otherwise a new record is added. Returns null if that, or
	 * reading or writing the index, fails; a record added for it is then deleted again.
	 */
	public Entry getEntry(String title) {

		Entry emptySpot = null;
		
		// check for existing entry
		Entry[] entries = readEntries();
		if (entries == null) return null;
		for (int i = 0; i < entries.length; i++) {
			Entry entry = entries[i];
			if (entry.isActive() && entry.getTitle().toLowerCase().equals(title.toLowerCase())) {
				return entry;
			}
			if (!entry.isActive()) emptySpot = entry;
		}
		
		if (emptySpot != null) {
			emptySpot.setTitle(title);
			emptySpot.setActive(true);
			// Clearing the text overwrites whatever the reused record still held.
			emptySpot.setText("");
			if (!writeIndex(entries)) return null;
			return emptySpot;
		}
		else {
			try {
				// create new entry
				int id = store.addRecord(new byte[0], 0, 0);
				Entry entry = new Entry(title, id, true);
				entry.setText("");
				
				// write new index
				Entry[] entryArray = new Entry[entries.length + 1];
				System.arraycopy(entries, 0, entryArray, 0, entries.length);
				entryArray[entryArray.length - 1] = entry;
				if (!writeIndex(entryArray)) {
					store.deleteRecord(id);
					return null;
				}
				
				return entry;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Replaces record 1 with the whole index; any failure returns false.
	 */
	private boolean writeIndex(Entry[] entries) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream outS = new DataOutputStream(out);

			outS.writeShort(entries.length);
			for (int i = 0; i < entries.length; i++) {
				entries[i].write(outS);
			}
			outS.flush();
			out.flush();

			byte[] index = out.toByteArray();
			store.setRecord(1, index, 0, index.length);
			return true;
		}
		catch (Exception ex) { ex.printStackTrace(); return false; }
	}

	/**
	 * The text is cleared for every entry, but an entry titled "home" in any case stays active.
	 * Matching is by record id, so a copy from an earlier readEntries works.
	 */
	public void delete(Entry entry) {
		entry.setText("");

		if (entry.getTitle().toLowerCase().equals("home")) return;

		Entry[] entries = readEntries();
		if (entries == null) return;
		for (int i = 0; i < entries.length; i++) {
			if (entry.getID() == entries[i].getID()) {
				entries[i].setActive(false);
				break;
			}
		}
		writeIndex(entries);
	}
	
	public class Entry {
		private String title = null;
		private int id = -1; // ID of associated record
		private boolean active = false;

		protected Entry(String title, int id, boolean active) {
			this.title = title;
			this.id = id;
			this.active = active;
		}
		
		/**
		 * Field order must match write.
		 */
		protected Entry(DataInputStream inS) throws IOException {
			title = inS.readUTF();
			id = inS.readUnsignedShort();
			active = inS.readBoolean();
		}

		protected void write(DataOutputStream outS) throws IOException {
			outS.writeUTF(title);
			outS.writeShort(id);
			outS.writeBoolean(active);
		}

		public int getID() { return id; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }

		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }

		/**
		 * Any failure returns "" instead of throwing.
		 */
		public String getText() {
			try {
				byte[] b = store.getRecord(id);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
				String text = in.readUTF();
				in.close();
				return text;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return "";
			}
		}

		public void setText(String text) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream outS = new DataOutputStream(out);
				outS.writeUTF(text);
				outS.flush();
				out.flush();
				byte[] b = out.toByteArray();
				store.setRecord(id, b, 0, b.length);
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}
	}
}
