/*
 * Declares one operation that takes no arguments and returns nothing.
 */
package fenlerix;

public interface Action
{
   void run();
}
