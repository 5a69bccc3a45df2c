/*
 * Draws a full-screen confirmation prompt chosen by state: a white background and black lines
 * centred horizontally, starting at one third of the height, in FenleRix.instance's font. The
 * charge prompt includes feeCents as a money amount, and the canvas's original font is restored
 * after drawing.
 */
package fenlerix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OrderCanvas extends Canvas {
    /**
     * Values for state; any other value paints only the blank background.
     */
    public static final int MODE_DELETE = 0;
    public static final int MODE_CHARGE = 1;
    public static final int MODE_SUBSCRIBE = 2;
    public static final int MODE_CANCEL = 3;

    public int state;
    public int feeCents = 0;

    protected void paint(Graphics g) {
        int w, h;
        int th;
        Font font;
        w = getWidth();
        h = getHeight();
        th = FenleRix.instance.font.getHeight();
        font = g.getFont();
        g.setFont(FenleRix.instance.font);
        g.setColor(255,255,255);
        g.fillRect(0,0,w,h);
        g.setColor(0,0,0);
        switch (state) {
        case MODE_CHARGE:
            // Whole units, a dot, then hundredths padded to two digits: 305 gives "3.05" and 1200
            // gives "12.00".
            String fee = (feeCents/100) + "." + (feeCents%100 < 10 ? "0" : "") + (feeCents%100) + "元包月费，";
            g.drawString("此操作将会收取您", w/2, h/3, Graphics.HCENTER | Graphics.TOP);
            g.drawString(fee, w/2, h/3 + th, Graphics.HCENTER | Graphics.TOP);
            g.drawString("继续吗？", w/2, h/3 + 2*th, Graphics.HCENTER | Graphics.TOP);
            break;
        case MODE_SUBSCRIBE:
            // This prompt starts one line above one third of the height, and the others start at
            // that height.
            g.drawString("此操作仅支持移动用户", w/2, h/3 - th, Graphics.HCENTER | Graphics.TOP);
            g.drawString("订阅后将会每月扣除3元", w/2, h/3, Graphics.HCENTER | Graphics.TOP);
            g.drawString("包月费用,继续吗？", w/2, h/3 + th, Graphics.HCENTER | Graphics.TOP);
            break;
        case MODE_CANCEL:
            g.drawString("此操作将停止您订阅", w/2, h/3, Graphics.HCENTER | Graphics.TOP);
            g.drawString("的查词服务,继续吗？", w/2, h/3 + th, Graphics.HCENTER | Graphics.TOP);
            break;
        case MODE_DELETE:
            g.drawString("此操作将会删除全部", w/2, h/3, Graphics.HCENTER | Graphics.TOP);
            g.drawString("历史记录,继续吗？", w/2, h/3 + th, Graphics.HCENTER | Graphics.TOP);
            break;
        }
        g.setFont(font);
    }

}
