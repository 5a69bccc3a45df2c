/*
 * Wraps a character array into lines by pixel width and draws a window of up to seven of them from
 * topLine, with a scroll bar when there are more. layoutText records each line's start offset in
 * lineStarts, and the up and down keys shift topLine within range. Text comes either from a String
 * or from a resource file read as two-byte characters after a two-byte prefix. Read errors become
 * a message shown in place of the text.
 */
package fenlerix;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextViewer {
    public boolean active = false;

    private int topLine;

    private int originX, originY;
    private int width, height;
    private int linesPerPage;
    private char[] text = null;
    /**
     * Start offsets plus a final entry equal to text.length: line k spans [elementAt(k),
     * elementAt(k+1)), and the line count is size() - 1.
     */
    private Vector lineStarts;

    private ScrollBar scrollBar;

    public TextViewer(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        this.width = width;
        this.height = height;
        linesPerPage = 7;
        lineStarts = new Vector();
        active = false;
        scrollBar = new ScrollBar(originX + this.width, originY, originY + this.height);
    }

    public void reset() {
        active = false;
        topLine = 0;
    }

    private void scroll(boolean isNext) {
        // Scrolls only when lines exceed a page, keeping topLine between 0 and lines -
        // linesPerPage. Example with 10 lines: topLine stops at 3.
        if (lineStarts.size() - 1 > linesPerPage) {
            if (isNext && topLine + linesPerPage < lineStarts.size() - 1) {
                topLine++;
            } else if (!isNext && topLine > 0) {
                topLine--;
            }
        }
    }

    public void handleKey(int key) {
        if (key == Resources.KEY_DOWN) {
            scroll(true);
        } else if (key == Resources.KEY_UP) {
            scroll(false);
        }
    }

    public void paint(Graphics g) {
        g.setColor(0, 0x17, 0x6c);
        g.setFont(Resources.smallFont);
        drawLines(g, topLine);
    }

    public void paintWithColor(Graphics g, RgbColor color) {
        g.setColor(color.red, color.green, color.blue);
        g.setFont(Resources.smallFont);
        drawLines(g, topLine);
    }
    
    private void drawLines(Graphics g, int topLine) {
        // Lines are drawn 22 px apart, inset 4 px from the left.
        int linesToPaint = (lineStarts.size() - 1 > linesPerPage) ? linesPerPage : (lineStarts.size() - 1);
        for (int i = 0; i < linesToPaint; i++) {
            Integer byteStart = (Integer) lineStarts.elementAt(topLine + i);
            Integer byteEnd = (Integer) lineStarts.elementAt(topLine + i + 1);
            g.drawChars(text, byteStart.intValue(), byteEnd.intValue() - byteStart.intValue(), originX + 4, originY + 22 * i - 3, Graphics.TOP | Graphics.LEFT);
        }

        // No scroll bar when everything fits, or with exactly one page of lines, where the scroll
        // range would be zero.
        if (topLine + linesPerPage >= lineStarts.size() || lineStarts.size() - linesPerPage - 1 == 0) {
            return;
        }
        // Reports the current top line against the largest possible top line.
        scrollBar.setProgress(topLine, lineStarts.size() - linesPerPage - 1);
        scrollBar.paint(g);
    }

    /**
     * Each CR or LF is replaced by a space in place, and a new line starts at its index, so that
     * space leads the next line; a CRLF pair thus adds a line holding one space. Wrapping is at
     * width - 4 to match the 4 px inset, and a character that would overflow starts the next line.
     * Empty text gives offsets [0, 0], one empty line.
     */
    private void layoutText(Font font) {
        // A new text is shown from its first line.
        topLine = 0;
        lineStarts.removeAllElements();
        int currentWidth = 0;
        lineStarts.addElement(new Integer(0));
        for (int i = 0; i < text.length; i++) {
            int charWidth = font.charWidth(text[i]);
            if (text[i] == '\n' || text[i] == '\r') {
                text[i] = ' ';
                lineStarts.addElement(new Integer(i));
                currentWidth = 0;
            } else if (currentWidth + charWidth > width - 4) {
                lineStarts.addElement(new Integer(i));
                currentWidth = 0;
            }
            currentWidth += charWidth;
        }
        lineStarts.addElement(new Integer(text.length));
    }
    
    /**
     * Lays out the text and returns its height as font height times line count, e.g. 3 lines at 12
     * px give 36.
     */
    public int setText(String title, String text) {
        this.text = text.toCharArray();
        layoutText(Resources.smallFont);
        return Resources.smallFont.getHeight() * (lineStarts.size() - 1);
    }

    /**
     * An empty resource name returns at once and keeps the current text. A missing resource, an
     * empty file or an exception each append a message, which then becomes the shown text.
     */
    public void loadText(String title, String resource) {
        if (resource.length() == 0) {
            return;
        }
        InputStream iStream = null;

        StringBuffer sBuffer = new StringBuffer();
        int nextByte = 0;
        byte[] buffer = new byte[2];
        try {
            iStream = this.getClass().getResourceAsStream(resource);

            if (iStream != null) {
                //先读出并跳过开头的两个字节
                if (iStream.read(buffer) != -1) {
                    //每两个字节组成一个字符，低字节在前
                    while (iStream.read(buffer) != -1) {
                        // Signed bytes are lifted into 0..255 before combining, so bytes 0x41,
                        // 0x00 give 'A'.
                        if (buffer[0] < 0) {
                            nextByte = buffer[0] + 0x100;
                        } else {
                            nextByte = buffer[0];
                        }
                        if (buffer[1] < 0) {
                            nextByte += (buffer[1] + 0x100) * 0x100;
                        } else {
                            nextByte += buffer[1] * 0x100;
                        }
                        sBuffer.append((char)nextByte);
                        // Zeroing lets a final read that returns a single byte still form a
                        // character, with a zero high byte.
                        buffer[0] = 0;
                        buffer[1] = 0;
                    }
                } else {
                    sBuffer.append("文件无内容！");
                }
            } else {
                sBuffer.append("找不到所需文件.");
            }
            if (iStream != null) {
                iStream.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            sBuffer.append("文件损坏或读取过程中出现异常.");
        }
        
        text = sBuffer.toString().toCharArray();
        layoutText(Resources.smallFont);
    }
}
