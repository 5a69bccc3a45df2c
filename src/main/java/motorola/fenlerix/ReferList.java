/*
 * Shows a fixed number of text rows under a title image, with page-up and page-down buttons down
 * the right edge, and turns touches and key presses into commands for a listener. A press only
 * marks a button or row. The matching release, through repaintButtonImage, sends the page command
 * and then pressedCmd once a row has been picked. The row count comes from the screen height, and
 * empty strings stand for unused rows, which hides paging and blocks selection.
 */
package motorola.fenlerix;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ReferList extends Canvas{
    public static final int DISABLE_FLAG = 0;
    public static final int NORMAL_FLAG = 1;
    public static final int HIDE_FLAG = -1;
    /**
     * Each button holds DISABLE_FLAG (idle), NORMAL_FLAG (held down until release) or HIDE_FLAG
     * (not usable), and this picks its image.
     */
    private int pageupFlag = DISABLE_FLAG;
    private int pagedownFlag = DISABLE_FLAG;
    private int screenWidth;
    private int screenHeight;
    private final int screenLeft = 3;
    private Font font;
    private int fontHeight;
    private int titleHeight;
    private int charWidth;
    private int listNum;
    private CommandListener cl;
    private Command pressedCmd;
    private Command pageupCmd;
    private Command pagedownCmd;
    private Vector vect;
    /**
     * Index of the highlighted row, or -1 before any row is picked.
     */
    private int nSelected = -1;
    /**
     * Set by the owner: DISABLE_FLAG hides page-up, NORMAL_FLAG brings it back from hidden, and
     * HIDE_FLAG stops both buttons from being drawn.
     */
    public int prevFlag = HIDE_FLAG;
    private int buttonHeight;
    private int buttonWidth;

    ReferList(CommandListener cl, Command pressedCmd, Command pageupCmd, Command pagedownCmd)
    {
        this.cl = cl;
        this.pressedCmd = pressedCmd;
        this.pageupCmd = pageupCmd;
        this.pagedownCmd = pagedownCmd;
        this.vect = new Vector();
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        titleHeight = ExplainScreen.titleImage.getHeight();
        buttonHeight = ExplainScreen.imageButton[0].getHeight();
        buttonWidth = ExplainScreen.imageButton[0].getWidth();
        try
        {
            // Rows that fit below the title, for example (320 - 40) / 20 = 14 rows.
            listNum = (screenHeight - titleHeight) / fontHeight;
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
        prevFlag = NORMAL_FLAG;
        // This leaves the vector empty, and paint reads element listNum - 1, so resetList or
        // listNum appends must run before the first paint.
        deleteList();
    }

    public int getListNum()
    {
        return listNum;
    }

    public void paint(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawImage(ExplainScreen.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        // An empty last row means the page is not full, so there is nothing to page down to.
        if(vect.elementAt(listNum - 1).toString().length() == 0)
        {
            System.out.println("after vect.elementAt");
            pagedownFlag = HIDE_FLAG;
        }
        else if(pagedownFlag == HIDE_FLAG)
                pagedownFlag = DISABLE_FLAG;
        if(prevFlag == DISABLE_FLAG)
            pageupFlag = HIDE_FLAG;
        else if(prevFlag == NORMAL_FLAG && pageupFlag == HIDE_FLAG)
                pageupFlag = DISABLE_FLAG;
        if(prevFlag != HIDE_FLAG)
        {
            g.drawImage(getButtonImage(pageupFlag, 0), screenWidth - buttonWidth, titleHeight, Graphics.LEFT | Graphics.TOP);
            g.drawImage(getButtonImage(pagedownFlag, 3), screenWidth - buttonWidth, screenHeight - buttonHeight, Graphics.LEFT | Graphics.TOP);
        }
        if(vect != null)
        {
            int size = vect.size();
            for(int i = 0; i < size; i++)
                drawList(g, vect.elementAt(i).toString(), i);

        }
        System.out.println((new StringBuffer("size = ")).append(vect.size()).toString());
    }

    /**
     * normal is the base offset: 0 for page-up and 3 for page-down. Idle, held and hidden states
     * add 6, 7 and 8, so page-up uses images 6 to 8 and page-down uses 9 to 11.
     */
    private Image getButtonImage(int flag, int normal)
    {
        Image image;
        if(flag == DISABLE_FLAG)
            image = ExplainScreen.imageButton[6 + normal];
        else
        if(flag == NORMAL_FLAG)
            image = ExplainScreen.imageButton[(6 + normal) + 1];
        else
            image = ExplainScreen.imageButton[(6 + normal) + 2];
        return image;
    }

    public void pointerPressed(int x, int y)
    {
        if(y < titleHeight)
            return;
        // A press in the button column only marks a button as held. Its command is sent on
        // release.
        if(x > screenWidth - buttonWidth && x < screenWidth)
        {
            if(y > titleHeight && y < buttonHeight + titleHeight && pageupFlag != HIDE_FLAG)
                pageupFlag = NORMAL_FLAG;
            else
            if(y > screenHeight - buttonHeight && y < screenHeight && pagedownFlag != HIDE_FLAG)
                pagedownFlag = NORMAL_FLAG;
        }
        if(x < screenWidth - buttonWidth && y > titleHeight && y < screenHeight)
        {
            // Row i spans strictly between titleHeight + i*fontHeight and the next boundary, so a
            // press exactly on a boundary picks no row. Empty rows can't be picked.
            for(int i = 0; i < listNum; i++)
                if(y > titleHeight + i * fontHeight && y < titleHeight + (i + 1) * fontHeight)
                {
                    if(vect.elementAt(i).toString().length() == 0)
                        return;
                    nSelected = i;
                    // Only the picked row's band is repainted, and the method returns before the
                    // full repaint below.
                    repaint(0, titleHeight + i * fontHeight, screenWidth - buttonWidth, fontHeight);
                    return;
                }

        }
        repaint();
        serviceRepaints();
    }

    protected void pointerReleased(int x, int y)
    {
        // Any held page button is handled first, so one release can send a page command and then
        // the row command.
        repaintButtonImage();
        if(nSelected != -1)
            cl.commandAction(pressedCmd, this);
        repaint();
    }

    public int getSelectedIndex()
    {
        // An empty row counts as no selection and gives -1.
        if(vect.elementAt(nSelected).toString().length() == 0 || vect.elementAt(nSelected).toString() == null)
            return -1;
        else
            return nSelected;
    }

    public void setSelectedIndex(int index, boolean state)
    {
        if(state)
            nSelected = index;
    }

    public int size()
    {
        int i;
        // Counts leading non-empty rows, stopping at the first empty one or at listNum. For
        // example, "a", "b", "" gives 2.
        for(i = 0; i < listNum && vect.elementAt(i).toString().length() != 0; i++);
        return i;
    }

    public void deleteList()
    {
        if(vect != null)
            vect.removeAllElements();
    }

    /**
     * Fills every visible row with an empty string, so paint and size can index up to listNum - 1.
     */
    public void resetList()
    {
        deleteList();
        for(int i = 0; i < listNum; i++)
            append("");

    }

    private void drawList(Graphics g, String strList, int listIndex)
    {
        if(listIndex == nSelected)
        {
            g.setColor(128, 128, 128);
            // Fills the row band left of the button column, gray when the row is picked and white
            // otherwise, before drawing the text 3 pixels from the left edge.
            g.fillRect(0, titleHeight + listIndex * fontHeight, screenWidth - buttonWidth, fontHeight);
        } else
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, titleHeight + listIndex * fontHeight, screenWidth - buttonWidth, fontHeight);
        }
        g.setColor(0);
        g.drawString(strList, screenLeft, titleHeight + listIndex * fontHeight, Graphics.LEFT | Graphics.TOP);
        System.out.println(strList);
    }

    public void append(String str)
    {
        vect.addElement(str);
    }

    protected void keyPressed(int keyCode)
    {
        switch(getGameAction(keyCode))
        {
        case Canvas.UP:
            // A hidden button ignores its key. Other keys just repaint.
            if(pageupFlag == HIDE_FLAG)
                return;
            pageupFlag = NORMAL_FLAG;
            break;

        case Canvas.DOWN:
            if(pagedownFlag == HIDE_FLAG)
                return;
            pagedownFlag = NORMAL_FLAG;
            break;
        }
        repaint();
        serviceRepaints();
    }

    protected void keyReleased(int keyCode)
    {
        repaintButtonImage();
        if(nSelected != -1)
            cl.commandAction(pressedCmd, this);
        repaint();
    }

    public void repaintScreen()
    {
        repaint();
        serviceRepaints();
    }

    private void repaintButtonImage()
    {
        // Only one button is handled per release, with page-up first. Its flag goes back to idle
        // before its area is repainted and its command sent.
        if(pageupFlag == NORMAL_FLAG)
        {
            pageupFlag = DISABLE_FLAG;
            repaint(screenWidth - buttonWidth, titleHeight, buttonWidth, buttonHeight);
            cl.commandAction(pageupCmd, this);
        } else
        if(pagedownFlag == NORMAL_FLAG)
        {
            pagedownFlag = DISABLE_FLAG;
            repaint(screenWidth - buttonWidth, screenHeight - buttonHeight, buttonWidth, buttonHeight);
            cl.commandAction(pagedownCmd, this);
        }
    }
}
