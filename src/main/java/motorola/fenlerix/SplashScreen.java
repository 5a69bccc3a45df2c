package motorola.fenlerix;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen extends Canvas {
	private Display display = null;
	private Displayable next = null;
	private Timer timer = new Timer();
		
	private Image image = null;
	private int width = 0;
	private static int height = 0;
	private int m_delay; //div 1000 is splash
	private int m_delay1;
	public int m_bTimeOut = 0;
	
	SplashScreen(Display display, Displayable next,String strImage,int delay) {
		width  = getWidth();
		height = getHeight();
		this.display = display;
		this.next = next;
		m_delay = delay;
		
	    try
	    {
		    image = Image.createImage(strImage);
	    }
	    catch(Exception e)
	    {
	    	System.out.println(e.toString());
	    }
		display.setCurrent(this);
	}
	
	// 静态返回列表行数
	public static int getListNum()
	{
		return height/(Font.getDefaultFont().getHeight());
	}
	
	// dismiss the splash screen on any key press
	protected void keyPressed(int keyCode) {
		dismiss();
	}
	
	// paint the splash screen to the display
	protected void paint(Graphics g) {
		g.setColor(0);
		
		g.fillRect(0, 0, width, height);
		g.drawImage(image, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	// dismiss this splash screen on any pointer activity
	protected void pointerPressed(int x, int y) {
		dismiss();
	}
	
	// dismiss the splash screen when it is displayed
	protected void showNotify() {
		timer.schedule(new CountDown(this), m_delay);
	}
	
	// called to remove this screen
	private void dismiss() {	
	    timer.cancel();
	    display.setCurrent(next);
	}

	// an internal class that gets notified when the display time has elapsed
	private static class CountDown extends TimerTask {
		private final SplashScreen splashScreen;
		
		// the timer has elapsed
		public void run() {
			// remove the splash screen
			splashScreen.dismiss();
		}
		
		// creates a new CountDown object
		CountDown(SplashScreen splashScreen) {
			this.splashScreen = splashScreen;
		}
	}	
}
