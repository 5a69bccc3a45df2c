/*
 * Looks up one word over HTTP and shows the reply, letting the user store it in the local user
 * dictionary. The constructor shows a waiting form, then creates and starts an HttpConnecting
 * thread, whose own constructor encodes the word into a query URL. That thread reads the whole
 * reply, parses it into a WordLine stored back on the owner, and makes an ExplainScreen current
 * whose commands come back to commandAction. The owner's isRunning flag is shared with the thread:
 * returning from the waiting form clears it through stopConnecting, so a reply that arrives later
 * is not shown.
 */
package motorola.fenlerix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

class GPRSDict implements CommandListener
{
    //word_flag: English-Chinese or Chinese-English
    private int g_langFlag;

    private Display display;
    /**
     * Screen the user goes back to on return, on an empty reply and on any failure in the worker
     * thread.
     */
    private MainCanvas backScreen;
    private ExplainScreen explainscr;
    private HttpConnecting httpConnect;

    private Form imageForm;
    /**
     * Set true once the thread is started and cleared only by stopConnecting; run changes screens
     * only while it is still true.
     */
    private boolean isRunning;

    private String addressGPRS;
    private static final String STRING_ADDRESS = "http://202.108.95.100";
    private static final String STRING_FENDER = "/CGI/PowerWordS.pl?";

    private String findWord;//find which word?

    /**
     * Replaced by the parsed reply in run; the save command writes whichever WordLine is held here
     * at that moment.
     */
    private WordLine g_WordLine;//return from the network.
    private UserDict userDict;//save the word to local

    /**
     * Kept so the worker thread can pass this object to the ExplainScreen as its command listener.
     */
    private CommandListener comdListener;//this object

    //Connect to network to find the word and save to local
    GPRSDict(Display _display, String _findword,
             MainCanvas _screen, String _address, int _langFlag)
    {
        display = _display;
        findWord = _findword;
        backScreen = _screen;
        System.out.println(_langFlag);

        // A null or empty address falls back to the built-in server; otherwise only the scheme is
        // prefixed, so the caller supplies host and optional port.
        if(_address == null || _address.length() == 0)
            addressGPRS = STRING_ADDRESS;
        else
            addressGPRS = "http://" + _address;

        g_langFlag = _langFlag;

        g_WordLine = new WordLine();
        userDict = new UserDict();

        comdListener=this;

        // The waiting form is made current before the thread starts, so a fast reply that sets the
        // explanation screen is not then covered by it.
        showSearchingScreen();

        // The request URL is built in the thread's constructor, on this thread, from addressGPRS
        // and this object's encoding helpers.
        httpConnect = new HttpConnecting(this, findWord, g_langFlag);
        httpConnect.start();
        isRunning = true;
    }

    //Handle the commands of the explanation screen and the searching screen
    public void commandAction(Command c, Displayable s)
    {
        // Commands are routed by screen first because both screens use the same fenlerix.cmdret.
        if(s==explainscr)
        {
            if(c==fenlerix.cmdret)
            {
                backScreen.setString(null);
                display.setCurrent(backScreen);
            }
            else if(c==fenlerix.cmdsave)
            {
                fenlerix.ShowAlert(display, "\u91d1\u5c71\u8bcd\u9738", "\u6b63\u5728\u5c06\u5355\u8bcd\u7684\u89e3\u91ca\u4fdd\u5b58\u5230\u7528\u6237\u8bcd\u5178\u4e2d...");
                //Save the records from website
                userDict.writeUserDict(g_WordLine, g_langFlag);
                // Removing the save command after one save keeps the same explanation from being
                // written to the user dictionary twice.
                explainscr.removeCommand(fenlerix.cmdsave);
            }
        }
        else if(s==imageForm)
        {
            if(c==fenlerix.cmdret)
            {
                // Closes the stream and connection the thread may be using and clears isRunning,
                // so run discards whatever it reads afterwards.
                httpConnect.stopConnecting();
                if(httpConnect != null)
                    httpConnect = null;
                display.setCurrent(backScreen);//back to the back screen
            }
        }
    }

    // Display the searching screen while waiting for the network
    private void showSearchingScreen()
    {
        imageForm = new Form("\u91d1\u5c71\u8bcd\u9738");
        try
        {
            // If loading the icon or building the form throws, the error is only printed and the
            // form is never made current, leaving the previous screen in place.
            Image img = Image.createImage("/icons/download.png");
            ImageItem imgItem = new ImageItem(null ,img, ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_CENTER, "download");
            imageForm.append(imgItem);
            imageForm.append("\u8be5\u67e5\u8bcd\u529f\u80fd\u7531\u91d1\u5c71\u8bcd\u9738\u63d0\u4f9b,\u76ee\u524d\u514d\u8d39\u4f7f\u7528.");
            imageForm.addCommand(fenlerix.cmdret);
            imageForm.setCommandListener(this);
            display.setCurrent(imageForm);
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
    }

    //Change the String code from Unicode to UTF8
    private String UnicodetoUTF8(String unicode)
    {
        try
        {
            // writeUTF puts two length bytes before the modified UTF-8 body, which is why the body
            // is read from index 2.
            ByteArrayOutputStream hexBuff = new ByteArrayOutputStream();
            DataOutputStream dataBuff = new DataOutputStream(hexBuff);
            dataBuff.writeUTF(unicode);
            dataBuff.flush();

            byte[] buf = hexBuff.toByteArray();
            // A negative third byte means the first character is multi-byte; the text is then
            // rebuilt as one char per body byte, e.g. 2 Chinese characters give 6.
            if(buf[2] < 0)
            {
                int bufLen = buf.length;
                unicode = new String(buf, 2, bufLen - 2);
            }
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
        // An empty word yields only the two length bytes, so reading buf[2] throws, is caught, and
        // the empty string comes back; text whose first character is ASCII is also returned
        // unchanged.
        return unicode;
    }

    //Change the bytes to "%xx" escapes
    private String ChangeToHex(byte[] buf, int len)
    {
        String gbhex = "";
        // Each byte becomes "%" plus two hex digits, so -28 gives 228, written "e4", and 'a' "61".
        for(int i = 0; i < len; i++)
        {
            // Masking with 0xff turns the signed byte into 0 to 255 before formatting.
            int d1 = buf[i] & 0xff;
            // Values below 16 get a leading zero, so 10 is written %0a and every escape is two
            // digits long.
            gbhex += (d1 < 16 ? "%0" : "%") + Integer.toHexString(d1);
        }
        return gbhex;
    }

    /**
     * Worker thread for a single lookup; it owns the HTTP connection and reports back only through
     * its owner's fields and display.
     */
    static class HttpConnecting extends Thread
    {
        private GPRSDict owner;
        private String strUrl;
        private int langFlag; //Chinese-English or English-Chinese

        private HttpConnection conn;
        private DataInputStream in;

        /**
         * The word is trimmed and passed through UnicodetoUTF8 for either flag, but only flag 1
         * adds %xx escaping; for example "ab" with flag 0 gives the base address, then
         * STRING_FENDER, then code=Gb&terms=ab.
         */
        HttpConnecting(GPRSDict _beforeClass, String _findWord, int _langFlag)
        {
            owner = _beforeClass;
            strUrl = null;
            conn = null;
            in = null;
            langFlag = _langFlag;

            String url = _findWord.trim();
            url = owner.UnicodetoUTF8(url);											//Encode from Unicode to UTF8
            if(_langFlag == 1/*Chinese*/) url = owner.ChangeToHex(url.getBytes(), url.length());

            String encoding = "code=";
            encoding += (_langFlag == 0) ? "Gb" : "China";
            String cmd = "&terms=";
            cmd += url;
            strUrl = owner.addressGPRS + STRING_FENDER + encoding + cmd;
        }

        //reclaim the resource
        public void stopConnecting()
        {
            try
            {
                if(in != null)
                {
                    in.close();
                    in = null;
                }
                if(conn != null)
                {
                    conn.close();
                    conn = null;
                }
            }
            catch(IOException e)
            {
                System.out.println(e.toString());
            }
            // Cleared even when closing fails, so the reply is dropped either way.
            owner.isRunning = false;
        }

        public void run()
        {
            StringBuffer httpRetStr = new StringBuffer();//return value
            int tempchar;
            try
            {
                conn = (HttpConnection)Connector.open(strUrl);

                in = new DataInputStream(conn.openInputStream());
                // Each byte read becomes one char from 0 to 255 with no character decoding;
                // multi-byte text is rebuilt later by UTF8toUnicode.
                while((tempchar = in.read()) != -1)//read the return String
                    httpRetStr.append((char)tempchar);

                String httpRetstring = httpRetStr.toString();
                System.out.println(httpRetstring);

                // Once the user has left the waiting form, nothing is shown for this reply.
                if(owner.isRunning)
                {
                    // An empty body sends the user back to the main screen with an alert instead
                    // of an explanation screen.
                    if(httpRetstring == null || httpRetstring.length() == 0)
                    {
                        owner.display.setCurrent(owner.backScreen);
                        fenlerix.ShowAlert(owner.display,"\u91d1\u5c71\u8bcd\u9738","\u4e0d\u80fd\u627e\u5230\u8be5\u8bcd\u6761\u7684\u89e3\u91ca.");
                    }
                    else
                    {
                        //Divide the word line and save to the WordLine
                        owner.g_WordLine = FilterWordFromString(httpRetstring, owner.g_langFlag);
                        //new the explanation screen which can return or save(add)
                        //the command listener is the GPRSDict object
                        owner.explainscr=new ExplainScreen(owner.comdListener,
                                                           null, owner.g_WordLine,
                                                           fenlerix.cmdsave, fenlerix.cmdret, null, fenlerix.cmdret, null);
                        //Add command listener
                        owner.explainscr.setCommandListener(owner.comdListener);
                        owner.display.setCurrent(owner.explainscr);//display screen
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure lands here, including an index error while parsing a reply that
                // lacks the expected separators, and the user is returned to the main screen with
                // an alert.
                System.out.println(e.toString());
                owner.backScreen.setString(null);
                owner.display.setCurrent(owner.backScreen);
                fenlerix.ShowAlert(owner.display,"\u91d1\u5c71\u8bcd\u9738","\u7f51\u7edc\u529f\u80fd\u51fa\u73b0\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u7f51\u7edc\u548c\u60a8\u7684\u8f93\u5165.");
            }
            finally
            {
                //Reclaim resources
                try
                {
                    if(in != null)
                    {
                        in.close();
                    }
                    if(conn != null)
                    {
                        conn.close();
                    }
                }
                catch(IOException e)
                {
                    System.out.println(e.toString());
                }
            }
        }

        //Filter the word from return String
        private WordLine FilterWordFromString(String newWord, int _langFlag)
        {
            newWord = newWord.trim();//delete space
            WordLine wl = new WordLine();//save the return value

            // For flag 1 the whole trimmed reply is the explanation and the word is kept as typed;
            // phone, synonym and antonym stay unset.
            if(_langFlag == 1)
            {
                wl.word = owner.findWord; //Chinese
                wl.explain = newWord;
                return wl;
            }//if

            //Divide the word(Word part and explain part)
            int docPos = newWord.indexOf(":");
            // A reply with no ':' makes indexOf return -1, so substring throws and run's catch
            // handles it.
            wl.word = newWord.substring(0, docPos);						//the word in the file

            // Skips the ':' and the character after it; e.g. "go: [gou]:to move:walk!stay" gives
            // word "go", phone "gou", explain "to move", synonym "walk" and antonym "stay".
            newWord = newWord.substring(docPos + 2);
            wl.explain = newWord;
            docPos = newWord.indexOf("[");
            // When the text does not start with '[' there is no phone, and one further leading
            // character is dropped before the explanation.
            if(docPos != 0)
            {
                //The word doesn't have the phone, only have explain
                newWord = newWord.substring(1);
            }
            else
            {
                //have the phone symbol
                newWord = newWord.substring(docPos+1);
                docPos = newWord.indexOf("]:");
                if(docPos == -1)
                {      //no "]:" separator, fall back to ':'
                    docPos = newWord.indexOf(":");
                    wl.phone = newWord.substring(0, docPos);
                    newWord = newWord.substring(docPos + 1);
                }
                else
                {
                    wl.phone = newWord.substring(0, docPos);
                    newWord = newWord.substring(docPos + 2);
                }
            }//else

            //Parse explanation, synonym and antonym
            String sstr, antstr;
            docPos = newWord.indexOf(":");
            // The explanation runs up to the next ':', so a reply with no ':' after the phone
            // throws here.
            wl.explain = newWord.substring(0, docPos);

            newWord = newWord.substring(docPos + 1);
            wl.explain = UTF8toUnicode(wl.explain);
            // A reply ending right after the explanation's ':' leaves only word, phone and
            // explanation set.
            if(newWord.length() == 0 || newWord == null)
                return wl;

            docPos = newWord.indexOf("!");
            // With no '!' the whole rest is the synonym; otherwise text before the first '!' is
            // the synonym and everything after it the antonym.
            if(docPos == -1)
            {
                wl.synonym = newWord;
                return wl;
            }
            sstr = newWord.substring(0, docPos);
            antstr = newWord.substring(docPos + 1);
            wl.synonym = sstr;
            wl.antonym = antstr;
            return wl;
        }//FilterWordFromString

        //Change to Unicode from UTF8
        private String UTF8toUnicode(String x)
        {
            byte bytes[] = x.getBytes();
            int len = x.length();
            char[] chars = new char[len + 1];
            int i = 0, c = 0;

            while(i < len)
            {
                byte b = bytes[i];
                if(b < 0)
                {
                    // A negative lead byte starts a three-byte sequence whose trailing bytes each
                    // add their low six bits, weighted 64 and 1; for E4 B8 80 this is 0 + 64 * 56
                    // + 0 = 3584, plus 0x4000, giving 0x4E00.
                    int value = 4096 * (b + 256 - 0xe4)
                        + 64 * (bytes[++i] + 256 - 0x80)
                        + (bytes[++i] + 256 - 0x80);
                    value += 0x4000; // lead byte 0xE4 maps to U+4000
                    chars[c] = (char)value;
                }
                else
                    chars[c] = (char)b;
                ++i; ++c;
            }
            // chars has one spare slot for the 0 written here; only the first c decoded chars are
            // copied out, so the result holds neither the 0 nor unused slots.
            chars[c] = 0;
            String s = new String(chars);
            char dest[] = new char[c];
            s.getChars(0, c, dest, 0);
            return new String(dest);
        }

    }//Class HttpConnecting
}//Class GPRSDict
