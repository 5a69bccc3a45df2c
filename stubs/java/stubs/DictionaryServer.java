package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the online dictionary's server, which no registry serves: an HTTP server on
 * 127.0.0.1 answering the word and voice requests of fenlerix.DictionaryLookup from the word file
 * stubs/words.txt. Word replies are UTF-16LE with a BOM: the entry's segments each ended by '§', a
 * fuzzy list ('¦' then words separated by ';') for a '?' / '*' pattern or a near miss, or "Unkn".
 * A voice reply is a WAV of the word spoken by espeak-ng. It also stands in for the trial and
 * billing: the first month is free, so lookups are served; started as trial-over it answers "Regi"
 * to every lookup, and no SMS makes it paid.
 *
 * Run: DictionaryServer [--trial-over] [main class [its arguments...]]; with a main class (such as
 * MicroEmulator's org.microemu.app.Main) it then runs that class in the same JVM.
 */
public class DictionaryServer {

    public static final int PORT = 8765;

    /** The queries asked, "word:" or "voice:" first, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, String> entries = new LinkedHashMap<String, String>();
    private final boolean trialOver;
    private final HttpServer server;

    public DictionaryServer(String wordFile, boolean trialOver) throws IOException {
        this.trialOver = trialOver;
        readWords(wordFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/word", this::word);
        server.createContext("/voice", this::voice);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void readWords(String wordFile) throws IOException {
        String head = null;
        StringBuilder reply = new StringBuilder();
        List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get(wordFile), StandardCharsets.UTF_8));
        lines.add("");
        for (String line : lines) {
            if (head == null && line.startsWith("#")) {
                continue;
            }
            if (line.trim().isEmpty()) {
                if (head != null) {
                    entries.put(head, reply.toString());
                }
                head = null;
                reply.setLength(0);
            } else if (head == null) {
                head = line.trim();
            } else {
                reply.append(line).append('§');
            }
        }
    }

    private void word(HttpExchange exchange) throws IOException {
        String word = terms(exchange.getRequestURI().getRawQuery());
        requests.add("word:" + exchange.getRequestURI().getRawQuery());
        String reply = trialOver ? "Regi" : answer(word);
        send(exchange, utf16(reply));
    }

    private void voice(HttpExchange exchange) throws IOException {
        String word = terms(exchange.getRequestURI().getRawQuery());
        requests.add("voice:" + exchange.getRequestURI().getRawQuery());
        String entry = entries.get(word);
        if (trialOver) {
            send(exchange, utf16("Regi"));
        } else if (entry == null || entry.indexOf("§&") < 0 && !entry.startsWith("&")) {
            send(exchange, utf16("Unkn"));
        } else {
            send(exchange, speak(word));
        }
    }

    /** The reply text for a word: its entry, a fuzzy list, or "Unkn". */
    public String answer(String word) {
        if (word.indexOf('?') < 0 && word.indexOf('*') < 0 && entries.containsKey(word)) {
            return entries.get(word);
        }
        Pattern pattern = Pattern.compile(Pattern.quote(word).replace("?", "\\E.\\Q").replace("*", "\\E.*\\Q"));
        StringBuilder list = new StringBuilder();
        for (String head : entries.keySet()) {
            if (pattern.matcher(head).matches() || distance(head, word) <= (word.length() > 4 ? 2 : 1)) {
                list.append(list.length() == 0 ? "¦" : ";").append(head);
            }
        }
        return list.length() == 0 ? "Unkn" : list.toString();
    }

    /** The word of a query "terms=...&code=Gb|China", decoded as DictionaryLookup encodes it. */
    public static String terms(String query) {
        String terms = "";
        String code = "Gb";
        for (String part : query.split("&")) {
            if (part.startsWith("terms=")) {
                terms = part.substring("terms=".length());
            } else if (part.startsWith("code=")) {
                code = part.substring("code=".length());
            }
        }
        if (code.equals("China")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i + 2 < terms.length() && terms.charAt(i) == 'z'; i += 3) {
                bytes.write(Integer.parseInt(terms.substring(i + 1, i + 3), 16));
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        return terms.replace("%20", " ").replace("%3F", "?");
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + cost);
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    private static byte[] utf16(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] reply = new byte[body.length + 2];
        reply[0] = (byte) 0xFF;
        reply[1] = (byte) 0xFE;
        System.arraycopy(body, 0, reply, 2, body.length);
        return reply;
    }

    private static byte[] speak(String word) throws IOException {
        File wav = File.createTempFile("voice", ".wav");
        try {
            Process process = new ProcessBuilder("espeak-ng", "-w", wav.getPath(), word).start();
            if (process.waitFor() != 0) {
                throw new IOException("espeak-ng failed for " + word);
            }
            return Files.readAllBytes(wav.toPath());
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            wav.delete();
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        boolean trialOver = args.length > 0 && args[0].equals("--trial-over");
        new DictionaryServer("stubs/words.txt", trialOver);
        System.out.println("dictionary server on 127.0.0.1:" + PORT + (trialOver ? " (trial over)" : ""));
        int first = trialOver ? 1 : 0;
        if (args.length > first) {
            String[] rest = new String[args.length - first - 1];
            System.arraycopy(args, first + 1, rest, 0, rest.length);
            Class.forName(args[first]).getMethod("main", String[].class).invoke(null, (Object) rest);
        }
    }
}
