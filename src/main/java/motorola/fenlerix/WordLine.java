package motorola.fenlerix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

class WordLine {

	public String word = "";
	public String phone = "";
	public String explain = "";
	public String synonym = "";
	public String antonym = "";

	//Encode each record of user dictionary one by one.
	public byte[] encode(int langFlag) { 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
        byte[] data = null;
		try {
			dos.writeUTF(word);   //Write word to data stream.
			if (langFlag == 0)
				dos.writeUTF(phone);   //Write phonetic symbol to data stream.
			dos.writeUTF(explain);   //Write explanation to data stream.
			if (langFlag == 0) {
				dos.writeUTF(synonym);   //Write synonym to data stream.
				dos.writeUTF(antonym);   //Write antonym to data stream.
			}
			data = baos.toByteArray();
			if (baos != null)
				baos.close();
			if (dos != null)
				dos.close();
		} catch (Exception e) {
		}
		
		return data;    //Return encoded single record of dictionary.
	}

	//Parse one record of dictionary.
	public void decode(byte[] rec, int langflag) { 
		ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		DataInputStream dis = new DataInputStream(bais);
		try {
			word = dis.readUTF();     //Read out word.
			if (langflag == 0)
				phone = dis.readUTF();   //Read phonetic symbol.
			explain = dis.readUTF();  //Read explanation.
			if (langflag == 0) {
				synonym = dis.readUTF();  //Read synonym.
				antonym = dis.readUTF();  //Read antonym.
			}
		} catch (Exception e) {
			System.out.println("decode:" + e.toString());
		}
	}
}
