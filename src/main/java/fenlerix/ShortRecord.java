/*
 * Plain holder of nine short fields with no behaviour.
 */
package fenlerix;

class ShortRecord {
	short start;
	short end;
	short x;
	short width;
	short height;
	short type;
	short param;
	short row;
	short textIndex;
}
