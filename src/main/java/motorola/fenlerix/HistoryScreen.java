/*
 * Shows and stores the user's word list: each word is one record in the "userdict" record store,
 * two bytes per char with the low byte first, and this screen lists them. addWord encodes a word
 * into the shared buffer byaData, deletes lowest-ID records when the 100 K budget is short, then
 * appends the new record. updateWordList fills naIndexs with record IDs and appends one list item
 * per ID through getWord, so list position i stands for record naIndexs[i]. findWord stores its
 * key in strSearchWord, which matches reads because this object is the filter of the search
 * enumeration. The store is opened lazily before use, and closing it destroys both enumerations so
 * they are recreated on the next use.
 */
package motorola.fenlerix;

import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class HistoryScreen extends List 
                             implements RecordFilter, RecordComparator{

    /**
     * Open store, or null while closed or after a failed open; methods reopen it through
     * openDataBase.
     */
    public RecordStore recordUserDict;
    /**
     * Byte budget for the store; getFreeSize measures room against this cap as well as the
     * device's own limit.
     */
    public static int DATABASE_FREE_SIZE = 100 * 1024;  //100 K
    
    private RecordEnumeration listEnum;      //it is used to get words from database
    private RecordEnumeration searchEnum;    //it is used to search a word in database
    /**
     * Scratch buffer shared by addWord and getWord; resizeBuffer only ever grows it, by doubling.
     */
    private byte[] byaData = new byte[1000];    //used to get words information.
    
    /**
     * Lowest record ID that trimming has not yet passed; -1 means trimming starts at ID 1.
     */
    private int firstRecord = -1;
    
    /**
     * Record IDs in the order of the list items, set by updateWordList; null when the store holds
     * no words.
     */
    public int[] naIndexs;
    /**
     * Key that matches compares records against; findWord sets it before it builds or rebuilds the
     * search enumeration.
     */
    public String strSearchWord;

    public HistoryScreen() {
        super("生词本", List.IMPLICIT);
        
        listEnum = null;
        searchEnum = null;
        recordUserDict = null;
        strSearchWord = null;
    }

    /* Add a word to database */
    public void addWord(String strWord) {
        System.out.println("HistoryScreen>>addWord: word = " + strWord);
        
        openDataBase();
        
        short sWordLen = (short) strWord.length();
        // Two bytes per char, so "ab" needs 4 bytes.
        int nTotalLen = sWordLen * 2;
        
        while (byaData.length < nTotalLen) {
            resizeBuffer();
        }
        
        int nOff = 0;
        // Each char is split low byte first, so U+4E2D is stored as 0x2D then 0x4E; getWord,
        // compare and matches rebuild chars in the same order.
        for (int i = 0; i < sWordLen; ++ i) {
            int nTemp = strWord.charAt(i);
            byaData[nOff] = (byte)(nTemp & 0xFF);
            byaData[nOff + 1] = (byte)((nTemp >> 8) & 0xFF);
            nOff += 2;
        }
        
        // If trimming still leaves too little room, the word is dropped and the caller gets no
        // signal.
        int nFree = getFreeSize();
        if (nFree < nTotalLen) {  //delete some records in order to free some space.
            deleteRecord(nTotalLen - nFree);
            nFree = getFreeSize();
            if (nFree < nTotalLen) {
                return;   //no space.
            }
        }
        
        // A failed add is ignored too; nothing reports whether the word was stored.
        try {
            recordUserDict.addRecord(byaData, 0, sWordLen * 2);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Opens "userdict", creating it when absent; on failure recordUserDict is left null and the
     * error is only printed.
     */
    private void openDataBase() {
        if (recordUserDict == null) {
            try {
                recordUserDict = RecordStore.openRecordStore("userdict", true);
            } catch (RecordStoreException e) {
                if (recordUserDict != null) {
                    try {
                        recordUserDict.closeRecordStore();
                    } catch (RecordStoreException e1) {
                    }
                    
                    recordUserDict = null;
                }
                System.out.println("HistoryScreen>>openDataBase, e: " + e.toString());
            }
        }
    }
    
    /**
     * Resize buffer used to store read record
     */
    private void resizeBuffer() {
        int nLength = byaData.length;
        byte[] byaTemp = new byte[nLength * 2];
        // The old bytes are copied across, so content already placed in byaData survives the
        // resize.
        System.arraycopy(byaData, 0, byaTemp, 0, nLength);
        byaData = byaTemp;
    }

    /**
     * Get free space of the database.
     * @return the free space, or -1 on error
     */
    private int getFreeSize() {
        try {
            int nUsed = recordUserDict.getSize();
            int nFree = recordUserDict.getSizeAvailable();
            
            // The smaller of the budget left and the device space left: with 92160 bytes used and
            // 50000 available, 102400 - 92160 = 10240 is returned.
            int nRes = ((DATABASE_FREE_SIZE - nUsed) < nFree) ? (DATABASE_FREE_SIZE - nUsed) : nFree;
            return nRes;
        } catch (RecordStoreException e) {
        }
        
        return -1;
    }

    /**
     * Delete some records in order to get the space we needed.
     * @param nNeedSize
     */
    private void deleteRecord(int nNeedSize) {
        int nTotal = 0;
        
        openDataBase();
        
        try {
            // No live record can have an ID at or above getNextRecordID, so the scan stops there.
            int nLastID = recordUserDict.getNextRecordID();

            for (int i = (firstRecord == -1) ? 1 : firstRecord; i < nLastID; i++) {
                int nSize = 0;
                try {
                    nSize = recordUserDict.getRecordSize(i);
                } catch (InvalidRecordIDException e) {
                    // An ID whose size lookup throws was already deleted and is skipped.
                    continue;
                }
                
                // firstRecord moves past each deleted ID so the next trim resumes after it instead
                // of rescanning from 1.
                firstRecord = i;
                
                try {
                    recordUserDict.deleteRecord(firstRecord);
                } catch (Exception e) {
                }
                
                ++firstRecord;
                
                nTotal += nSize;
                // Stops once freed bytes exceed the need: needing 30 with records of 10, 15 and 20
                // bytes deletes all three, since the running total 25 is not yet above 30 and 45
                // is.
                if (nTotal > nNeedSize)
                    break;
            }
            
            // Reopening after any deletion also discards both enumerations, which closeDataBase
            // destroys.
            if (nTotal > 0) {
                closeDataBase();
                openDataBase();
            }
        } catch (RecordStoreException e) {
        }
        
    }

    /**
     * Delete one record
     * @param nIndex
     */
    public void deleteOneRecord(int nIndex) {
        openDataBase();
        
        try {
            // Probing the size returns early when nIndex is not a live record, so nothing below
            // runs for an unknown ID.
            recordUserDict.getRecordSize(nIndex);
        } catch (Exception e) {
            return;
        }
        
        try {
            recordUserDict.deleteRecord(nIndex);
        } catch (RecordStoreException e) {
        }
        
        // Keeps firstRecord past the lowest live ID when the record removed here is the one it
        // pointed at.
        if (nIndex == firstRecord)
            ++firstRecord;
            
        // Closing and reopening drops the cached enumerations, so the next listing or search is
        // rebuilt without this record.
        closeDataBase();
        
        openDataBase();
    }

    /**
     * Clear the database.
     */
    public void destroyDataBase() {
        // MIDP refuses to delete a store this suite still has open, so it is closed first.
        closeDataBase();
        
        try {
            RecordStore.deleteRecordStore("userdict");
        } catch (RecordStoreException e) {
            System.out.println("HistoryScreen>>destroyDataBase, e: " + e.toString());
        }
        
        // Reset so trimming in a new store starts again from ID 1.
        firstRecord = -1;
    }

    private void closeDataBase() {
        if (recordUserDict != null) {
            // Enumerations belong to this store, so they are destroyed first and left null for
            // updateListEnu and updateSearchEnu to recreate.
            closeListEnu();
            closeSearchEnu();
            
            try {
                recordUserDict.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            
            recordUserDict = null;  
        }
    }

    public boolean updateWordList() {
        int i = 0;
        
        naIndexs = listWord();
        
        // The list is emptied before the null check, so an empty store also clears the screen.
        this.deleteAll();
        
        if (naIndexs == null)
            return false;
        
        int nLength = naIndexs.length;
        while (i < nLength) {
            // Items are appended in naIndexs order, which keeps list index i aligned with record
            // ID naIndexs[i].
            this.append(this.getWord(naIndexs[i]), null);
            
            ++i;
        }
        
        return true;
    }

    /* List words from user-dictionary */
    public int[] listWord() {
        openDataBase();
        // One ID per record in enumeration order; with no comparator MIDP leaves that order
        // undefined.
        updateListEnu();
        
        if (listEnum != null) {
            int nNum = listEnum.numRecords();
            System.out.println("HistoryScreen>>listWord: record num = " + nNum);
            
            if (nNum > 0) {
                int[] naList = new int[nNum];
                
                for (int i = 0; i < nNum; ++ i) {
                    try {
                        naList[i] = listEnum.nextRecordId();
                        System.out.println("HistoryScreen>>listWord: naList = " + naList[i]);
                    } catch (RecordStoreException e) {
                        // A slot whose ID could not be read holds -1.
                        naList[i] = -1;
                    }
                }
                
                return naList;
            }
        }
        
        return null;
    }

    /* get word indexed by index */
    public String getWord(int nIndex) {
        StringBuffer strbTemp = new StringBuffer();
        
        openDataBase();
        
        try {
            // Record size in bytes; an odd trailing byte is ignored since only nTotalLen / 2 chars
            // are rebuilt.
            int nTotalLen = recordUserDict.getRecordSize(nIndex);
            System.out.println("HistoryScreen>>getWord:nTotalLen = " + nTotalLen);
            
            System.out.println("HistoryScreen>>getWord:byaData.length = " + byaData.length);
            
            // The buffer doubles until the record fits, e.g. 1000 to 2000 to 4000 for a 3000-byte
            // record.
            while (byaData.length < nTotalLen) {
                resizeBuffer();
            }
            
            short sWordLen = (short) (nTotalLen / 2);
            
            recordUserDict.getRecord(nIndex, byaData, 0);
            
            for (int i = 0; i < sWordLen; ++ i) {
                // Low byte plus high byte shifted by 8, the inverse of the split in addWord: 0x2D,
                // 0x4E gives U+4E2D.
                char chTemp = (char) ((byaData[i * 2] & 0xFF) + ((byaData[i * 2 + 1] & 0xFF) << 8));
                strbTemp.append(chTemp);
            }
            
            System.out.println("HistoryScreen>>getWord: word = " + strbTemp.toString());
            
            return strbTemp.toString();
        } catch (RecordStoreException e) {
        }
        
        // null when the record cannot be read, for example an ID already deleted.
        return null;
    }

    private void updateListEnu() {
        if (listEnum == null) {
            try {
                // keepUpdated is false, so an existing enumeration does not follow later changes
                // by itself; the else branch rebuilds it and resets it to the first record.
                listEnum = recordUserDict.enumerateRecords(null, null, false);
            } catch (RecordStoreException e) {
            }
        } else {
            listEnum.rebuild();
            listEnum.reset();
        }
    }

    private void closeListEnu() {
        if (listEnum != null) {
            listEnum.destroy();
            listEnum = null;
        }
    }

    /**
     * find a word.
     * return value: if search failed, return -1, else return the record ID.
     */
    public int findWord(String strWord) {
        openDataBase();
        
        // The key must be set before the enumeration is built or rebuilt, because matches reads it
        // for each record.
        strSearchWord = strWord;
        
        updateSearchEnu();
        
        if (searchEnum != null && searchEnum.numRecords() > 0) {
            try {
                // Only the first matching ID is returned; addWord does not check for duplicates,
                // so more matches may exist.
                return searchEnum.nextRecordId();
            } catch (RecordStoreException e) {
            }
        }
        
        return -1;
    }

    private void updateSearchEnu() {
        if (searchEnum == null) {
            try {
                // Passing this as the filter routes each record through matches.
                searchEnum = recordUserDict.enumerateRecords(this, null, false);
            } catch (RecordStoreException e) {
            }
        } else {
            searchEnum.rebuild();
            searchEnum.reset();
        }
    }

    private void closeSearchEnu() {
        if (searchEnum != null) {
            searchEnum.destroy();
            searchEnum = null;
        }
    }

    /**
     * Decodes both records as getWord does and orders them by String.compareTo, which compares
     * char values; the result is narrowed to -1, 0 or 1.
     */
    public int compare(byte[] byaRec1, byte[] byaRec2) {
        StringBuffer strbTemp1 = new StringBuffer();
        StringBuffer strbTemp2 = new StringBuffer();
        int i = 0;
        
        short sWordLen = (short) (byaRec1.length / 2);
        for (i = 0; i < sWordLen; ++ i) {
            char chTemp = (char) ((byaRec1[i * 2] & 0xFF) + ((byaRec1[i * 2 + 1] & 0xFF) << 8));
            strbTemp1.append(chTemp);
        }
        
        sWordLen = (short) (byaRec2.length / 2);
        for (i = 0; i < sWordLen; ++ i) {
            char chTemp = (char) ((byaRec2[i * 2] & 0xFF) + ((byaRec2[i * 2 + 1] & 0xFF) << 8));
            strbTemp2.append(chTemp);
        }
        
        i = strbTemp1.toString().compareTo(strbTemp2.toString());
        
        if (i < 0) {
            return -1;
        } else if (i > 0) {
            return 1;
        }
        
        return 0;
    }

    /**
     * True only for a record whose decoded text equals strSearchWord exactly, case included; false
     * while no key is set.
     */
    public boolean matches(byte[] byaRec) {
        if (strSearchWord != null) {
            StringBuffer strbTemp = new StringBuffer();
            
            short sWordLen = (short) (byaRec.length / 2);
            for (int i = 0; i < sWordLen; ++ i) {
                char chTemp = (char) ((byaRec[i * 2] & 0xFF) + ((byaRec[i * 2 + 1] & 0xFF) << 8));
                strbTemp.append(chTemp);
            }
            
            return (strbTemp.toString().compareTo(strSearchWord) == 0);
        }
        
        return false;
    }
}
