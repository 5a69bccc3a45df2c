/*
 * Holds one index entry: a two-character key with an integer offset.
 */
package motorola.fenlerix;

class XD_IndexItem {			//index items
	char[] wIndex = new char[2];
	int dwOffset;
}
