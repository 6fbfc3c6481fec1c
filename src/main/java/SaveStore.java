import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store of key/value records. open() reads the records of the store into the table
 * that getString() and getInt() read.
 */
public final class SaveStore {
	private static final Hashtable values = new Hashtable();
	private static final Hashtable recordIds = new Hashtable();

	private RecordStore store;

	/** Opens the store, made if missing, and reads its records. */
	public void open(String name) throws RecordStoreException {
		this.store = RecordStore.openRecordStore(name, true);
		values.clear();
		recordIds.clear();
		RecordEnumeration records = this.store.enumerateRecords(null, null, false);
		try {
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(id)));
				String key = dis.readUTF();
				values.put(key, dis.readUTF());
				recordIds.put(key, new Integer(id));
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		} finally {
			records.destroy();
		}
	}

	/** null when the key is missing. */
	public static String getString(String key) {
		return (String) values.get(key);
	}

	/** The default when the key is missing or not a number. */
	public static int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(getString(key));
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/** Writes the value, replacing the one stored under the key. */
	public void put(String key, String value) throws RecordStoreException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		try {
			dos.writeUTF(key);
			dos.writeUTF(value);
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
		byte[] data = bytes.toByteArray();
		Integer id = (Integer) recordIds.get(key);
		if (id != null) {
			this.store.setRecord(id.intValue(), data, 0, data.length);
		} else {
			recordIds.put(key, new Integer(this.store.addRecord(data, 0, data.length)));
		}
		values.put(key, value);
	}

	public void close() throws RecordStoreException {
		this.store.closeRecordStore();
	}
}
