/*
 * Declares one operation that takes a string and returns no result.
 */
package fenlerix;

public interface TextHandler
{
   public void handleText(String text);
}
