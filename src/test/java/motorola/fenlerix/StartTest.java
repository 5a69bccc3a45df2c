package motorola.fenlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import support.Phone;

public class StartTest {

    @Test
    public void splashLeavesForTheInputForm() {
        Phone.start("motorola.fenlerix.fenlerix");
        assertTrue(Phone.current() instanceof SplashScreen);
        Form form = Phone.waitFor(Form.class);
        assertEquals("金山词霸", form.getTitle());
        assertTrue(form.get(0) instanceof TextField);
    }
}
