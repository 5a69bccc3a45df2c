package javax.wireless.messaging;

/**
 * Stand-in for the phone's WMA (JSR-120) API, which no registry serves: only the members the
 * online dictionary calls. Not part of the MIDlet jar; the phone has its own.
 */
public interface Message {

    void setAddress(String address);
}
