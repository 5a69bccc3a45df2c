/*
 * Keeps a history of words and their explanations in two record stores, "userdict" for word text
 * and "explaindict" for explanation text, which saveEntry fills in step so one record id names
 * both halves of an entry. A third store, "phonedict", holds one name/data pair as records 1 and
 * 2. Text is stored as two little-endian bytes per char, built and decoded in one shared growable
 * buffer. The three stores share a byte budget: freeSpace measures it and publishes it to
 * StorageQuota, and trimOldest deletes entries from a moving cursor when a save would not fit.
 * ensureOpen must run before word-store access, and closeStores discards both enumerations.
 */
package fenlerix;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DictStore
        implements RecordFilter, RecordComparator {

    /**
     * Byte budget across all three stores, 100*1024 = 102400; freeSpace also caps it by what the
     * explanation store reports available.
     */
    public static int maxStorage = 100*1024;

    /**
     * Set by the constructor, so it refers to the most recently built instance.
     */
    public static DictStore instance = null;

    /**
     * matchEnum uses this object as filter, so it yields only records equal to query; keyEnum has
     * no filter. Neither has a comparator, so their order is unspecified.
     */
    public RecordEnumeration matchEnum;
    public RecordEnumeration keyEnum;
    public RecordStore userStore;
    public RecordStore explainStore;
    public RecordStore phoneStore;

    /**
     * Word that matches() tests records against; null makes every record fail the filter.
     */
    public String query;

    /**
     * Id from which trimOldest resumes deleting; -1 means start at id 1.
     */
    private int deleteCursor;

    /**
     * Scratch space for encoding and decoding, 1000 bytes at first and doubled on demand; its
     * contents are valid only during one call.
     */
    private byte[] buffer;

    public DictStore() {
        instance = this;

        matchEnum = null;
        keyEnum = null;
        userStore = null;
        explainStore = null;
        deleteCursor = -1;
        buffer = new byte[1000];

        query = null;
    }

    /**
     * Encodes the word into buffer[0, len*2) and the explanation right after it; for example a
     * 2-char word with 3 explanation chars needs 4 + 6 = 10 bytes. When space is short, old
     * entries are trimmed, and if it is still short the entry is dropped without any signal.
     */
    public void saveEntry(String word, char explain[], int explain_len) {
        ensureOpen();
        short len = (short) word.length();
        int need = len * 2 + explain_len * 2;
        while (buffer.length < need) {
            growBuffer();
        }
        // characters are stored as little-endian 16-bit values
        int offset = 0;
        for (int i = 0; i < len; ++i) {
            char c = word.charAt(i);
            buffer[offset] = (byte) (c & 0xff);
            buffer[offset + 1] = (byte) ((c >> 8) & 0xff);
            offset += 2;
        }
        for (int i = 0; i < explain_len; ++i) {
            buffer[offset] = (byte) (explain[i] & 0xff);
            buffer[offset + 1] = (byte) ((explain[i] >> 8) & 0xff);
            offset += 2;
        }
        int freeSpace;
        // freeSpace returns -1 on a store error, which is below any positive need and so also
        // leads to trimming.
        if ((freeSpace = freeSpace()) < need) {
            trimOldest(need - freeSpace);
            if (freeSpace() < need) {
                return;
            }
        }
        try {
            // The word record is added first and its id returned; the explanation added next takes
            // the matching id in the second store.
            int id = userStore.addRecord(buffer, 0, len * 2);
            try {
                explainStore.addRecord(buffer, len * 2, explain_len * 2);
            } catch (RecordStoreException e) {
                // An empty explanation takes the id, so the stores stay paired, and the word goes.
                explainStore.addRecord(null, 0, 0);
                deleteWord(id);
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Only the word is encoded into the buffer; the data bytes are written straight from the
     * caller's array. The phone store ends up with exactly two records, or is left unchanged if it
     * held any count other than 0 or 2.
     */
    public void savePhone(String word, byte[] data, int data_len) {
        ensureOpen();
        openPhoneStore();
        short len = (short) word.length();
        int need = len * 2;
        while (buffer.length < need) {
            growBuffer();
        }
        int offset = 0;
        for (int i = 0; i < len; ++i) {
            char c = word.charAt(i);
            buffer[offset] = (byte) (c & 0xff);
            buffer[offset + 1] = (byte) ((c >> 8) & 0xff);
            offset += 2;
        }
        // Deleting and recreating the phone store frees the bytes of the previous pair before any
        // history is trimmed, and restarts its record ids at 1.
        if (freeSpace() < need + data_len) {
            deletePhoneStore();
            openPhoneStore();
        }
        int freeSpace;
        if ((freeSpace = freeSpace()) < need + data_len) {
            trimOldest(need + data_len - freeSpace);
        }
        if (freeSpace() < need + data_len) {
            return;
        }
        try {
            int num_records = phoneStore.getNumRecords();
            // A fresh store assigns ids 1 and 2 to these two adds, which is what the readers and
            // the overwrite branch below rely on.
            if (num_records == 0) {
                phoneStore.addRecord(buffer, 0, len * 2);
                phoneStore.addRecord(data, 0, data_len);
            } else if (num_records == 2) {
                phoneStore.setRecord(1, buffer, 0, len * 2);
                phoneStore.setRecord(2, data, 0, data_len);
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Decodes size/2 chars, so an odd trailing byte is ignored; any store error, including an
     * unknown id, yields null.
     */
    public String readWord(int id) {
        StringBuffer sb = new StringBuffer();
        ensureOpen();
        try {
            int size = userStore.getRecordSize(id);
            while (buffer.length < size) {
                growBuffer();
            }
            short len = (short) (size / 2);
            userStore.getRecord(id, buffer, 0);
            for (int i = 0; i < len; ++i) {
                int c = buffer[i * 2] & 0xff;
                c += (buffer[i * 2 + 1] & 0xff) << 8;
                sb.append((char) c);
            }
            return sb.toString();
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Decodes record 1 of the phone store the same way readWord does; null when the pair is not
     * present.
     */
    public String readPhoneName() {
        StringBuffer sb = new StringBuffer();
        openPhoneStore();
        try {
            if (phoneStore.getNumRecords() < 2) {
                return null;
            }
            int size = phoneStore.getRecordSize(1);
            while (buffer.length < size) {
                growBuffer();
            }
            short len = (short) (size / 2);
            phoneStore.getRecord(1, buffer, 0);
            for (int i = 0; i < len; ++i) {
                int c = buffer[i * 2] & 0xff;
                c += (buffer[i * 2 + 1] & 0xff) << 8;
                sb.append((char) c);
            }
            return sb.toString();
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Byte length of record 2, for sizing the array passed to readPhoneData; -1 when the pair is
     * absent or on error.
     */
    public int getPhoneDataSize() {
        openPhoneStore();
        try {
            if (phoneStore.getNumRecords() < 2) {
                return -1;
            }
            return phoneStore.getRecordSize(2);
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Copies record 2 into b and returns its byte count, or -1 when the pair is absent, b is
     * smaller than the record, or the store fails.
     */
    public int readPhoneData(byte b[]) {
        StringBuffer sb = new StringBuffer();
        openPhoneStore();
        try {
            if (phoneStore.getNumRecords() < 2) {
                return -1;
            }
            int size = phoneStore.getRecordSize(2);
            if (b.length < size) {
                return -1;
            }
            phoneStore.getRecord(2, b, 0);
            return size;
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Returns bytes, not chars: readExplain needs an array of at least half this size.
     */
    public int getExplainSize(int id) {
        ensureOpen();
        try {
            return explainStore.getRecordSize(id);
        } catch (RecordStoreException e) {
            return -1;
        }
    }
    /**
     * Decodes the whole explanation record into explain and returns its char count, or -1 on error
     * or when explain is too short.
     */
    public int readExplain(int id, char explain[]) {
        int len;
        short index_len;
        int offset;
        ensureOpen();
        try {
            int size = explainStore.getRecordSize(id);
            while (buffer.length < size) {
                growBuffer();
            }
            explainStore.getRecord(id, buffer, 0);
            index_len = (short)((buffer[0]&0xff)+((buffer[1]&0xff)<<8));
            len = size / 2;
            // The length check comes before decoding, so explain is left untouched whenever -1 is
            // returned.
            if (explain.length < len) {
                return -1;
            }
            offset = 0;
            for (int i = 0; i < len; ++i) {
                int c = buffer[offset] & 0xff;
                c += (buffer[offset + 1] & 0xff) << 8;
                explain[i] = (char) c;
                offset += 2;
            }
            return len;
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    // deletes entries starting from the cursor until more than "need" bytes are freed
    private void trimOldest(int need) {
        // Ids with no word record are skipped; each entry's size is its word record plus any
        // explanation record. Example: need 50, cursor -1, ids 1 and 2 absent, entries of 40 bytes
        // at ids 3 and 4: ids 1 and 2 are skipped, id 3 brings the total to 40, id 4 brings it to
        // 80 > 50, and the cursor is left at 5. Reaching the next id ends the loop, however little
        // was freed.
        int freed_space = 0;
        ensureOpen();
        try {
            int next_id = userStore.getNextRecordID();
            for (int i = deleteCursor == -1 ? 1 : deleteCursor;
                    i < next_id; ++i) {
                int key_size = 0;
                try {
                    key_size += userStore.getRecordSize(i);
                } catch (InvalidRecordIDException e) {
                    continue;
                }
                try {
                    key_size += explainStore.getRecordSize(i);
                } catch (InvalidRecordIDException e) { }
                deleteCursor = i;
                try {
                    userStore.deleteRecord(deleteCursor);
                } catch (Exception e) { }
                try {
                    explainStore.deleteRecord(deleteCursor);
                } catch (Exception e) { }
                ++deleteCursor;
                freed_space += key_size;
                if (freed_space > need) {
                    break;
                }
            }
            // Closing and reopening also destroys both enumerations, so the next search or listing
            // enumerates the stores anew.
            if (freed_space > 0) {
                closeStores();
                ensureOpen();
            }
        } catch (RecordStoreException e) { }
    }

    /**
     * The size probe returns early when the id has no word record, which avoids the close and
     * reopen below.
     */
    public void deleteWord(int id) {
        ensureOpen();
        try {
            int size = userStore.getRecordSize(id);
        } catch (Exception e) {
            return;
        }
        try {
            userStore.deleteRecord(id);
        } catch (RecordStoreException e) { }
        try {
            explainStore.deleteRecord(id);
        } catch (RecordStoreException e) { }
        // Moves the trim cursor past an id that has just been removed by hand.
        if (id == deleteCursor) {
            ++deleteCursor;
        }
        closeStores();
        ensureOpen();
    }

    /**
     * Stores the query, rebuilds the filtered enumeration and returns the first matching id, or -1
     * when nothing matches. With duplicates of a word, which id comes first is unspecified.
     */
    public int search(String query) {
        ensureOpen();
        this.query = query;
        refreshMatchEnum();
        if (matchEnum == null || matchEnum.numRecords() <= 0) {
            return -1;
        }
        try {
            return matchEnum.nextRecordId();
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Returns every word-record id in unspecified order, with -1 for any id that could not be
     * read, or null when the store is empty or cannot be enumerated.
     */
    public int[] listIds() {
        ensureOpen();
        refreshKeyEnum();
        if (keyEnum == null) {
            return null;
        }
        int len = keyEnum.numRecords();
        if (len <= 0) {
            return null;
        }
        int ids[] = new int[len];
        for (int i = 0; i < len; ++i) {
            try {
                ids[i] = keyEnum.nextRecordId();
            } catch (RecordStoreException e) {
                ids[i] = -1;
            }
        }
        return ids;
    }

    /**
     * Stores are closed first because deleteRecordStore fails on a store that is still open.
     * Resetting the cursor makes later trimming start again at id 1.
     */
    public void clearAll() {
        closeStores();
        closePhoneStore();
        try {
            RecordStore.deleteRecordStore("userdict");
        } catch (RecordStoreException e) { }
        try {
            RecordStore.deleteRecordStore("explaindict");
        } catch (RecordStoreException e) { }
        try {
            RecordStore.deleteRecordStore("phonedict");
        } catch (RecordStoreException e) { }
        deleteCursor = -1;
    }

    private void deletePhoneStore() {
        closePhoneStore();
        try {
            RecordStore.deleteRecordStore("phonedict");
        } catch (RecordStoreException e) { }
    }

    /**
     * free = min(maxStorage - used, explain store's available space); for example 100000 bytes
     * used leaves 2400, and if the store reports 1500 available the result is 1500. The value can
     * be negative once used exceeds the budget. Needs both word stores open.
     */
    private int freeSpace() {
        int used, max_size, free;
        try {
            used = userStore.getSize() +
                    explainStore.getSize();
            if (phoneStore != null) {
                used += phoneStore.getSize();
            }
            max_size = explainStore.getSizeAvailable();
            free = maxStorage - used < max_size ?
                    maxStorage - used : max_size;
            StorageQuota.instance.freeSpace = free;
            return free;
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Doubles the capacity, 1000 to 2000 to 4000, keeping existing bytes; callers loop until it is
     * large enough.
     */
    private void growBuffer() {
        int new_size = buffer.length * 2;
        byte new_buffer[] = new byte[new_size];
        System.arraycopy(buffer, 0, new_buffer, 0, buffer.length);
        buffer = new_buffer;
    }

    private byte[] getUserRecord(int id) {
        ensureOpen();
        try {
            return userStore.getRecord(id);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Opens both stores or neither: if the explanation store fails, the word store is closed and
     * cleared, so the next call retries both.
     */
    private void ensureOpen() {
        if (userStore == null) {
            try {
                userStore = RecordStore.openRecordStore("userdict", true);
                explainStore =
                        RecordStore.openRecordStore("explaindict", true);
            } catch (RecordStoreException e) {
                if (userStore != null) {
                    try {
                        userStore.closeRecordStore();
                    } catch (RecordStoreException e2) { }
                    userStore = null;
                }
            }
        }
    }

    /**
     * Enumerations are destroyed while the word store they read is still open.
     */
    private void closeStores() {
        if (userStore != null) {
            destroyMatchEnum();
            destroyKeyEnum();
            try {
                userStore.closeRecordStore();
            } catch (RecordStoreException e) { }
            userStore = null;
        }
        if (explainStore != null) {
            try {
                explainStore.closeRecordStore();
            } catch (RecordStoreException e) { }
            explainStore = null;
        }
    }

    /**
     * The enumerations are not kept updated, so rebuild picks up records added or deleted since,
     * and reset returns to the first one.
     */
    private void refreshMatchEnum() {
        if (matchEnum == null) {
            enumerateUserWords();
        } else {
            matchEnum.rebuild();
            matchEnum.reset();
        }
    }

    /**
     * On failure phoneStore stays null, so the next call tries to open it again.
     */
    private void openPhoneStore() {
        if (phoneStore == null) {
            try {
                phoneStore = RecordStore.openRecordStore("phonedict", true);
            } catch (RecordStoreException e) {
                System.out.println(e.toString());
            }
        }
    }

    private void closePhoneStore() {
        if (phoneStore != null) {
            try {
                phoneStore.closeRecordStore();
            } catch (RecordStoreException e) { }
            phoneStore = null;
        }
    }

    private void enumerateUserWords() {
        try {
            matchEnum = userStore.enumerateRecords(this, null, false);
        } catch (RecordStoreException e) {
        }
    }

    private void destroyMatchEnum() {
        if (matchEnum != null) {
            matchEnum.destroy();
            matchEnum = null;
        }
    }

    private void refreshKeyEnum() {
        if (keyEnum == null) {
            enumerateKeys();
        } else {
            keyEnum.rebuild();
            keyEnum.reset();
        }
    }

    private void enumerateKeys() {
        try {
            keyEnum = userStore.enumerateRecords(null, null, false);
        } catch (RecordStoreException e) {
        }
    }

    private void destroyKeyEnum() {
        if (keyEnum != null) {
            keyEnum.destroy();
            keyEnum = null;
        }
    }

    /**
     * Decodes both records to strings and maps String.compareTo onto the comparator constants; the
     * comparison is by char value.
     */
    public int compare(byte[] b1, byte[] b2) {
        StringBuffer sb1 = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();
        short len1, len2;
        int cmp_result;
        len1 = (short) (b1.length / 2);
        for (int i = 0; i < len1; ++i) {
            int c = b1[i * 2] & 0xff;
            c += (b1[i * 2 + 1] & 0xff) << 8;
            sb1.append((char) c);
        }
        len2 = (short) (b2.length / 2);
        for (int i = 0; i < len2; ++i) {
            int c = b2[i * 2] & 0xff;
            c += (b2[i * 2 + 1] & 0xff) << 8;
            sb2.append((char) c);
        }
        cmp_result = sb1.toString().compareTo(sb2.toString());
        if (cmp_result < 0) {
            return PRECEDES;
        } else if (cmp_result > 0) {
            return FOLLOWS;
        } else {
            return EQUIVALENT;
        }
    }

    /**
     * Accepts a record only when its decoded text exactly equals query, case included.
     */
    public boolean matches(byte[] b) {
        if (query == null) {
            return false;
        }
        StringBuffer sb = new StringBuffer();
        short len = (short) (b.length / 2);
        for (int i = 0; i < len; ++i) {
            int c = b[i * 2] & 0xff;
            c += (b[i * 2 + 1] & 0xff) << 8;
            sb.append((char) c);
        }
        if (sb.toString().compareTo(query) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Opens all stores and recomputes free space, which refreshes the figure held in StorageQuota.
     */
    public void reload() {
        ensureOpen();
        openPhoneStore();
        freeSpace();
    }
}
