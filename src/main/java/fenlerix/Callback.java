/*
 * Declares one parameterless operation that is invoked and returns no value.
 */
package fenlerix;

public interface Callback
{
   void invoke();
}
