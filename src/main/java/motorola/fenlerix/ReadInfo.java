package motorola.fenlerix;

class ReadInfo
{
	long wordListOffset;		//chose word index offset
	long dataOffset;			//chose word data offset
	int dataLength;				//chose word data lenth
	String word;				//chose word name
}
