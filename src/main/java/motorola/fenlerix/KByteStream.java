/*
 * Static helpers that decode bytes stored low byte first into chars, shorts, ints and char arrays.
 * The char-array methods pair every two bytes into one char: one reads a fixed length, one reads
 * up to a 0x0000 terminator, and findPrevWord scans backward for terminated text ending before an
 * offset. A range past the array's end makes toCharArray with a length, toInt, toShort and toChar
 * return null, -1, -1 and 0.
 */
package motorola.fenlerix;

class KByteStream {

    /**
     * Convert a byte array to a char array
     * @param byaTemp
     * @param nOff
     * @param nLen
     */
    public static char[] toCharArray(byte[] byaTemp, int nOff, int nLen) {
        int nSourceLen = byaTemp.length;
        
        if (nSourceLen < nOff + nLen) {
            return null;
        }
        
        // An odd length gets one extra char: 3 bytes give 2 chars.
        char[] chaRes = new char[nLen / 2 + nLen % 2];
        
        // For even i the char is cleared and the high byte at i+1 goes in; the odd step shifts it
        // up and ORs in the low byte at i-1, so bytes 0x41, 0x00, 0x42 with nLen 3 give U+0041 and
        // then U+0042.
        for (int i = 0; i < nLen; ++ i) {
            if (i % 2 == 0)
                chaRes[i / 2] = 0;
            
            // A last byte with no partner becomes the low byte of its own char.
            if (i % 2 == 0 && i == nLen - 1) {  
                int nTemp = byaTemp[nOff + i];
                nTemp &= 0xFF;
                chaRes[i / 2] |= nTemp;
            } else {
                chaRes[i / 2] <<= 8;
                
                int nTemp = byaTemp[nOff + i + (i % 2 == 0 ? 1 : -1)];
                nTemp &= 0xFF;
                
                chaRes[i / 2] |= nTemp;
            }
        }
        
        return chaRes;
    }

    /**
     * Convert some bytes to a int
     * @param byaTemp
     * @param nOff
     * @param nLen
     */
    public static int toInt(byte[] byaTemp, int nOff, int nLen) {
        // At most 4 bytes, all an int holds; the loop reads from the last byte back, so bytes
        // 0x34, 0x12 give 0x1234.
        if (nLen > 4) nLen = 4;
        if (byaTemp.length < nOff + nLen) return -1;
        
        int nRes = 0;
        
        for (int i = 0; i < nLen; ++ i) {
            nRes <<= 8;
            int nTemp = byaTemp[nOff + nLen - 1 - i];
            nTemp &= 0xFF;
            
            nRes |= nTemp;
        }
        
        return nRes;
    }
    
    public static short toShort(byte[] byaTemp, int nOff, int nLen) {
        // Same read capped at 2 bytes; bytes 0xFF, 0xFF give -1, the same value returned for an
        // out-of-range request.
        if (nLen > 2) nLen = 2;
        if (byaTemp.length < nOff + nLen) return -1;
        
        short sRes = 0;
        
        for (int i = 0; i < nLen; ++ i) {
            sRes <<= 8;
            int nTemp = byaTemp[nOff + nLen - 1 - i];
            nTemp &= 0xFF;
            
            sRes |= nTemp;
        }
        
        return sRes;
    }
    
    public static char toChar(byte[] byaTemp, int nOff, int nLen) {
        if (nLen > 2) nLen = 2;
        // Char 0 for an out-of-range request; otherwise up to two bytes are read low byte first.
        if (byaTemp.length < nOff + nLen) return 0;
        
        char chRes = 0;
        
        for (int i = 0; i < nLen; ++ i) {
            chRes <<= 8;
            int nTemp = byaTemp[nOff + nLen - 1 - i];
            nTemp &= 0xFF;
            
            chRes |= nTemp;
        }
        
        return chRes;
    }
    
    /**
     * Convert a byte array to a char array
     * @param byaTemp
     * @param nOff
     */
    public static char[] toCharArray(byte[] byaTemp, int nOff) {
        int nSourceLen = byaTemp.length;
        
        int nLen = nSourceLen - nOff;
        // Uses the rest of the array from nOff, cut to an even length; fewer than two bytes left
        // gives null.
        nLen -= nLen % 2;
        
        if (nLen <= 0) {
            return null;
        }
        
        //fix the length
        int i = 0;
        // Stops at the first 0x0000 pair, which ends the text; a pair right at nOff yields an
        // empty array.
        for (; i < nLen; i += 2) {
            if (byaTemp[nOff + i] == 0 && byaTemp[nOff + i + 1] == 0) {
                break;
            }
        }
        
        nLen = i;
        
        // nLen is even here, so every char takes two bytes and the lone-byte branch is not
        // reached.
        char[] chaRes = new char[nLen / 2 + nLen % 2];
        
        for (i = 0; i < nLen; ++ i) {
            if (i % 2 == 0)
                chaRes[i / 2] = 0;
            
            if (i % 2 == 0 && i == nLen - 1) {  
                int nTemp = byaTemp[nOff + i];
                nTemp &= 0xFF;
                chaRes[i / 2] |= nTemp;
            } else {
                chaRes[i / 2] <<= 8;
                
                int nTemp = byaTemp[nOff + i + (i % 2 == 0 ? 1 : -1)];
                nTemp &= 0xFF;
                
                chaRes[i / 2] |= nTemp;
            }
        }
        
        return chaRes;
    }
    
    public static char[] findPrevWord(byte[] byaTemp, int nOff) {
        int nSourceLen = byaTemp.length;
        
        // The scan starts 4 bytes before nOff; an offset of 4 or less gives null.
        if (nOff > 4) {
            nOff -= 4;
        } else {
            return null;
        }
        
        int nLen = nSourceLen - nOff;
        nLen -= nLen % 2;
        
        if (nLen <= 0) {
            nOff = nLen - 2;
            if (nOff < 0) {
                return null;
            }
        }
        
        boolean bTemp = true;
        int nEnd = -1;
        int nStart = -1;
        
        // Aligned down to an even offset so each step reads one whole two-byte char.
        if (nOff % 2 != 0) {
            --nOff;
        }
        
        int i = 0;
        // Walking backward, the first 0x0000 char fixes nEnd; after it, the next char below 0x20
        // marks the text start just past it. The start test runs before the end test, so the
        // terminator is not taken as the start. Example: bytes 0A 00 41 00 42 00 00 00 with nOff
        // 10 scan from 6: nEnd is 6, then the 0x000A char at 0 sets nStart 2, giving "AB".
        for (i = nOff; i >= 0; i -= 2) {
            int nTemp = (byaTemp[i] & 0xFF) + (byaTemp[i + 1] & 0xFF) * 256;
            
            if (nTemp >= 0 && nTemp < 0x20 && nEnd != -1) {
                if (bTemp) {
                    nStart = i + 2;
                    break;
                }
            }            
            
            if (byaTemp[i] == 0 && byaTemp[i + 1] == 0 && nEnd == -1) {
                nEnd = i;
            }
        }
        
        // null unless both an end and a start were found.
        if (nEnd != -1 && nStart != -1) {
            nLen = nEnd - nStart;
            char[] chaRes = new char[nLen / 2 + nLen % 2];
            
            for (i = 0; i < nLen; ++ i) {
                if (i % 2 == 0)
                    chaRes[i / 2] = 0;
                
                if (i % 2 == 0 && i == nLen - 1) {  
                    int nTemp = byaTemp[nStart + i];
                    nTemp &= 0xFF;
                    chaRes[i / 2] |= nTemp;
                } else {
                    chaRes[i / 2] <<= 8;
                    
                    int nTemp = byaTemp[nStart + i + (i % 2 == 0 ? 1 : -1)];
                    nTemp &= 0xFF;
                    
                    chaRes[i / 2] |= nTemp;
                }
            }
            
            return chaRes;
        }
        
        return null;
    }
}
