package fenlerix;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.CanvasPhone;
import support.Phone;

/** Accepting the licence is kept in the record store, so the next start goes to the canvas. */
public class CanvasLicenceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void acceptedLicenceIsNotShownAgain() {
        System.setProperty("user.home", home.getRoot().getPath());
        CanvasPhone.start("--rms", "file");
        CanvasPhone.accept();
        Phone.waitFor(MainCanvas.class);
        Phone.stop();

        CanvasPhone.start("--rms", "file");
        Phone.waitFor(MainCanvas.class);
        Phone.sleep(500);
        assertTrue(Phone.current() instanceof MainCanvas);
    }
}
