package motorola.fenlerix;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class UserDict {  //Handles operations of user dictionary.
    public RecordStore recordUserDict;

    private RecordEnumeration recordEnum;

    //Test whether the dictionary exists.
    public boolean isExistUserDict(int langFlag) {
        boolean existF = true;
        //Store name of each user dictionary.
        String recordName = ((langFlag == 0) ? "UserDictEC" : "UserDictCE"); 
        //Check whether the dictionary exists.
        try {
            recordUserDict = RecordStore.openRecordStore(recordName, false);
        } catch (RecordStoreNotFoundException e) {
            existF = false;
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return existF;
    }

    //Write data to dictionary, if it does not exist, establish it first.
    public void writeUserDict(WordLine wordLine, int langFlag) {
        byte[] data = wordLine.encode(langFlag);

        //Write user dictionary.
        try {
            if (recordUserDict == null) {
                String recordName = ((langFlag == 0) ? "UserDictEC" : "UserDictCE");
                recordUserDict = RecordStore.openRecordStore(recordName, true);
            }
            recordUserDict.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    //Read certain record of dictionary.
    public WordLine readUserDict(String findWord, int langFlag) {
        boolean ret = false;
        WordLine wordLine = new WordLine();

        //Find the opened user dictionary.
        try {
            if(recordUserDict.getNumRecords() > 0) { //If the number of records in the dictionary is greater than 0.
                Comparator comp = new Comparator();
                /*Access records of dictionary.*/		            
                recordEnum = recordUserDict.enumerateRecords(null, comp, false);		
                while (recordEnum.hasNextElement()) {
                    wordLine.decode(recordEnum.nextRecord(), langFlag);
                    //Find the word that matches first.
                    if (findWord.compareTo(wordLine.word.toLowerCase()) == 0) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        //If fails then set to null.
        if (!ret) {
            wordLine = null;
        }
		
        return wordLine;
    }

    //Append the remaining enumerated records of dictionary to the vector.
    public int readUserDictList(Vector v, int langFlag) {
        WordLine wordLine = new WordLine();

        try {
            while (recordEnum.hasNextElement()) { 
                wordLine.decode(recordEnum.nextRecord(), langFlag);
                v.addElement(wordLine.word);
                if (langFlag == 0) {
                    v.addElement(wordLine.phone);
                }
                v.addElement(wordLine.explain);
                if (langFlag == 0) {
                    v.addElement(wordLine.synonym);
                    v.addElement(wordLine.antonym);
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
	
        return  v.size(); //Return the number of words registered in vector.
    }

    //Release resources used by the operation. 
    public void closeUserDict() {
        try {
            if (recordUserDict != null) {
                recordUserDict.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
