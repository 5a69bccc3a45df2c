/*
 * Reads a dictionary resource laid out as a 52-byte header followed by an index section, a word
 * list and a section of explanation data, with the header giving their offsets and lengths. The
 * resource is opened as a classpath stream that only moves forward, so ReadDictionary reopens it
 * through Reset and skips from the start for any non-zero offset. GetIndexByStr uses the query's
 * first two characters to pick a slice of the word list from the index. It then scans that slice
 * and leaves the matched explanation's position and length in shared fields, which
 * GetExplainByIndex() reads next. GetCloseIdxByIndex fills ReadInfo entries for neighbouring
 * words, and mappingDict picks which resource path to open from the query's first character.
 */
package motorola.fenlerix;

import java.io.InputStream;

/*****************************************************************
功能描述：SearchEngine类负责词典搜索相关的功能
*******************************************************************/
class SearchEngine {
	/**
	 * Result codes: all errors are negative, so a negative return from GetIndexByStr or
	 * GetCloseIdxByIndex is an error and anything else is a result; EDictNoError and
	 * EDictExactMatch share the value 0.
	 */
	public static int		EDictNotIndex =-5;
	public static int		EDictOutOfMemory =-4;
	public static int		EDictBadDatabase =-3;
	public static int		EDictNotFound =-2;
	public static int		EDictInvalidIndex =-1;
	public static int		EDictNoError =0;
	public static int 		EDictExactMatch = 0;
	public static int       EDictCloseMatch = 1;
	
	public static int       HEADER_LENGTH = 52;	
	
	private String aPathName; 
	private boolean m_bDictionaryOpened;   
	
	/**
	 * The stream's current position is shared state: each read at a non-zero offset replaces this
	 * stream with a freshly opened one.
	 */
	public InputStream m_hDictionaryFile;
	public XD_DictionaryHeader m_DictionaryHeader;
	
	/**
	 * Set by GetIndexByStr as an absolute offset of the explanation data, with g_nWordExplainLen
	 * its byte count; GetExplainByIndex() reads them without arguments, so it must follow a
	 * successful lookup.
	 */
	public int g_nWordDataOffset;
	public int g_nWordExplainLen;
	public String g_getString = null;
	
	/**
	 * Sorted boundaries for mappingDict, compared with String.compareTo; the interval a query
	 * falls into, counted from 1, becomes the file number.
	 */
	private static String[] strCEList = {"一","凉","叙","墓","应","拦","期","灌","羔","踩"};
	
	// 构造函数，指定打开的词典名字
	public SearchEngine(String aPathName)
	{
		this.aPathName = aPathName;
		m_bDictionaryOpened = false;
    	m_DictionaryHeader = new XD_DictionaryHeader();
	}
	
	// 打开词典
	public long Open(boolean ReadFlag)
	{
		// Closing first ensures the previous stream is released before its reference is
		// overwritten.
		if( m_bDictionaryOpened )
		{
			CloseDictionary();
		}
		
		return OpenDictionary(ReadFlag);
	}
	
	// 关闭词典
	public void Close()
	{
		CloseDictionary();
	}
	
	// 获得词典所含单词数目
	public int getWordCount()
	{
		if (m_DictionaryHeader == null)
		m_DictionaryHeader.lWordCount = -1;
		
		return m_DictionaryHeader.lWordCount;
	}
	
	// 再次打开词典
	public int Reset(boolean ReadFlag)
	{
		// Returns 1 after reopening, -1 if reopening fails, and 0 when nothing was ever opened; it
		// reopens without rereading the header, so header fields from the first Open stay in use.
		if( m_hDictionaryFile != null )
		{
			Close();
			if(Open(ReadFlag) != EDictNoError)
			{
				System.out.println("The dictionary is error!");
				return -1;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			return 0;
		}
	}
	
	private int OpenDictionary(boolean ReadFlag)
    {
		try
		{
			// mappingDict builds paths starting with "/", which getResourceAsStream resolves from
			// the classpath root rather than this package.
			m_hDictionaryFile = this.getClass().getResourceAsStream(aPathName);
			if (m_hDictionaryFile == null)
			{
				return EDictNotFound;
			}
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
			return EDictNotFound;
		}
		
		m_bDictionaryOpened = true;
		
		// With ReadFlag false the header fields keep whatever values they already had.
		if (!ReadFlag)
		{
			return EDictNoError;
		}
		else
		{
		    // 读前52个字节头文件，得到字典信息
			byte[] pBuffer = new byte[HEADER_LENGTH];		
			int ErrorCode = ReadDictionary(0, HEADER_LENGTH, pBuffer);
			if (ErrorCode != EDictNoError)
			{
				CloseDictionary();
				return ErrorCode;
			}
			
			try
			{
				// Only bytes 20 to 47 of the header are decoded here; a parse exception is printed
				// and the open still reports success.
				m_DictionaryHeader.lMaxWordLength = KByteStream.toInt(pBuffer, 20, 4);
				m_DictionaryHeader.lIndexOffset = KByteStream.toInt(pBuffer, 24, 4);
				m_DictionaryHeader.lIndexLength = KByteStream.toInt(pBuffer, 28, 4);
				m_DictionaryHeader.lWordListOffset = KByteStream.toInt(pBuffer, 32, 4);
				m_DictionaryHeader.lWordListLength = KByteStream.toInt(pBuffer, 36, 4);
				m_DictionaryHeader.lDataOffset = KByteStream.toInt(pBuffer, 40, 4);
				m_DictionaryHeader.lDataLength = KByteStream.toInt(pBuffer, 44, 4);
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		return EDictNoError;
	}
	
	// 读字典索引内容，返回读出的内容
	public byte[] ReadDictIndex()
	{
		if( !m_bDictionaryOpened )
		{
			return null;
		}		
		
		// The index length is taken as the gap between the index and word-list offsets rather than
		// from lIndexLength.
		int IndexLen = m_DictionaryHeader.lWordListOffset - m_DictionaryHeader.lIndexOffset;
		byte[]	WordIndexList = new byte[IndexLen];
		if( WordIndexList == null )
		{
			return null;
		}
		
		long ErrorCode = ReadDictionary(m_DictionaryHeader.lIndexOffset, IndexLen, WordIndexList );
		if( ErrorCode != EDictNoError )
		{
			return null;
		}
		
		// Closing and reopening leaves a fresh stream at position 0 for the next caller.
		Close();
		Reset(false);
		
		return WordIndexList;
	}
	
	// 读取字典内容
	private int ReadDictionary(long nOffset, long nLength, byte[] pBuffer)
	{
		if( m_bDictionaryOpened )
		{
			try
			{
			    // 跳到指定偏移位置
				// skip and read may stop short; only the end of the file ends them early
				if (nOffset != 0)
				{
					// Reopening puts the stream at byte 0 so the skip count equals the file
					// offset; an offset of 0 reads from wherever the stream currently is.
					Reset(false);
					long skipped = 0;
					while (skipped < nOffset)
					{
						// skip may return 0 without being at the end, so one byte is read to tell
						// a stall, which counts as one skipped byte, from end of file.
						long n = m_hDictionaryFile.skip(nOffset - skipped);
						if (n <= 0)
						{
							if (m_hDictionaryFile.read() < 0)
								break;
							n = 1;
						}
						skipped += n;
					}
				}
				
				int got = 0;
				// A short file ends the loop early; the rest of pBuffer keeps its zeros and the
				// method still returns EDictNoError.
				while (got < nLength)
				{
					int n = m_hDictionaryFile.read(pBuffer, got, (int)nLength - got);
					if (n < 0)
						break;
					got += n;
				}
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
				return EDictBadDatabase;
			}
		}
		else
		{
			return EDictBadDatabase;	
		}
		
		return EDictNoError;
	}
	
	private void CloseDictionary()
	{
		if( m_bDictionaryOpened )
		{
			try
			{
				if( m_hDictionaryFile != null )
				{
					m_hDictionaryFile.close();
				}
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
			}
		}
		
		m_bDictionaryOpened = false;
	}
	
	// 通过字符串在字典中索引
	public long GetIndexByStr(String aSearchStr ,int langFlag)
	{
		int 	nErrorCode;		
		int     len;
		char[]  word;
		
		if( !m_bDictionaryOpened )
		{
			return EDictBadDatabase;
		}
		
		len = aSearchStr.length();
		
		//得到索引
		XD_IndexItem Index = new XD_IndexItem();
		char[] szWord = aSearchStr.toCharArray();

		// The index key is the query's first two chars, padded with 0: "ab" gives ('a','b'), "a"
		// gives ('a',0), "" gives (0,0).
		switch(len)
		{
			case 0:
				Index.wIndex[0] = 0;
				Index.wIndex[1] = 0;
			break;
			
			case 1:
				Index.wIndex[0] = szWord[0];
				Index.wIndex[1] = 0;
			break;
			
			default:
				Index.wIndex[0] = szWord[0];
				Index.wIndex[1] = szWord[1];
			break;		
		}

		// 读取字典索引内容
		byte[] buffer = ReadDictIndex();
		
		//读到ets文件中的索引列表的长度
		int nDataLength = buffer.length;
		// 每个索引项8字节：4字节索引字符 + 4字节偏移
		int IndexNum = nDataLength/8 - 1;
		
		// 在索引列表中匹配
		int		wordListOffset = 0;
		int		wordListLen = 0;
		int     dwOffset1 = 0;     //索引文件中的第一个数
		int     dwOffset2 = 0;     //索引文件中的第二个数
		boolean bFound = false;
		
		char[] indexWord;
		int dwOffset3 = 0;
		int wordListLenNext = 0;
		
		int i=0;
		
		// Each 8-byte entry is a 4-byte key and a 4-byte word-list offset; IndexNum is one less
		// than the entry count, so entry i+1 always exists to supply the end offset. For example,
		// an 80-byte index has 10 entries, of which 0 to 8 are scanned.
		for( i=0; i < IndexNum ;i++ )
		{
			indexWord = KByteStream.toCharArray(buffer, i * 8, 4);
			
			
			// The first entry whose key is not below the query key selects the slice [offset of
			// entry i, offset of entry i+1).
			if( indexWord[0] > Index.wIndex[0] || (indexWord[0] == Index.wIndex[0] && indexWord[1] >= Index.wIndex[1]) )
			{
				dwOffset1 = KByteStream.toInt(buffer, i * 8 + 4, 4);
				dwOffset2 = KByteStream.toInt(buffer, (i+1) * 8 + 4, 4);
			
				// Index offsets are relative to the word-list section.
				wordListOffset = m_DictionaryHeader.lWordListOffset + dwOffset1;
				wordListLen = dwOffset2 - dwOffset1;			
				bFound = true;
				
				if (langFlag == 1)
				{
					// Chinese lookups also need the following slice's length; on the last scanned
					// entry there is no entry i+2, so a fixed 6 bytes is assumed.
					dwOffset3 = (i + 2 > IndexNum) ? dwOffset2 + 6 : KByteStream.toInt(buffer, (i+2) * 8 + 4, 4);
					wordListLenNext = dwOffset3 - dwOffset2;
			
				}
				break;
			}
			else if( indexWord[0] < Index.wIndex[0] || indexWord[1] < Index.wIndex[1])
			{
				if( i == IndexNum - 1 )
				{
					break;
				}
			}		
		}
		
		
		if (bFound == false)
		{
			return EDictNotIndex;
		}
		
		byte[] pDataBuffer = new byte[wordListLen];
		
		// 读取字典单词列表
		nErrorCode = ReadDictionary( wordListOffset, wordListLen, pDataBuffer);
		if( nErrorCode != EDictNoError )
		{
			return EDictBadDatabase;
		}
		
		// 在单词列表中搜索
		int nWordIndexOffset = 0;
		int NextWordDataOffset = 0;
		int nWordOffset = wordListOffset;
		String getWord = null;
		bFound = false;
		
		// Each word-list record is the word's chars, a 2-byte terminator, then a 4-byte data
		// offset relative to lDataOffset; "cat" takes 3*2+2 = 8 bytes, so its offset sits at +8
		// and the next record starts at +12.
		while(true)
		{
			word = KByteStream.toCharArray(pDataBuffer, nWordIndexOffset);
			nWordIndexOffset += word.length * 2 + 2;
			if (langFlag == 1)
			{
				int length=szWord.length;
				if (word.length < szWord.length)
				{
					length = word.length;
				}
				
				// The first compared pair decides bFound: it turns true when the stored word's
				// first char is not below the query's, and later pairs can only end the loop.
				for (int j=0;j<length;j++)
				{
					if (word[j] >= szWord[j])
					{
						if (bFound == false)
						{
							bFound = true;
						}
					}
					else
					{
						break;
					}
				}
				
				if (bFound)
				{
					String strWord = new String(word);
					
					String strWord1 = new String(szWord);					

					// g_getString is set only when the stored word sorts after the query; an exact
					// match leaves the earlier value unchanged.
					if (strWord.compareTo(strWord1)>0)
					{
						g_getString = new String(word);
					}

					// Converts back to the absolute start of the matched record: a slice at 1000
					// whose "cat" record starts at +12 has nWordIndexOffset at 20 here, and 20-8 =
					// 12 gives 1012.
					nWordOffset = nWordOffset + (nWordIndexOffset - (word.length * 2 + 2));
					g_nWordDataOffset = KByteStream.toInt(pDataBuffer, nWordIndexOffset, 4);
					nWordIndexOffset += 4;
				
					// When the match is the slice's last record, its length is measured against
					// the first record of the next slice, which lies right after this slice in the
					// file.
					if (nWordIndexOffset >= pDataBuffer.length)
					{
						pDataBuffer = new byte[wordListLenNext];
						nErrorCode = ReadDictionary(wordListOffset + wordListLen, wordListLenNext, pDataBuffer);
						if (nErrorCode != EDictNoError)
						{
							return EDictBadDatabase;
						}
						
						nWordIndexOffset = 0;
						
						word = KByteStream.toCharArray(pDataBuffer, nWordIndexOffset);
						nWordIndexOffset += word.length * 2 + 2;
						
						NextWordDataOffset = KByteStream.toInt(pDataBuffer, nWordIndexOffset, 4);
						g_nWordExplainLen = NextWordDataOffset - g_nWordDataOffset;
						g_nWordDataOffset += m_DictionaryHeader.lDataOffset;	
					}
					else
					{
						// Otherwise a fixed 256 bytes is read for the explanation.
						g_nWordExplainLen = 256;
						g_nWordDataOffset += m_DictionaryHeader.lDataOffset;				
					}		
					break;
				}
				
				// 跳过该单词的数据偏移
				nWordIndexOffset += 4;
			}
			else
			{
				getWord = new String(word);

				// Plain String.compareTo on UTF-16 units picks the first stored word not below the
				// query.
				if( (getWord.compareTo(aSearchStr)) >= 0 )
				{
					if ((getWord.compareTo(aSearchStr)) > 0)
					{
						g_getString = getWord;
					}
					
					bFound = true;
					
					nWordOffset = nWordOffset + (nWordIndexOffset - (word.length * 2 + 2));
					g_nWordDataOffset = KByteStream.toInt(pDataBuffer, nWordIndexOffset, 4);
					nWordIndexOffset += 4;
					
					// The explanation length is the next record's data offset minus this one's,
					// unless this record ends the slice.
					if (wordListLen != nWordIndexOffset)
					{
						word = KByteStream.toCharArray(pDataBuffer, nWordIndexOffset);
						nWordIndexOffset += word.length * 2 + 2;
						
						NextWordDataOffset = KByteStream.toInt(pDataBuffer, nWordIndexOffset, 4);
						g_nWordExplainLen = NextWordDataOffset - g_nWordDataOffset;
					}
					else
					{
						g_nWordExplainLen = 256;
					}
					g_nWordDataOffset += m_DictionaryHeader.lDataOffset;				
					break;
				}
				
				nWordIndexOffset += 4;				
				// Running off the slice with every word below the query selects its last word
				// instead.
				if( wordListLen == nWordIndexOffset )
				{					
					g_getString = getWord;
					bFound = true;
					// Six bytes, not two, are subtracted here because the pointer has already
					// passed the 4-byte data offset.
					nWordOffset = nWordOffset + (nWordIndexOffset - (word.length * 2 + 6));
					g_nWordDataOffset = KByteStream.toInt(pDataBuffer, nWordIndexOffset - 4, 4);
					g_nWordExplainLen = 256;
					g_nWordDataOffset += m_DictionaryHeader.lDataOffset;
					break;
				}
			}
			
		}
		
		if( bFound )
		{
			// The absolute word-list offset returned here is what GetCloseIdxByIndex takes as
			// aIndex.
			return nWordOffset;
		}
		else
		{
			return EDictNotFound;
		}
	}	
	
	public String getString()
	{
		return g_getString;
	}
	
	/*****************************************************************
	功能描述：GetCloseIdxByIndex获得指定索引的附近若干个单词的词条
	输入参数：aIndex为待查单词的偏移量
			  aNum表示一次显示的条数
			  readInfo数组存放单词偏移和解释信息
			  <readInfo.wordListOffset	某单词的偏移量
			   readInfo.dataOffset		某单词的解释信息的偏移量
			   readInfo.dataLength		某单词的解释信息的偏移量到下一个单词的偏移量之间的信息
			   		条数，即为某单词的解释信息条数 >
			  dirct		标示读取单词的方向：1表示从前向后读取，0表示用来获取字典中			
			  			倒数aNum个单词信息
	*******************************************************************/
	public long GetCloseIdxByIndex(long aIndex, int aNum, ReadInfo[] readInfo, int dirct)
	{
		long nOffset, nLength, nErrorCode;
		int pWordPointer;
		int WordDataOffset = 0;
		int OldWordDataOffset = 0;
		int idx = 0;
		
		Reset(false);
		if( !m_bDictionaryOpened )
		{
			return EDictBadDatabase;
		} 
		
		// aIndex must point before the data section, that is, into the header, index or word list.
		if (aIndex < 0 || aIndex >= m_DictionaryHeader.lDataOffset )
		{
			return EDictInvalidIndex;
		}
		
		// Reads enough for aNum+1 records of maximum size, (max length + 3) chars each; with max
		// length 20 and aNum 5 that is 6*46 = 276 bytes.
		nLength = (aNum + 1) * ((m_DictionaryHeader.lMaxWordLength + 2 + 1) * 2);		
		
		//从前向后读取单词
		if (dirct == 1)
		{
			nOffset = aIndex - m_DictionaryHeader.lWordListOffset;
			if( (aIndex + nLength) > m_DictionaryHeader.lWordListLength )
			{
				// Trims the read to the bytes remaining in the word list after nOffset.
				nLength = m_DictionaryHeader.lWordListLength - nOffset;
			}
			
			byte[] pWordListBuffer = new byte[(int)nLength];
			if( pWordListBuffer == null )
			{
				return EDictOutOfMemory;
			}
			nErrorCode = ReadDictionary(aIndex, nLength, pWordListBuffer);
			if( nErrorCode != EDictNoError )
			{
				return nErrorCode;
			}
			
			pWordPointer = 0;		
			
			// The extra pass at idx == aNum stores nothing new; it only reads the next record's
			// data offset so the last entry gets its dataLength.
			for ( idx = 0; idx <= aNum; idx++)
			{
				if( idx != aNum )
				{
					readInfo[idx].wordListOffset = nOffset + pWordPointer + m_DictionaryHeader.lWordListOffset;
				}
				
				char[] word = KByteStream.toCharArray( pWordListBuffer, pWordPointer );

				// An empty word marks the end of the list, and the previous entry falls back to
				// 256 bytes.
				if (word.length == 0)
				{
					if (idx > 0)
					{
						readInfo[idx-1].dataLength = 256;
					}
					break;
				}
				else
				{
					if( idx != aNum )
					{
						readInfo[idx].word = new String(word);
					}
				}			
			
				pWordPointer += ((word.length * 2) + 2);

				WordDataOffset = KByteStream.toInt( pWordListBuffer, pWordPointer, 4);
				
				if( idx > 0 )
				{
					// An entry's explanation length is the gap between its data offset and the
					// next record's.
					readInfo[idx-1].dataLength = WordDataOffset - OldWordDataOffset;
				}
				OldWordDataOffset = WordDataOffset;

				// 下一个单词的信息
				pWordPointer += 4;
				// Stops before a record that would start outside the buffer.
				if( (pWordPointer < 1) || (pWordPointer >= nLength) )
				{
					break;
				}
				else
				{
					if( idx != aNum )
					{
						readInfo[idx].dataOffset = WordDataOffset + m_DictionaryHeader.lDataOffset;
					}
				}
			}
		}
		else if ( dirct == 0 )
		{
			// Backwards mode reads the window that ends at aIndex; if that window would start
			// before the word list, it is clamped to the list start and parsed forwards instead.
			nOffset = aIndex - m_DictionaryHeader.lWordListOffset - nLength;
			if( nOffset < 0 )
			{
				nOffset = 0;
			}
			byte[] pWordListBuffer = new byte[(int)nLength];
			if( pWordListBuffer == null )
			{
				return EDictOutOfMemory;
			}
		
			nErrorCode = ReadDictionary(nOffset + m_DictionaryHeader.lWordListOffset, nLength, pWordListBuffer);
			if( nErrorCode != EDictNoError )
			{
				return nErrorCode;
			}
			
			if (nOffset == 0)
			{
				pWordPointer = 0;
				for ( idx = 0; idx <= aNum; idx++)
				{
					if( idx != aNum )
					{
						readInfo[idx].wordListOffset = pWordPointer + m_DictionaryHeader.lWordListOffset;
					}
				
					char[] word = KByteStream.toCharArray( pWordListBuffer, pWordPointer );

					if (word.length == 0)
					{
						readInfo[idx-1].dataLength = 256;
						break;
					}
					else
					{
						if( idx != aNum )
						{
							readInfo[idx].word = new String(word);
						}
					}			
			
					pWordPointer += ((word.length * 2) + 2);
					WordDataOffset = KByteStream.toInt( pWordListBuffer, pWordPointer, 4);
					if( idx > 0 )
					{
						readInfo[idx-1].dataLength = WordDataOffset - OldWordDataOffset;
					}
					OldWordDataOffset = WordDataOffset;

					// 下一个单词的信息
					pWordPointer += 4;
					if( (pWordPointer < 1) || (pWordPointer >= nLength) )
					{
							break;
					}
					else
					{
						if( idx != aNum )
						{
							readInfo[idx].dataOffset = WordDataOffset + m_DictionaryHeader.lDataOffset;
						}
					}
				}
			}
			else
			{			
				// 从后向前读取单词
				pWordPointer = (int)nLength;
				// Fills readInfo from index aNum-1 down to 0, so the entries end up in list order.
				for ( idx = 0; idx < aNum; idx++)
				{
					char[] word = KByteStream.findPrevWord(pWordListBuffer, pWordPointer);
					// Steps back over the 4-byte data offset that ends the record found before the
					// pointer.
					pWordPointer -= 4;

					if (word.length == 0)
					{
						readInfo[(aNum - idx - 1)].dataLength = 256;
						break;
					}
					else
					{
						readInfo[(aNum - idx - 1)].word = new String(word);
					}
					WordDataOffset = KByteStream.toInt(pWordListBuffer, pWordPointer, 4);
					if( idx == 0 )
					{
						// For the word just before aIndex, the length relies on
						// readInfo[0].dataOffset already holding the absolute data offset of the
						// word at aIndex on entry.
						readInfo[(aNum - idx - 1)].dataLength = (int)(readInfo[0].dataOffset - WordDataOffset) - m_DictionaryHeader.lDataOffset ;
					}
					else
					{
						readInfo[(aNum - idx - 1)].dataLength = (int)(OldWordDataOffset - WordDataOffset);
					}
					OldWordDataOffset = WordDataOffset;
				
					pWordPointer -= ((word.length * 2) + 2);
					// Absolute record start: aIndex minus the bytes between this record and the
					// window's end.
					readInfo[(aNum - idx - 1)].wordListOffset = aIndex + pWordPointer - nLength;
					if( (pWordPointer < 1) || (pWordPointer >= nLength) )
					{
						break;
					}
					else
					{
						readInfo[(aNum - idx - 1)].dataOffset = WordDataOffset + m_DictionaryHeader.lDataOffset;
					}
				}
			}
		}
		// Returns the loop counter as it stood when the loop ended.
		return idx;
	}
	
	// 得到某个词条的解释信息
	public char[] GetExplainByIndex()
    {
		long ErrorCode;
		
        // A zero length, as when no lookup set one, becomes 256 bytes.
        if (g_nWordExplainLen == 0)
		{
			g_nWordExplainLen = 256;
		}
		byte[] pDataPointer = new byte[g_nWordExplainLen];
		
		if( pDataPointer == null )
		{
			return null;
		}
		
		ErrorCode = ReadDictionary(g_nWordDataOffset, g_nWordExplainLen, pDataPointer);
		if( ErrorCode != EDictNoError )
		{
			return null;
		}
        return KByteStream.toCharArray(pDataPointer, 0, g_nWordExplainLen);
    }

	// 得到某个词条的解释信息
	public char[] GetExplainByIndex(long aIndex, int wordExplainLen)
    {
		long ErrorCode;

		byte[] pDataPointer = new byte[wordExplainLen];
	
		System.out.println(wordExplainLen);
		if( pDataPointer == null )
		{
			return null;
		}
		
		ErrorCode = ReadDictionary(aIndex, wordExplainLen, pDataPointer);
		
		System.out.println(ErrorCode);
		if( ErrorCode != EDictNoError )
		{
			return null;
		}
        return KByteStream.toCharArray(pDataPointer, 0, wordExplainLen);
    }

	/*****************************************************************
	功能描述：mappingDict根据当前查询的单词第一个字母查找选择那本字典
	输入参数：str为当前查询单词的第一个字母
	输出参数：输出正确的字典全路径名称
	*******************************************************************/
	public static String mappingDict(String str, int langFlag)
	{		
		StringBuffer strDictName = new StringBuffer();
		int size;
		if (langFlag != 0)
		{
			strDictName.append("/ce/");
			size = strCEList.length;
			int i;
			// Looks for i with strCEList[i] <= str < strCEList[i+1]; when no interval matches, i
			// stops at the last index, so the result is file 10. A query sorting between entries 2
			// and 3 gives "/ce/3_ce.DIC".
			for (i=0; i<size; i++)
			{
				if (i == size-1)
				{
					break;
				}
								
				if ((str.compareTo(strCEList[i])>= 0 )&&(str.compareTo(strCEList[i+1])<0))
				{
					break;
				}
			}				
			strDictName.append(i+1);
			strDictName.append("_ce.DIC");
		}
		else
		{
			// English lookups use the trimmed first character, so "apple" maps to "/ec/a_ec.DIC";
			// an all-blank query throws StringIndexOutOfBoundsException at charAt.
			strDictName.append("/ec/");
			str = str.trim();
			strDictName.append(str.charAt(0));
			strDictName.append("_ec.DIC");
		}	
		System.out.println(strDictName.toString());
		return strDictName.toString();				
	}

}
