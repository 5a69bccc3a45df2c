package fenlerix;

/**
 * Plain holder for nine 16-bit values with no behaviour of its own.
 */
class ShortRecord {
	short first;
	short second;
	short third;
	short fourth;
	short fifth;
	short sixth;
	short seventh;
	short eighth;
	short ninth;
}
