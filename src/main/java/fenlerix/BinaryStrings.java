/*
 * Static helpers decode little-endian integers and text from a byte array at a given offset, and
 * share no state. The integer readers assemble up to four, or two, bytes from the highest address
 * down and return a sentinel instead of throwing when the range overruns the array. The string
 * readers pair each low and high byte into one char, scanning forward for a zero terminator or, in
 * findString, backward for a terminator and the control character before the text.
 */
package fenlerix;

class BinaryStrings
{
   // encoding is the byte width of one character (1 or 2); reads up to a zero terminator
   public static String readString(byte[] dataArr, int pos, int encoding)
   {
      int i;
      // Stops at a terminator of encoding zero bytes or when fewer than encoding bytes remain, so
      // unterminated text runs to the array end; encoding 2 over 41 00 42 00 00 00 stops at pos +
      // 4 and yields "AB".
      for(i = pos; i + encoding <= dataArr.length; i += encoding)
         if(encoding == 1 && dataArr[i] == 0)
            break;
         else if(encoding == 2 && dataArr[i] == 0 && dataArr[i + 1] == 0)
            break;
         else if(encoding < 1 || encoding > 2)
            return "";
      char[] chars = new char[(i - pos) / encoding];
      for(i = 0; i < chars.length; i++)
      {
         chars[i]          |= (dataArr[pos + i * encoding] & 0xFF);
         if(encoding == 2) chars[i] |= (dataArr[pos + i * encoding + 1] & 0xFF) << 8;
      }
      return new String(chars);
   }

   // Decodes length bytes of little-endian UTF-16; a trailing odd byte becomes its own char
   public static char[] readCharArray(byte[] dataArr, int pos, int length)
   {
      if(dataArr.length < pos + length)
         return null;
      char[] chars = new char[length / 2 + (length % 2)];
      for(int i = 0; i < length; i++)
      {
         // Even i clears the slot and stores the following byte; odd i shifts it up and adds the
         // preceding byte, so bytes 41 00 end as 0x0041.
         if(i % 2 == 0)
            chars[i / 2] = 0;
         if(i % 2 == 0 && i == length - 1)
            chars[i / 2]      |= (dataArr[pos + i] & 0xFF);
         else
         {
            chars[i / 2]       = (char)(chars[i / 2] << 8);
            chars[i / 2]      |= (dataArr[pos + i + (i % 2 == 0 ? 1 : -1)] & 0xFF);
         }
      }
      return chars;
   }

   public static int readInt(byte[] dataArr, int pos, int length)
   {
      if(length > 4)
         length = 4;
      if(dataArr.length < pos + length)
         return -1;
      int ret = 0;
      for(int i = 0; i < length; i++)
      {
         // Walking from the last byte back makes the first byte least significant: bytes 34 12
         // with length 2 give 0x1234, and length 0 gives 0.
         ret <<= 8;
         ret |= dataArr[pos + length - 1 - i] & 0xFF;
      }
      return ret;
   }

   public static short readShort(byte[] dataArr, int pos, int length)
   {
      if(length > 2)
         length = 2;
      if(dataArr.length < pos + length)
         return -1;
      short ret = 0;
      for(int i = 0; i < length; i++)
      {
         // The compound shift narrows back to short, so a two-byte value with its top bit set
         // comes out negative.
         ret <<= 8;
         ret |= dataArr[pos + length - 1 - i] & 0xFF;
      }
      return ret;
   }

   public static char readChar(byte[] dataArr, int pos, int length)
   {
      if(length > 2)
         length = 2;
      if(dataArr.length < pos + length)
         return 0;
      char ret = 0;
      for(int i = 0; i < length; i++)
      {
         ret <<= 8;
         ret |= dataArr[pos + length - 1 - i] & 0xFF;
      }
      return ret;
   }

   // Reads a zero-terminated little-endian UTF-16 string starting at pos
   public static char[] readUnicodeString(byte[] dataArr, int pos)
   {
      int limit = dataArr.length - pos;
      // Only whole byte pairs are scanned; with none left the result is null, and without a 00 00
      // pair the text runs to the last whole pair.
      limit -= limit % 2;
      if(limit <= 0)
         return null;
      int end;
      for(end = 0; end < limit; end += 2)
         if(dataArr[pos + end] == 0 && dataArr[pos + end + 1] == 0)
            break;
      char[] chars = new char[end / 2 + (end % 2)];
      for(int i = 0; i < end; i++)
      {
         if(i % 2 == 0)
            chars[i / 2] = 0;
         if(i % 2 == 0 && i == end - 1)
            chars[i / 2]      |= (dataArr[pos + i] & 0xFF);
         else
         {
            chars[i / 2]       = (char)(chars[i / 2] << 8);
            chars[i / 2]      |= (dataArr[pos + i + (i % 2 == 0 ? 1 : -1)] & 0xFF);
         }
      }
      return chars;
   }

   // Scans backwards from pos - 4 for a zero-terminated UTF-16 string that follows a control character
   public static char[] findString(byte[] dataArr, int pos)
   {
      if(pos <= 4)
         return null;
      // The terminator must lie at or before pos - 4, aligned down to even; fewer than two bytes
      // from there gives null.
      pos -= 4;
      int end = dataArr.length - pos;
      end -= end % 2;
      if(end <= 0)
      {
         pos = end - 2;
         if(pos < 0)
            return null;
      }
      int start = -1, finish = -1;
      boolean validStart = true;
      if(pos % 2 != 0)
         pos--;
      // The nearest 00 00 pair below becomes start, and the next lower pair under 32 sets finish;
      // bytes 01 00 48 00 69 00 00 00 with pos 10 give start 6, finish 2 and "Hi".
      for(int i = pos; i >= 0; i -= 2)
      {
         int temp = (dataArr[i] & 0xFF) + ((dataArr[i + 1] & 0xFF) * 256);
         if(temp >= 0 && temp < 32 && start != -1 && validStart)
         {
            finish = i + 2;
            break;
         }
         if(dataArr[i] == 0 && dataArr[i + 1] == 0 && 
            start == -1)
            start = i;
      }
      if(start == -1 || finish == -1)
         return null;
   
      char[] unicodeString = new char[(start - finish) / 2 + ((start - finish) % 2)];
      for(int i = 0; i < (start - finish); i++)
      {
         if(i % 2 == 0)
            unicodeString[i / 2] = 0;
         if(i % 2 == 0 && i == (start - finish) - 1)
            unicodeString[i / 2]      |= (dataArr[finish + i] & 0xFF);
         else
         {
            unicodeString[i / 2]       = (char)(unicodeString[i / 2] << 8);
            unicodeString[i / 2]      |= (dataArr[finish + i + (i % 2 == 0 ? 1 : -1)] & 0xFF);
         }
      }
      return unicodeString;
   }
}
