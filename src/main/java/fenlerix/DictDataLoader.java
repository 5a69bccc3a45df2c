/*
 * Reads a dictionary index resource and, through it, one word's sound data from a numbered sound
 * resource, with every number decoded little-endian. loadIndex builds a WordNode whose children
 * hold each index entry's word and two ints. loadVoiceData picks the sound resource by where the
 * word sorts among those children, walks a node tree with findWordListOffset and then a sorted
 * word list with findVoiceOffset, and reads the bytes. Both helpers share readOffset, the stream's
 * absolute byte position, so they must run in that order on one stream.
 */
package fenlerix;

import java.io.DataInputStream;
import java.io.InputStream;

class DictDataLoader {
	final static int BYTE_BASE = 0x100;

	int indexSize = 0;
	int readOffset=0; // 目前读取的偏移量

	/**
	 * Each byte is lifted into 0..255 before shifting; e.g. bytes 0x10, 0x01, 0, 0 give 16 + (1 <<
	 * 8) = 272. A failed read leaves the buffer zeroed, which gives 0.
	 */
	static int readInt(DataInputStream dis) {
		int result = 0;

		byte bytes[] = new byte[4];
		int ins[] = new int[4];

		try {
			dis.read(bytes);
		} catch (Exception e) {
			System.out.println("xInt error");
		}

		for (int i = 0; i < 4; ++i)
			if (bytes[i] < 0)
				ins[i] = bytes[i] + BYTE_BASE;
			else
				ins[i] = bytes[i];

		result = ins[0] + (ins[1] << 8) + (ins[2] << 16) + (ins[3] << 24);

		return result;
	}

	/**
	 * Masking with 0xFF keeps a negative byte from sign-extending into the char.
	 */
	static char readChar(DataInputStream dis) {
		char result;
		byte bytes[] = new byte[2];

		try {
			dis.read(bytes);
		} catch (Exception e) {
			System.out.println("xInt error");
		}

		result = (char) ((bytes[0] & 0xFF) + ((bytes[1] & 0xFF) << 8));

		return result;
	}

	/**
	 * A word of n chars consumes (n + 1) * 2 bytes, the count findVoiceOffset adds to readOffset.
	 */
	static String readWcs(DataInputStream dis) {
		char ch;
		StringBuffer buffer = new StringBuffer();

		try {
			while ((ch = readChar(dis)) != 0)
				buffer.append(ch);
		} catch (Exception e) {
			System.out.println("freadWCS error");
		}

		return buffer.toString();
	}

	public WordNode loadIndex(String name) {
		DataInputStream dis;
		InputStream stream;
		WordNode table = null;
		int indexCount;

		// 读取目录的索引项.
		stream = this.getClass().getResourceAsStream(name);
		// Only a missing resource returns null; a read error still returns the partly filled node.
		if (stream == null)
			return null;
		dis = new DataInputStream(stream);

		table = new WordNode();
		try {
			dis.skipBytes(64); // 跳过64字节系统保留.
			indexCount = readInt(dis); // 读取索引项总数
			table.count = indexCount;
			table.children = new WordEntry[indexCount];
			table.text = name;

			for (int ii = 0; ii < indexCount; ++ii) {
				table.children[ii] = new WordEntry();

				table.children[ii].word = readWcs(dis);
				table.children[ii].index = readInt(dis);
				table.children[ii].size = readInt(dis);
			}
			stream.close();

		} catch (Exception e) {
			System.out.println("LoadBlock error");
		}

		return table;
	}

	//--- 查找声音文件的所有函数

	// 根据索引表etb找到单词str所在的声音文件, 按类型etype读取其声音数据
	byte[] loadVoiceData(String str, WordNode etb, int etype) {

		DataInputStream dis;
		InputStream stream;
		int charIndex = 0;
		int index;
		int offset = 0;
		byte[] data = null;

		String voiceFileName;

		if ((str.length() <= 0) || (etb == null))
			return null;

		// 找到对应 的声音文件索引.
		for (index = 0; index < etb.count; ++index)
			if (str.compareTo(etb.children[index].word) < 0)
				break;

		{
			// 找到对应 声音文件的名字.
			String partStr = etb.text.substring(0, etb.text.length()-3);
			// index is the position of the first entry whose word sorts after str, or count when
			// none does. The name drops the last three characters of the index name and appends
			// "v0" plus one digit, "v" plus two digits, or three bare digits; e.g. text "d.idx"
			// and index 7 give "d.v07".
			String indexStr = Integer.toString(index);
			StringBuffer strBuffer = new StringBuffer(partStr);
			switch (indexStr.length()) {
			case 1:
				strBuffer.append("v");
				strBuffer.append("0");
				strBuffer.append(indexStr);
				break;

			case 2:
				strBuffer.append("v");
				strBuffer.append(indexStr);
				break;

			case 3:
				strBuffer.append(indexStr);
				break;

			default:
				break;
			}

			voiceFileName = strBuffer.toString();
        }

		// 打开声音文件
		stream = this.getClass().getResourceAsStream(voiceFileName);
		dis = new DataInputStream(stream);

		try {
			dis.skipBytes(4); // 1-4
			charIndex = readInt(dis); // 5-8
			// The header fills bytes 1-8, so the tracked position starts at 8.
			readOffset = 8;

			// 读取单词列表的主干部分数据
			index = this.findWordListOffset(dis, str, charIndex, etype, 0 );

			if (index <= 0) {
				stream.close();
				return null;
			}

			// 读取声音数据的长度
			offset = findVoiceOffset(dis, str, index );

			if (offset <= 0) {
				stream.close();
				return null;
			}

			data = new byte[offset];

			dis.readFully(data);
			dis.close();
			stream.close();

		} catch (Exception e) {
			System.out.println("PickVoiceData error");
		}

		return data;
	}
		
	// dis 输入流, str 查询单词, num 要读取的节点个数, etype 剩余的查找层数, cur 当前比较的字符位置
	int findWordListOffset(DataInputStream dis, String str, int num, int etype, int cur ) {

		// Reads num 12-byte nodes and takes the first whose depth is at least the char at cur (0
		// past the word's end), skipping forward to that node's weight, an absolute position. At
		// the last level (etype 1) frequency is returned as the word-list length; otherwise it is
		// the node count of the next level. Returns -1 for num <= 0, and 0 when no node matches or
		// reading fails.
		int i;
		SearchNode[] sunit = null;
		char key = 0;

		if (num <= 0)
			return -1;

		sunit = new SearchNode[num];
		if ((str.length() > cur))
			key = str.charAt(cur);
		try {
			for (i = 0; i < num; ++i) {
				sunit[i] = new SearchNode();
				sunit[i].depth = readInt(dis);
				sunit[i].frequency = readInt(dis);
				sunit[i].weight = readInt(dis);

				readOffset+=12;
				
				// 可以找到. 直接退出
				if (key <= sunit[i].depth) {
					if (etype == 1) {
						dis.skipBytes(sunit[i].weight - readOffset);
						readOffset = sunit[i].weight;
						return sunit[i].frequency;
					} else {
						dis.skipBytes(sunit[i].weight - readOffset);
						readOffset = sunit[i].weight;

						return findWordListOffset(dis, str, sunit[i].frequency, etype - 1, cur + 1);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("GetWordListOffset error");
		}
		return 0;

	}

	//---------------------------------------------------------
	// 在单词列表中查找word, 返回其声音数据的长度, 并把流定位到声音数据处.
	int findVoiceOffset(DataInputStream dis, String word, int offset) {
		// Each entry is a word, a data length and an absolute data position; because the list is
		// sorted, meeting a greater word ends the search with -1. On a match the stream is moved
		// to the data and its length returned.
		int i;
		int result;
		int cst;
		String fwcs;

		try {
			for (i = 0; i < offset; ++i) {
				fwcs = readWcs(dis);
				readOffset += (fwcs.length() + 1)*2;

				result = readInt(dis);
				readOffset += 4;
				
				cst = readInt(dis);
				readOffset += 4;

				//找到偏移的位置.
				if (word.compareTo(fwcs) == 0) {
					dis.skipBytes(cst - readOffset);
					readOffset = cst;

					return result;
				} else if (fwcs.compareTo(word) > 0) {

					return -1;
				}
			}
		}

		catch (Exception e) {
			System.out.println("GetVoiceOffset error");
		}
		return -1;
	}

}
