package motorola.fenlerix;

import javax.microedition.rms.RecordComparator;

//This is a Comparator
class Comparator
    implements RecordComparator
{
    public int compare(byte[] rec1, byte[] rec2) //Compare the two records.
        //Return: can be EQUIVALENT (0), PRECEDES (-1), FOLLOWS (1)
    {
        // Records are decoded with the platform default charset, so ordering follows that
        // decoding, not raw byte order.
        String str1 = new String(rec1);
        String str2 = new String(rec2);
        int value = str1.compareTo(str2);
        if(value == 0)
            return RecordComparator.EQUIVALENT;//same
        else if(value < 0)
            return RecordComparator.PRECEDES;//before
        else
            return RecordComparator.FOLLOWS;//after
    }

}
