package fenlerix;

/**
 * Both indexes are shorts, so neither can hold more than 32767.
 */
class IndexEntry {
    short startIndex;   //该词开始时的索引号
    short endIndex;     //该词结束时的索引号

    int kind;           //the line's NODE_* kind
}
