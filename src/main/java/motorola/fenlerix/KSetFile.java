/*
 * Keeps two settings, an int selection and an address string, in one record of a named record
 * store, written with DataOutputStream as the int followed by a modified UTF-8 string. openRecord
 * must run first: it opens the store, or creates it and saves defaults when it does not exist.
 * readRecord then loads the fields from a record, writeRecord saves them back, and closeRecord
 * releases the store so later reads and writes do nothing.
 */
package motorola.fenlerix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class KSetFile implements KMultiRecord {
    private RecordStore rs;
    private int select;   //used to record chosing option with "manual chose"
    private String address; //used to get server ip address with "manual chose"    
    
    public byte[] encode() {
        // Stays null if writing fails, for example when address is null; decode reads the fields
        // back in this same order.
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(select);
            dos.writeUTF(address);
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return data;
    }

    public void decode(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // If data ends early, fields read before the failure take new values and the rest keep
            // their old ones; the error is only printed.
            select = dis.readInt();
            address = dis.readUTF();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
    
    public int getSelect() {
        return select;
    }
    
    /**
     * @param s The select to set.
     */
    public void setSelect(int s) {
        select = s;
    }
    
    /**
     * @return Returns the address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param n The address to set.
     */
    public void setAddress(String n) {
        address = n;
    }
    
    /**
     * @param fileName is used as recordstore name
     */
    public void openRecord(String fileName) {
        // isE turns false only when the store does not exist; any other open error is printed and
        // no defaults are written.
        boolean isE = true;
        try {
            rs = RecordStore.openRecordStore(fileName, false);
        } catch (RecordStoreNotFoundException e) {
            isE = false;
        }
        catch (Exception e) {
            System.out.println(e.toString());
        } finally {
            if (!isE) {
                try {
                    rs = RecordStore.openRecordStore(fileName, true);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                // A new store gets select 0 and a default address, saved at once so readRecord has
                // a record to load.
                select = 0;
                address = "127.0.0.0";
                writeRecord(1);
            }
        }
    }
    
    /**
     * @param index is used to identify record id
     */
    public void readRecord(int index) {
        try {
            // Leaves the fields unchanged when the store is not open or holds no record.
            if(rs == null || rs.getNumRecords() <= 0) 
                return;
            decode(rs.getRecord(index));
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
    
    /**
     * @param index is used to identify record id
     */
    public void writeRecord(int index) {
        try {
            if(rs == null)
                return;
            
            byte[] byaTemp = encode();
            // The first save uses addRecord, which takes the store's next ID (1 in a new store)
            // whatever index is; later saves overwrite record index.
            if (rs.getNumRecords() < 1) {
                rs.addRecord(byaTemp, 0, byaTemp.length);
            } else {
                rs.setRecord(index, byaTemp, 0, byaTemp.length);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
    
    public void closeRecord() {
        try {
            if(rs == null)
                return;
            
            rs.closeRecordStore();
            // Clearing rs makes readRecord and writeRecord return early until openRecord runs
            // again.
            if (rs != null)
            	rs = null;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
