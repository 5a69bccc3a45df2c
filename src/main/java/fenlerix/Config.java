/*
 * Shared static constants: plain int limits, timing values and layout sizes, plus endpoint strings
 * for search and order requests, a gateway host, a server address, a short code and two product
 * code strings. Being static final primitives and strings, they are compile-time constants inlined
 * into each class that reads them, so changing one needs those readers recompiled.
 */
package fenlerix;

public class Config {

    public static final int PAGE_SIZE_LIMIT = 110;
    public static final int RETRY_LIMIT = 20;
    public static final int LIST_PAGE_SIZE = 50;
    public static final int BUFFER_CAPACITY = 200;
    public static final int INITIAL_BUFFER_SIZE = 200;
    public static final int FULL_TIMEOUT_MS = 1000;
    public static final int SHORT_TIMEOUT_MS = 2000;
    public static final int CONNECT_TIMEOUT_MS = 2000;
    public static final int READ_TIMEOUT_MS = 3000;
    public static final int POLL_INTERVAL_MS = 1000;
    public static final int MAX_MENU_ITEMS = 27;
    public static final int MENU_PADDING = 8;
    public static final int ICON_SIZE = 20;
    public static final int ROW_HEIGHT = 20;

    /**
     * The two URL values end in '?', so appending name=value pairs directly yields a complete
     * query string.
     */
    public static final String SEARCH_URL =
            "http://10.0.0.172:80/cgi-bin/test.pl?";
    public static final String GATEWAY_HOST =
            "java1.gateway.example:8080";
    public static final String SERVER_ADDRESS =
            "10.0.0.172:80";
    public static final String ORDER_URL =
            "http://10.0.0.172:80/cgi-bin/test2.pl?";
    public static final String SHORT_CODE =
            "12345";
    public static final String PRODUCT_CODE_DY = "DY";
    public static final String PRODUCT_CODE_TD = "TD";

}
