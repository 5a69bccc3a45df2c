package motorola.fenlerix;

class XD_DictionaryHeader {
	int		lSignature;			//Unique header signature
	int		lDictionaryID;			//The dictionary's unique ID
	short	nMajorVersion;			//Major version
	short	nMinorVersion;			//Minor version
	short	nSourceCodePage;   //Source code page
	short	nTargetCodePage;   //Target code page
	int		lWordCount;				//Word count
	int		lMaxWordLength;		//Max word length
	int		lIndexOffset;				//Offset of index part
	int		lIndexLength;			//Length of index part
	int		lWordListOffset;			//Offset of word list
	int		lWordListLength;		//Length of word list
	int		lDataOffset;				//Offset of data part
	int		lDataLength;			//Length of data part
	short	nDictinaryNameCount;	//Count of dictionary names
	short	nCopyRightCount;	//Count of copy rights
}
