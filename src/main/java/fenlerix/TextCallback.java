/*
 * Declares one operation that is handed a string of text.
 */
package fenlerix;

public interface TextCallback
{
   void onText(String text);
}
