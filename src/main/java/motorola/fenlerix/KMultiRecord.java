package motorola.fenlerix;

interface KMultiRecord {
	void openRecord(String name); // open the record store, if failed,create it
	void readRecord(int index); // read a chunk of record
	void writeRecord(int index); // write a chunk of record
	void closeRecord(); // Close the record store
	byte[] encode(); // Encode all the fields to a byte array
	void decode(byte[] data); // Decode a byte array to all fields
}
