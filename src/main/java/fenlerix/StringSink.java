/*
 * Declares one operation that receives a string and returns nothing.
 */
package fenlerix;

public interface StringSink
{
   void accept(String s);
}
