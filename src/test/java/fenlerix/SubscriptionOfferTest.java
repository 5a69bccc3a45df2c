/*
 * Checks the subscription path end to end: a DictionaryServer built with true answers a lookup
 * with the trial-over message, after which 订阅服务 appears on the query form. Accepting it sends
 * 12345 DY by SMS, and after 退出 and a fresh start on file-backed record stores the subscribe
 * command is still offered while 退订服务 is not.
 */
package fenlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.DictionaryServer;
import support.Phone;

/** A trial-over reply offers the subscription, which the MIDlet keeps in its record store. */
public class SubscriptionOfferTest {

    /**
     * Gives each run an empty home folder, so the file-backed stores start empty and are discarded
     * afterwards.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private DictionaryServer server;

    @After
    public void stop() {
        Phone.stop();
        server.stop();
    }

    /** Starts the MIDlet with record stores on disk, under this test's own home folder. */
    private static Form startMidlet() {
        Phone.start("fenlerix.FenleRix", "--propertiesjad", "jad/online.jad", "--rms", "file");
        return Phone.waitFor(Form.class);
    }

    @Test
    public void trialOverOffersSubscriptionRememberedAcrossARestart() throws Exception {
        // Must come before startMidlet so the stores are written under the temporary folder.
        System.setProperty("user.home", home.getRoot().getPath());
        server = new DictionaryServer("stubs/words.txt", true);
        Form query = startMidlet();
        assertNull(Phone.findCommand(query, "订阅服务"));
        ((TextField) query.get(0)).setString("apple");
        Phone.command("查询");
        // A fixed wait rather than polling DictCanvas for the end of loading.
        Phone.sleep(1500);
        assertEquals("免费期已过，需要订阅\n才可以使用服务！\n", Phone.screenText());
        Phone.command("返回");
        assertNotNull(Phone.findCommand(query, "订阅服务"));

        Phone.command("订阅服务");
        assertTrue(Phone.screenText().contains("订阅后将会每月扣除3元\n"));
        Phone.command("是");
        assertSame(query, Phone.current());
        assertEquals(Arrays.asList("12345 DY"), org.microemu.cldc.sms.Connection.sent);

        Phone.command("退出");
        assertTrue(Phone.waitEnded());
        query = startMidlet();
        assertNotNull(Phone.findCommand(query, "订阅服务"));
        assertNull(Phone.findCommand(query, "退订服务"));
    }
}
