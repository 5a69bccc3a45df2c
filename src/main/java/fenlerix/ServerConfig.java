/*
 * Holds compile-time constants: the starting sizes of the canvas's text and audio buffers, the
 * pixel layout measures that DictionaryCanvas uses, and server addresses, query prefixes and tags.
 */
package fenlerix;

public class ServerConfig {
    public static final int MAX_RETRIES = 110;
    public static final int PORT_NUMBER_SMALL = 20;
    public static final int PORT_TIMEOUT_SHORT = 50;
    public static final int PAGE_SIZE_SMALL = 200;
    public static final int PAGE_SIZE_MEDIUM = 200;
    public static final int BUFFER_SIZE_SMALL = 1000;
    public static final int BUFFER_SIZE_MEDIUM = 2000;
    public static final int TEXT_BUFFER_SIZE = 2000;
    public static final int AUDIO_BUFFER_SIZE = 3000;
    public static final int TIMEOUT_MILLIS = 1000;
    /**
     * TEXT_INDENT less 5 gives the 36-pixel text start in DictionaryCanvas, and HEADER_HEIGHT sets
     * how many rows fit below the title band.
     */
    public static final int TEXT_INDENT = 41;
    public static final int SCROLL_BAR_MARGIN = 13;
    public static final int HEADER_HEIGHT = 25;
    public static final int ROW_HEIGHT_EXTRA = 25;
    // 服务地址
    public static final String SEARCH_URL = "http://10.0.0.172:80/cgi-bin/test.pl?";
    public static final String SERVER_HOST = "dict.example:8080";
    public static final String SERVER_ADDRESS = "10.0.0.172:80";
    public static final String SEARCH_URL_ALT = "http://10.0.0.172:80/cgi-bin/test2.pl?";
    public static final String DEFAULT_CODE = "12345";
    public static final String TAG_DY = "DY";
    public static final String TAG_TD = "TD";
}
