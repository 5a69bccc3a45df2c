package javax.wireless.messaging;

/**
 * Stand-in for the phone's WMA (JSR-120) API: only the members the online dictionary calls.
 */
public interface TextMessage extends Message {

    void setPayloadText(String text);
}
