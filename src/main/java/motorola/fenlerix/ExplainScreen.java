/*
 * Shows one dictionary entry on a canvas: a title image, the word, its phonetic spelling drawn
 * from per-symbol images, and the explanation text below it, scrolled vertically by viewPoint. The
 * static InitPhoneImage must run before the constructor, because the constructor reads the button
 * and title images. The constructor then calls filterExplain to cut the explanation into KViewInfo
 * entries, each holding a character range and a pixel width. Each paint rebuilds realLines and
 * each entry's screen row in drawExplain, then sets the four scroll button states from viewPoint.
 * pointerPressed and keyPressed read those values to scroll, or to map a tap back to an entry
 * whose picked word is handed to the CommandListener through pointerCmd.
 */
package motorola.fenlerix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
	Screen that displays a word's description.
*/

class ExplainScreen extends Canvas {
	/**
	* phonetic symbols; symbol at index i is drawn with image "/phonetic/(i + 1).PNG"
	*/
    private static char phonetic [] = {'(',')',',','-','.','/','4','5','7','9',':',';','?','@','A',
    	'B','C','E','F','I','J','K','N','P','Q','R','T','U','V','W','Z','[','\\','^','`','a','b',
    	'c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
    /**
     * Parallel to phonetic: phonetImage[j] is the picture drawn for phonetic[j]. InitPhoneImage
     * fills it.
     */
    private static Image phonetImage[];
    /**
	* image array of the scroll buttons (normal, pressed, disabled for each button)
	*/
    public static Image imageButton[];
    private static Image referImage;
    /**
     * Drawn at the top-left corner; its height becomes titleHeight, where the word row starts.
     */
    public static Image titleImage;

    /**
     * Must be called once before any ExplainScreen is built. The phonetic images and the button
     * images load in separate try blocks. A failed image in the phonetic loop stops that loop and
     * leaves the remaining slots null, but the buttons and the title still load.
     */
    public static void InitPhoneImage()
    {
		int len = phonetic.length;
		try
		{
			phonetImage = new Image[len];
			for(int i = 0; i < len; i ++)
				phonetImage[i] = Image.createImage("/phonetic/" + (i + 1) + ".PNG");
	    }
	    catch(Exception e)
	    {
			System.out.println(e.toString());
	    }

	    try
	    {
			// Three images per button: base 0 is line up, 3 is line down, 6 is page up and 9 is
			// page down. Offsets +0, +1 and +2 are normal, pressed and disabled. getButtonImage
			// depends on this layout.
			imageButton = new Image[12];
			imageButton[BUTTON_NORMAL] = Image.createImage("/button/lineup.PNG");
			imageButton[BUTTON_PRESSED] = Image.createImage("/button/presslineup.PNG");
			imageButton[2] = Image.createImage("/button/unlineup.PNG");

			imageButton[BUTTON_NORMAL + 3] = Image.createImage("/button/linedown.PNG");
			imageButton[BUTTON_PRESSED + 3] = Image.createImage("/button/presslinedown.PNG");
			imageButton[5] = Image.createImage("/button/unlinedown.PNG");

			imageButton[BUTTON_NORMAL + 6] = Image.createImage("/button/pageup.PNG");
			imageButton[BUTTON_PRESSED + 6] = Image.createImage("/button/presspageup.PNG");
			imageButton[8] = Image.createImage("/button/unpageup.PNG");

			imageButton[BUTTON_NORMAL + 9] = Image.createImage("/button/pagedown.PNG");
			imageButton[BUTTON_PRESSED + 9] = Image.createImage("/button/presspagedown.PNG");
			imageButton[11] = Image.createImage("/button/unpagedown.PNG");

			 titleImage = Image.createImage("/icons/title.png");
	    }
	    catch(Exception e)
	    {
			System.out.println(e.toString());
	    }
    }

    private Font font = null;
    private Font referTitleFont = null;
    private Font referFont = null;
    public static final int SCREEN_LEFT = 5;//left coordinate

    private static final int LINECHAR_NUM = 60;

    /**
     * Any flag other than NORMAL or PRESSED falls through to the +2 disabled image in
     * getButtonImage.
     */
    public static final int BUTTON_DISABLE = -1;
    public static final int BUTTON_NORMAL = 0;
    public static final int BUTTON_PRESSED = 1;

    private final String REFER_INFO_TONG = "同义词:";
    private final String REFER_INFO_FAN = "反义词:";//tip of reference

    /**
     * Each of these holds one BUTTON_* value. A press sets PRESSED, repaintButtonImage resets it
     * to NORMAL, and paint switches DISABLE on or off from viewPoint. paint never overwrites
     * PRESSED.
     */
    private int lineupFlag = 0;
    private int linedownFlag = 0;
    private int pageupFlag = 0;
    private int pagedownFlag = 0;

    private WordLine wordLine;
    private int screenWidth;
    private int screenHeight;
    /**
     * nTong and nFan are the viewInfo indices of the synonym and antonym caption rows. nENExplain
     * and nCNExplain mark rows that began with '*' or '|'. Zero means "not found", so every use
     * also tests for a non-zero index.
     */
    private int nTong = 0;
    private int nFan = 0;
    private int nENExplain = 0;
    private int nCNExplain = 0;
    /**
     * One entry per display piece: nStart and nEnd give a substring range of wordLine.explain,
     * nWidth its pixel width, and nLine the screen row assigned by drawExplain. Two entries share
     * an nLine when drawn side by side.
     */
    private KViewInfo[] viewInfo;
    private int viewInfoSize = 0;
    private int viewPoint = 0;	//vertical scroll offset of the explain text
    private Command pointerCmd;
    private CommandListener cl;
    /**
     * 0 when the last pick is Latin text, 1 when it is a single CJK character. Read through
     * getLanguage.
     */
    private int g_langFlag;
    /**
     * Text of the last pick, read by the listener through getString after commandAction.
     */
    private String g_getString;
    /**
     * Starts at 1 in the constructor. filterExplain sets it to 0 if the word begins with an ASCII
     * letter. It decides line wrapping, whether ';' splits lines, fonts, and two-column pairing.
     */
    private int langF;//language flag, 0 refer to english word, 1 refer to chinese word,
    private int fontHeight;
    private boolean isPhonet = false;
    private int en_fontWidth;
    private int cn_fontWidth;
    /**
     * Number of whole text rows that fit below the header. It is also the step size for page
     * scrolling.
     */
    private int LINE_NUM;
    /**
     * One-shot highlight request: paint draws the grey bar at selectX, selectY, selectWidth once
     * and then clears the flag.
     */
    private boolean bSelected;
    private int selectX;
    private int selectY;
    private int selectWidth;
    private int titleHeight;
    private int buttonHeight;
    private int buttonWidth;
    private int phoneHeight;
    private int headHeight;
    /**
     * Half the text width left of the button column. A paired second column starts at SCREEN_LEFT
     * + tabWidth. Example: width 240, buttons 20 gives (240 - 20 - 5) / 2 = 107.
     */
    private int tabWidth;
    /**
     * Index of the last screen row used by the last paint; -1 until the first paint. Scroll limits
     * and tap mapping read it.
     */
    private int realLines = -1;

    //************************************************************************************************
	//function description:	Initial variables and add commands; backCmd is only added when strPrev is given
	//Entry guide:
	//	CommandListener: receives the pointer command
	//	Command: command sent when a word is picked
	//	WordLine: word to show
	//	Command retCmd, listCmd, backCmd, markCmd
	//	String strPrev
	//************************************************************************************************
    /**
	* <b>Method</b>:the constructor of the class ExplainScreen. it init Commands and other variables
	*/
    ExplainScreen(CommandListener cl, Command pointerCmd, WordLine wordLine, Command retCmd, Command listCmd, Command backCmd, Command markCmd, String strPrev) {
		this.cl = cl;
		this.pointerCmd = pointerCmd;
		this.wordLine = wordLine ;
		addCommand(retCmd);
		addCommand(listCmd);
		if(strPrev != null)
			addCommand(backCmd);
		addCommand(markCmd);
		// filterExplain starts at most one display line per character of the explanation.
		viewInfo = new KViewInfo[LINECHAR_NUM + wordLine.explain.length()];
		// Default is the Chinese-word mode; filterExplain may switch it to English.
		langF = 1;

		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getDefaultFont();
		en_fontWidth = font.charWidth('a');
		cn_fontWidth = font.charWidth('一');

		fontHeight = font.getHeight();
		// Underlined copy of the default font, used for reference rows and for every text row of a
		// Chinese word.
		referFont = Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize());
		referTitleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		// Set before filterExplain so that wrapping reserves the button column. It is zeroed below
		// when no scrolling is needed, after wrapping is already fixed.
		buttonWidth = imageButton[BUTTON_NORMAL].getWidth();
		viewInfoSize = filterExplain(wordLine.explain);
		if(viewInfoSize < 1)
		{
			System.out.println("explain is null");
			return;
		}
		titleHeight = titleImage.getHeight();
		// The phonetic row height comes from the first symbol image, so phonetImage[0] must have
		// loaded.
		if(wordLine.phone.length() > 0)
		{
			isPhonet = true;
			phoneHeight = phonetImage[0].getHeight();
		}
		else
			phoneHeight = 0;

		// The buttons take space only when the entries exceed the rows free below the header.
		// Example: height 320, title 40, font 20, phonetic 20 gives (320 - 40 - 20 - 20) / 20 = 12
		// rows, so 13 entries bring in the buttons.
		if(viewInfoSize > (screenHeight - titleHeight - fontHeight - phoneHeight) / fontHeight)
		{
			buttonHeight = imageButton[BUTTON_NORMAL].getHeight();
			buttonWidth = imageButton[BUTTON_NORMAL].getWidth();
		}
		else
		{
			buttonHeight = 0;
			buttonWidth = 0;
		}

		// Header is the title image, then the word row (fontHeight), then the phonetic row.
		// drawImagePhone draws at titleHeight + fontHeight to match.
		headHeight = titleHeight + phoneHeight + fontHeight;
		LINE_NUM = (screenHeight - headHeight) / fontHeight;
		tabWidth = (screenWidth - buttonWidth - SCREEN_LEFT) / 2;
    }

    //************************************************************************************************
	//function description: draw the whole screen, include title, word, phonetic, explain and buttons
	//Entry guide:
	//	Graphics
	//Return value:
    //	NULL
	//************************************************************************************************
    /**
	* <b>Method</b>:paint information for graphics out.
	*/
    public void paint(Graphics g) {
		// Order matters: clear, draw the header, clip to the text area, draw the highlight beneath
		// the text, draw the text, lift the clip, then pick the button states from the realLines
		// just rebuilt and draw the buttons.
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		drawTitle(g);

		g.setColor(188, 73, 18);
		g.drawString(wordLine.word, SCREEN_LEFT, titleHeight, Graphics.LEFT | Graphics.TOP);
		if(isPhonet)
		{
			drawImagePhone(g, wordLine.phone);
		}

		// The clip keeps rows scrolled upward (negative viewPoint) from painting over the header.
		// The second full-screen fill is clipped too, so only the text area is cleared.
		g.setClip(0, headHeight, screenWidth, screenHeight - headHeight);

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if(bSelected)
		{
			g.setColor(128, 128, 128);
			g.fillRect(selectX, selectY, selectWidth, fontHeight);
			bSelected = false;
		}
		g.setColor(0);
		drawExplain(g, wordLine.explain);
		g.setClip(0, 0, screenWidth, screenHeight);

		// At the top, both up buttons are disabled. At the bottom, both down buttons are disabled.
		// Example: realLines 19 (20 rows), LINE_NUM 12, fontHeight 20 puts the bottom at viewPoint
		// -160. Only DISABLE is replaced, so a PRESSED look survives until release.
		if(viewPoint == 0)
		{
			lineupFlag = BUTTON_DISABLE;
			if(linedownFlag == BUTTON_DISABLE)
				linedownFlag = BUTTON_NORMAL;

			pageupFlag = BUTTON_DISABLE;
			if(pagedownFlag == BUTTON_DISABLE)
				pagedownFlag = BUTTON_NORMAL;
		}
		else if(viewPoint <= -1 * (realLines + 1 - LINE_NUM) * fontHeight)
		{
			linedownFlag = BUTTON_DISABLE;
			if(lineupFlag == BUTTON_DISABLE)
				lineupFlag = BUTTON_NORMAL;

			pagedownFlag = BUTTON_DISABLE;
			if(pageupFlag == BUTTON_DISABLE)
				pageupFlag = BUTTON_NORMAL;
		}
		else
		{
			if(lineupFlag == BUTTON_DISABLE)
				lineupFlag = BUTTON_NORMAL;
			if(linedownFlag == BUTTON_DISABLE)
				linedownFlag = BUTTON_NORMAL;
			if(pageupFlag == BUTTON_DISABLE)
				pageupFlag = BUTTON_NORMAL;
			if(pagedownFlag == BUTTON_DISABLE)
				pagedownFlag = BUTTON_NORMAL;
		}

		// Same test as the constructor, but using the rows actually laid out. Page up sits at the
		// top and line up under it; page down sits at the bottom and line down above it.
		if((realLines + 1) > (screenHeight - titleHeight - phoneHeight - fontHeight) / fontHeight)
		{
			g.drawImage(getButtonImage(pageupFlag, 6), screenWidth - buttonWidth, titleHeight, Graphics.LEFT | Graphics.TOP);
			g.drawImage(getButtonImage(pagedownFlag, 9), screenWidth - buttonWidth, screenHeight - buttonHeight, Graphics.LEFT | Graphics.TOP);
			g.drawImage(getButtonImage(lineupFlag, 0), screenWidth - buttonWidth, titleHeight + buttonHeight, Graphics.LEFT | Graphics.TOP);
			g.drawImage(getButtonImage(linedownFlag, 3), screenWidth - buttonWidth, screenHeight - 2 * buttonHeight, Graphics.LEFT | Graphics.TOP);
		}
    }

	//************************************************************************************************
	//function description: draw title image
	//Entry guide:
	//	Graphics
	//Return value:
    //	NULL
	//************************************************************************************************
    /**
	* <b>Method</b>:draw title image for graphics out.
	*/
    private void drawTitle(Graphics g)
    {
    	g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    //************************************************************************************************
	//function description: get button image
	//Entry guide:
	//	int flag, current button's status
	//	int normal, button's index on the button's array
	//Return value:
    //	Image, button image for current index
	//************************************************************************************************
    /**
	* <b>Method</b>:get button image from buttons array.
	*/
    private Image getButtonImage(int flag, int normal)
    {
    	// normal is the button's base index in imageButton. Example: pagedownFlag PRESSED with
    	// base 9 gives index 10.
    	if(flag == BUTTON_NORMAL)
    		return imageButton[normal];
    	else if(flag == BUTTON_PRESSED)
    		return imageButton[normal + 1];
    	return imageButton[normal + 2];
    }

    //************************************************************************************************
	//function description: draw phonetic represent word pronunciation
	//Entry guide:
	//	Graphics
	//	String strPhone, word's phonetic string
	//Return value:
    //	void
	//************************************************************************************************
    /**
	* <b>Method</b>:draw the phonetic string with phonetic images, enclosed in "/".
	*/
    private void drawImagePhone(Graphics g, String strPhone)
    {
    	try
    	{
			// The slashes are added first and are drawn from their own symbol images. Characters
			// missing from the phonetic table are skipped without leaving a gap, since x advances
			// only by the width of each drawn image.
			strPhone = "/" + strPhone + "/";
			int wordLen = strPhone.length();
			int phonetLen = phonetic.length;
			int width = SCREEN_LEFT;
			for(int i = 0; i < wordLen; i ++)
			{

				char getChar = strPhone.charAt(i);
				for(int j = 0; j < phonetLen; j ++)
				{
					if(getChar == phonetic[j])
					{
						g.drawImage(phonetImage[j], width, titleHeight + fontHeight, Graphics.TOP | Graphics.LEFT);
						width += phonetImage[j].getWidth();
						break;
					}
				}
			}
    	}
    	catch(Exception e)
    	{
    		// An exception, such as a null symbol image, stops drawing the rest of the spelling
    		// for this paint.
    		System.out.println(e.toString());
    	}
    }

    //************************************************************************************************
	//function description: filter explain
	//Entry guide:
	//	String explain,word explain string
	//Return value:
    //	int, number of display lines
	//************************************************************************************************
    /**
	* <b>Method</b>:split explain into display lines and mark synonym and antonym parts.
	*/
    private int filterExplain(String explain)
    {
		// i walks the explanation, n is the entry being built, and lineWidth holds its pixel width
		// so far. j, bFrank and flag track a column count that feeds no result.
		int i = 0;
		int j = 0;
		int lineWidth;
		int flag = 0;
		int n = 0;
		viewInfo[n] = new KViewInfo();
		viewInfo[n].nStart = 0;
		int nGet = 0;
		int fontWidth;
		int bFrank = 0;
		// Only ASCII letters count, so a word starting with a digit or a CJK character stays in
		// Chinese mode.
		if(isAlpha(wordLine.word.charAt(0)))
			langF = 0;
		lineWidth = fontWidth = 0;
		//if explain was end with ';',deliver that one
		if(explain.charAt(explain.length() - 1) == ';')
			explain = explain.substring(0, explain.length() - 1);
		// Set to the length so that the "i > start" tests in the ';' rule stay false until a '>'
		// or '<' marker is seen.
		int nTongStart = explain.length();
		int nFanStart = explain.length();
		while(i < explain.length())
		{
			fontWidth = font.charWidth(explain.charAt(i));
			if(bFrank == 1)
			{
				j = 0;
				bFrank = 0;
			}
			// lineWidth includes the current character before any test; branches that hide the
			// character subtract it again.
			lineWidth += fontWidth;
			//if('\n' represent new line is coming or end character ';' is coming
			if(explain.charAt(i) == '\n' ||
				(explain.charAt(i) == ';' && (i > nTongStart || i > nFanStart || langF == 1)))
			{
				// nEnd is exclusive for substring, and the width leaves out the separator. A
				// single space after the separator is skipped as well. Example: in "n.
				// dog\n>hound;cur", the '\n' at 6 ends "n. dog", and entry 1 starts at 7.
				viewInfo[n].nEnd = i;
				viewInfo[n].nWidth = lineWidth - fontWidth;
				lineWidth = 0;
				n ++;
				viewInfo[n] = new KViewInfo();
				if(explain.charAt(i + 1) == ' ')
				{
					viewInfo[n].nStart = i + 2;
					bFrank = 1;
				}
				else
					viewInfo[n].nStart = i + 1;
				flag = 1;
			}
			//nTong xianshi
			if(explain.charAt(i) == '>' &&
				explain.charAt(i - 1) == '\n') {
				// The entry that started at '>' becomes the caption row, which drawExplain draws
				// in place of its text. The list continues in a new entry one character later.
				// Continuing the example: nTong = 1, entry 2 starts at 8, and the ';' at 13 ends
				// "hound", leaving "cur" as entry 3 of 4. nGet turns wrapping off from here on.
				nTong = n;
				nGet = 1;
				lineWidth -= fontWidth;
				flag = 1;
				n += 1;
				viewInfo[n] = new KViewInfo();
				viewInfo[n].nStart = viewInfo[n - 1].nStart;
				viewInfo[n].nStart += 1;
				nTongStart = i;
			}
			//nFan xianshi
			if(explain.charAt(i) == '<' &&
				explain.charAt(i - 1) == '\n') {
				// Same split for the antonym marker '<': this entry becomes the caption row and
				// the list starts right after the marker.
				nFan = n;
				nGet = 1;
				lineWidth -= fontWidth;
				flag = 1;
				n += 1;
				viewInfo[n] = new KViewInfo();
				viewInfo[n].nStart = i + 1;
				nFanStart = i;
			}
			//delete flag character
			if(explain.charAt(i) == '%' ||
				explain.charAt(i) == '\\')
			{
				// '%' and '\\' are hidden by moving the current entry's start past one character
				// and removing their width. This only hides the marker when it leads the line.
				viewInfo[n].nStart ++;
				lineWidth -= fontWidth;
				flag = 1;
			}
			//delete flag character
			if(explain.charAt(i) == '*' &&
				explain.charAt(i - 1) == '\n')
			{
				// Row markers: the character is skipped from the drawn text and the row index is
				// kept for colouring in drawExplain. Its width is not subtracted.
				nENExplain = n;
				viewInfo[n].nStart ++;
			}
			//delete flag character
			if(explain.charAt(i) == '|' &&
				explain.charAt(i - 1) == '\n')
			{
				nCNExplain = n;
				viewInfo[n].nStart ++;
			}
			//if length of character string greater than screenWidth,auto newlines
			if((lineWidth >= (screenWidth - buttonWidth)) && nGet == 0
				&& langF == 0)
			{
				// Wraps only English-word text before any reference marker. The entry ends before
				// i - 1, and the next one starts at i - 1 with two characters' width counted.
				// Example: with a 220-pixel limit, the character that pushes lineWidth to 222 and
				// the one before it move to the next row.
				viewInfo[n].nEnd = i - 1;
				viewInfo[n].nWidth = lineWidth - fontWidth;
				lineWidth = 2 * fontWidth;
				n += 1;
				viewInfo[n] = new KViewInfo();
				viewInfo[n].nStart = i - 1;
				i ++;
				j = 2;
			}
			else
			{
				i ++;
				if (flag == 1)
				{
					flag = 0;
					j = 0;
				}
				else
					j ++;
			}
		}
		// The last entry runs to the end of the text. The result is the entry count, which is n +
		// 1 because n is a zero-based index.
		viewInfo[n].nEnd = i;
		viewInfo[n].nWidth = lineWidth;
		return n + 1;
    }

    //************************************************************************************************
	//function description: draw explain information text string and set visual variable for other functions.
	//Entry guide:
	//	String explain,explain information
	//Return value:
    //	void
	//************************************************************************************************
    /**
	* <b>Method</b>:deal explain content and draw out.
	*/
    private void drawExplain(Graphics g, String explain){
    	// isRefer turns on at the first caption and stays on, so later rows use referFont and may
    	// pair into two columns. Colours set at a caption or marker row carry over to later rows
    	// until changed.
    	int flag = 0;
    	boolean isRefer = false;
    	// Rebuilt on every paint: each row drawn increments it, so paired entries do not add a
    	// row.
    	realLines = -1;
    	for(int i = 0; i < viewInfoSize; i ++)
    	{
    		realLines ++;
    		viewInfo[i].nLine = realLines;
    		if(nTong == i && i != 0){
    			g.setColor(188, 73, 18);
    			drawReferInfo(g, REFER_INFO_TONG, referTitleFont, font, i, realLines);
    			isRefer = true;
    			g.setColor(0, 0, 255);
    			flag = 1;
    		}
    		else if(nFan == i && i != 0){
    			g.setColor(188, 73, 18);
    			drawReferInfo(g, REFER_INFO_FAN, referTitleFont, font, i, realLines);
    			if(!isRefer)
    				isRefer = true;
    			g.setColor(0, 130, 132);
    		}
    		else
    		{
    			if(i == nENExplain && i != 0)
    				g.setColor(0, 130, 132);
    			else if(i == nCNExplain && i != 0)
    				g.setColor(0, 0, 0);

    			if(!isRefer && langF != 1)
    			{
    				g.setFont(font);
    			}
    			else
    				g.setFont(referFont);

    			// y is headHeight plus the row times fontHeight plus the scroll offset; the header
    			// clip hides rows above it.
    			String strWord = explain.substring(viewInfo[i].nStart, viewInfo[i].nEnd).trim();
    			g.drawString(strWord, SCREEN_LEFT, headHeight + fontHeight * realLines + viewPoint, Graphics.LEFT | Graphics.TOP);
    			//各工需要显示两行,如果当a行长度小于显示宽度，a+1行也小于显示宽度，那a+1显示在a行右边
    			if((isRefer || langF == 1) && viewInfo[i].nWidth < tabWidth && i < (viewInfoSize - 1) &&
    				(i + 1) != nFan)
    			{
    				// Takes the next entry onto the same row and gives it this row's nLine. If
    				// that entry is too wide, the index is stepped back so the entry gets its own
    				// row on the next pass.
    				i += 1;
    				if(viewInfo[i].nWidth < tabWidth)
    				{
    					strWord = explain.substring(viewInfo[i].nStart, viewInfo[i].nEnd).trim();
    					g.drawString(strWord, SCREEN_LEFT + tabWidth, headHeight + fontHeight * realLines + viewPoint, Graphics.LEFT | Graphics.TOP);
    					viewInfo[i].nLine = realLines;
    				}
    				else
    					i --;
    			}
    		}
    	}
    	g.setColor(0);
    }

    //************************************************************************************************
	//function description: draw caption of synonym or antonym on ExplainScreen
	//Entry guide:
	//	Graphics, handle of graphics
	//	String strInfo, caption of refer
	//	Font newFont, new font for refer's expression
	//	Font oldFont, font restored after drawing
	//Return value:
    //	void
	//************************************************************************************************
    /**
	* <b>Method</b>:draw explain refer. (Antonym,Synonym)
	*/
    private void drawReferInfo(Graphics g, String strInfo, Font newFont, Font oldFont, int i, int line){
    	// i is not used; the caption is placed by line alone. The caller's font is restored so
    	// that later rows are unaffected.
    	g.setFont(newFont);
    	g.drawString(strInfo, SCREEN_LEFT, headHeight + fontHeight * line + viewPoint, Graphics.LEFT | Graphics.TOP);
    	g.setFont(oldFont);
    }

    //************************************************************************************************
	//function description: capture pointer event, roll explain context or pick a word
	//Entry guide:
	//	int x, pointer's x axis coordinate on screen
	//	int y, pointer's y axis coordinate on screen
	//Return value:
    //	void
	//************************************************************************************************
    /**
	* <b>Method</b>: pointer listener
	*/
    protected void pointerPressed(int x, int y) {
		// A tap in the right-hand button strip. It does nothing when all rows fit, because the
		// buttons are not drawn then.
		if(x > (screenWidth - buttonWidth) && (x < screenWidth))
		{
			if((realLines + 1) <= (screenHeight - titleHeight - phoneHeight - fontHeight) / fontHeight)
				return;

			// Zones from top to bottom are page up, line up, line down and page down, matching
			// paint. A page moves LINE_NUM rows. Example: 12 rows of 20 pixels move 240 pixels,
			// and -100 + 240 is clamped to 0.
			if((y > titleHeight) && (y < (titleHeight + buttonHeight)) && lineupFlag != BUTTON_DISABLE)
			{
				pageupFlag = BUTTON_PRESSED;
				viewPoint += (LINE_NUM * fontHeight);
				if(viewPoint > 0)
					viewPoint = 0;
			}
			else if((y > (screenHeight - buttonHeight)) && (y < screenHeight) && linedownFlag != BUTTON_DISABLE)
			{
				pagedownFlag = BUTTON_PRESSED;
				viewPoint -= (LINE_NUM * fontHeight);
				// The clamp stops at the offset where the last row sits on the bottom text row,
				// the same limit paint uses to disable the down buttons.
				if(viewPoint < (-1 * (realLines + 1 - LINE_NUM) * fontHeight))
					viewPoint = -1 * (realLines + 1 - LINE_NUM) * fontHeight;
			}
			else if((y > (titleHeight + buttonHeight)) && (y < (titleHeight + 2 * buttonHeight)) && pageupFlag != BUTTON_DISABLE)
			{
				lineupFlag = BUTTON_PRESSED;
				viewPoint += fontHeight;
			}
			else if((y > (screenHeight - 2 * buttonHeight)) && (y < (screenHeight - buttonHeight)) && pagedownFlag != BUTTON_DISABLE)
			{
				linedownFlag = BUTTON_PRESSED;
				viewPoint -= fontHeight;
			}
		}
		else
		{
			// Text-area taps go no further when they land in the header or when no pick command
			// was given.
			if(y < headHeight || pointerCmd == null)
				return;
			int i = 0;
			for(i = 0; i < realLines + 1; i++)
			{
			    //判断是哪个位置
				if((y > i * fontHeight + headHeight) && (y < (i + 1) * fontHeight + headHeight))
				{
					//得到这一行数据的位置
					selectY = i * fontHeight + headHeight;
					// Converts a visible row to a content row: viewPoint is negative when
					// scrolled. Example: viewPoint -60 and fontHeight 20 turn visible row 2 into
					// row 5.
					i -= viewPoint / fontHeight;
					int l = 0;
					// find the first entry drawn on this screen line
					for(l = 0; viewInfo[i + l].nLine != i; l++);
					i += l;

					//如果数是反义词的标题或是同义词的标题，直接返回
					if((i == nTong && nTong != 0) || (i == nFan && nFan != 0) || x < SCREEN_LEFT)
						return ;

					//如果一行没填满，点击在空处，无效
					if(viewInfo[i].nWidth < x && nTong == 0 && nFan == 0 && langF == 0)
						return;
					//如果同义词或反义词是两列显示的同一列，不在空白处，无效
					if(nTong != 0)
					{
						// Rows above the synonym caption (or, without one, above the antonym
						// caption) ignore taps beyond the text width.
						if(i < nTong)
						{
							if((viewInfo[i].nWidth + SCREEN_LEFT) < x)
								return ;
						}
					}
					if(nTong == 0 && nFan != 0)
					{
						if(i < nFan)
						{
							if((viewInfo[i].nWidth + SCREEN_LEFT) < x)
								return ;
						}
					}
					//如果点在反义词或同义词上，取出里面的英文词
					if((i > nTong && nTong != 0) || (i > nFan && nFan != 0))
					{
						g_getString = getEnglishWord(x, i);
						if(g_getString == null)
							return ;
						cl.commandAction(pointerCmd, this);
						break;
					}
					if(langF != 1)
					{
						// English word: the tapped character is found by adding character widths
						// from SCREEN_LEFT. selectX ends at that character's left edge, and taps
						// past the end use the last character.
						g_getString = wordLine.explain.substring(viewInfo[i].nStart, viewInfo[i].nEnd);
						g_getString = g_getString.trim();
						int j = 0;
						int nn = 0;
						int lineWidth = SCREEN_LEFT;
						selectX = SCREEN_LEFT;
						//逐个字符比较
						for(j = 0; j < g_getString.length(); j ++)
						{
							lineWidth += font.charWidth(g_getString.charAt(j));
							if(x <= lineWidth)
								break;
							selectX = lineWidth;
						}

						if(j >= g_getString.length())
							j = g_getString.length() - 1;

						//找到点击的字符
						String strtemp = g_getString;
						g_getString = g_getString.substring(j, j + 1);
						System.out.println(g_getString);
						//判断是否是英文，取出整个的单词
						if((int)g_getString.charAt(0) < 0x4e00)
						{
							if(isAlpha(g_getString.charAt(0)))
							{
								nn = j;
								while(j > 0)
								{
									if(isAlpha(strtemp.charAt(j - 1)))
									{
										selectX -= font.charWidth(strtemp.charAt(j - 1));
									}
									else if(strtemp.charAt(j - 1) == '-')
									{
										selectX -= font.charWidth(strtemp.charAt(j - 1));
									}
									else
										break;
									j --;
								}
								while(nn < strtemp.length())
								{
									if(isAlpha(strtemp.charAt(nn)))
									{
									}
									else if(strtemp.charAt(nn) == '-')
									{
									}
									else
										break;
									nn ++;
								}
								if(nn != j)
								{
									g_getString = strtemp.substring(j, nn);
									selectWidth = font.charsWidth(g_getString.toCharArray(), 0, nn - j);
								}
								else
									selectWidth = font.charWidth(g_getString.charAt(0));
								System.out.println("getString = " + g_getString);
								bSelected = true;
								repaint();
								serviceRepaints();
							}
							else
								return ;
							g_langFlag = 0;
						}
						else
						{
							// A CJK character is picked alone and marked Chinese for getLanguage.
							selectWidth = font.charWidth(g_getString.charAt(0));
							bSelected = true;
							repaint();
							serviceRepaints();
							g_langFlag = 1;
						}
					}
					else
					{
						// Chinese word: explanation rows are laid out as columns, so a pick goes
						// through the column lookup.
						g_getString = getEnglishWord(x, i);
						if(g_getString == null)
							return ;
					}
					// The listener is told after the highlight is painted. It reads the pick
					// through getString and getLanguage.
					cl.commandAction(pointerCmd, this);
					break;
				}
			}
		}
		repaint();
		serviceRepaints();
    }

    //************************************************************************************************
	//function description: get the word under the pointer in a refer line
	//Entry guide:
	//	int x, pointer's x axis coordinate on screen
	//	int i, index of the line
	//Return value:
    //	String, selected word, or null if nothing is under the pointer
	//************************************************************************************************
    /*
	* <b>Method</b>:according index to get appointed English word.
	*/
    private String getEnglishWord(int x, int i)
    {
		String strLine = null;
		// Left column: the tap must fall within entry i's text width.
		if(x < tabWidth + SCREEN_LEFT)
		{
			if((viewInfo[i].nWidth + SCREEN_LEFT) < x)
				return null;
			strLine = wordLine.explain.substring(viewInfo[i].nStart, viewInfo[i].nEnd);
		}
		else if(x >= tabWidth + SCREEN_LEFT && x < (screenWidth - buttonWidth))
		{
			// An entry wider than the column offset fills the row by itself, so a right-side tap
			// still belongs to it if within its width.
			if(viewInfo[i].nWidth > (SCREEN_LEFT + tabWidth))
			{
				if(x > viewInfo[i].nWidth)
					return null;
				strLine = wordLine.explain.substring(viewInfo[i].nStart, viewInfo[i].nEnd);
			}
			else
			{
				// Otherwise the right column shows entry i + 1. That holds only if the entry
				// exists, the tap is within its width, and drawExplain put it on the same row.
				if((i + 1) >= viewInfoSize)
					return null;
				if((viewInfo[i + 1].nWidth + SCREEN_LEFT + tabWidth) < x)
					return null;
				if(viewInfo[i].nLine != viewInfo[i + 1].nLine)
					return null;
				strLine = wordLine.explain.substring(viewInfo[i + 1].nStart, viewInfo[i + 1].nEnd);
			}
		}
		// The result is marked English; on the paths that set strLine, it is never null.
		strLine = getPerWord(strLine.trim(), x, i);
		g_langFlag = 0;//english
		return strLine;
    }

    /*
	* <b>Method</b>:according index to get antonym and synonym correspond English word.
	*/
    private String getPerWord(String strLine, int x, int i)
    {
		int len = strLine.length();
		int j = 0;
		boolean isDivid = false;
		// Looks for a space in the column text, but isDivid is set to false right after, so the
		// branch that follows is the one taken.
		for(int l = 0; l < len; l++)
		{
			if(strLine.charAt(l) == ' ')
			{
				isDivid = true;
				break;
			}
		}
		isDivid = false;
		if(isDivid)
		{
			// Finds the tapped character by adding widths from the column's left edge. It then
			// grows the range over letters, '-' and '.' in both directions, and places the
			// highlight over that range.
			int width = SCREEN_LEFT;
			if(viewInfo[i].nWidth > (tabWidth + SCREEN_LEFT))
			{
				for(int m = 0; m < len; m++)
				{
					width += font.charWidth(strLine.charAt(m));
					if(x <= width)
					{
						j = m;
						break;
					}
				}
			}
			else
			{
				if(x > (SCREEN_LEFT + tabWidth))
					width += tabWidth;
				for(int m = 0; m < len; m++)
				{
					width += font.charWidth(strLine.charAt(m));
					if(x <= width)
					{
						j = m;
						break;
					}
				}
			}
			int n = j;
			while(j > 0)
			{
				if(isAlpha(strLine.charAt(j - 1)))
				{
					j --;
				}
				else if(strLine.charAt(j - 1) == '-' || strLine.charAt(j - 1) == '.')
				{
					j --;
				}
				else
					break;
			}
			while(n < strLine.length())
			{
				if(isAlpha(strLine.charAt(n)))
				{
					n ++;
				}
				else if(strLine.charAt(n) == '-' || strLine.charAt(n) == '.')
				{
					n ++;
				}
				else
					break;
			}
			String strtemp = strLine;
			if(n != j)
			{
				strLine = strLine.substring(j, n);
				for(int m = 0; m < (n - j); m++)
				{
					selectWidth += font.charWidth(strLine.charAt(m));
				}
			}
			else
			{
				strLine = strLine.substring(j, j + 1);
				selectWidth = font.charWidth(strLine.charAt(0));
			}
			selectX = SCREEN_LEFT;
			if(viewInfo[i].nWidth < (tabWidth + SCREEN_LEFT) && x > (SCREEN_LEFT + tabWidth))
				selectX += tabWidth;
			for(int m = 0; m < j; m++)
			{
				selectX += font.charWidth(strtemp.charAt(m));
			}
		}
		else
		{
			// The highlight spans the tapped column: the right column starts at SCREEN_LEFT +
			// tabWidth with entry i + 1's width, and the left column uses entry i's width.
			if(x > (SCREEN_LEFT + tabWidth))
			{
				selectX = SCREEN_LEFT + tabWidth;
				selectWidth = viewInfo[i + 1].nWidth;
			}
			else
			{
				selectX = SCREEN_LEFT;
				selectWidth = viewInfo[i].nWidth;
			}
		}
		// Painted at once so that the highlight shows before the caller notifies the listener;
		// paint clears bSelected again.
		bSelected = true;
		repaint();
		serviceRepaints();
		return strLine;
    }

    /**
     * Only ASCII letters count; accented Latin and CJK characters return false.
     */
    private boolean isAlpha(char c)
    {
		if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
			return true;
		return false;
    }

    //************************************************************************************************
	//function description: get word language type
	//Entry guide:
	//	void
	//Return value:
    //	int, user want to get word's language type, 1 chinese,0 english
	//************************************************************************************************
    public int getLanguage()
    {
    	return g_langFlag;
    }

    //************************************************************************************************
	//function description: get word string
	//Entry guide:
	//	void
	//Return value:
    //	String, user want to get word
	//************************************************************************************************
    public String getString()
    {
		return g_getString;
    }

    protected void pointerReleased(int x, int y)
    {
		// Clears any highlight still pending and returns a pressed scroll button to its normal
		// image.
		bSelected = false;
		repaintButtonImage();
    }

    /**
	* <b>Method</b>: key_press listener
	*/
    protected void keyPressed(int keyCode) {
		// Keys scroll only when the rows overflow, the same test that decides whether the buttons
		// are drawn.
		if((realLines + 1) <= (screenHeight - titleHeight - phoneHeight - fontHeight) / fontHeight)
	    	return;

		// LEFT and RIGHT page up and down, UP and DOWN move one row. Disabled directions and other
		// keys return without a repaint.
		int action = getGameAction(keyCode);
		if (action == Canvas.LEFT) {
			if(pageupFlag == BUTTON_DISABLE)
			    return;

			pageupFlag = BUTTON_PRESSED;
			viewPoint += (LINE_NUM * fontHeight);
			if(viewPoint > 0)
				viewPoint = 0;
		}
		else if (action == Canvas.RIGHT)
		{
			if(pagedownFlag == BUTTON_DISABLE)
				return;

			pagedownFlag = BUTTON_PRESSED;
			viewPoint -= (LINE_NUM * fontHeight);
			if(viewPoint < (-1 * (realLines + 1 - LINE_NUM) * fontHeight))
				viewPoint = -1 * (realLines + 1 - LINE_NUM) * fontHeight;
		}
		else if (action == Canvas.UP)
		{
			if(lineupFlag == BUTTON_DISABLE)
				return;

			lineupFlag = BUTTON_PRESSED;
			viewPoint += fontHeight;
		}
		else if (action == Canvas.DOWN)
		{
			if(linedownFlag == BUTTON_DISABLE)
				return;
			linedownFlag = BUTTON_PRESSED;
			viewPoint -= fontHeight;
		}
		else
		return;
		repaint();
		serviceRepaints();
    }

    protected void keyReleased(int key)
    {
		repaintButtonImage();
    }

    /**
     * Resets the first pressed button found, in the order line up, line down, page up, page down.
     * Only that button's rectangle is repainted, at the same spot paint draws it.
     */
    private void repaintButtonImage()
    {
		if(lineupFlag == BUTTON_PRESSED)
		{
			lineupFlag = BUTTON_NORMAL;
			repaint(screenWidth - buttonWidth, titleHeight + buttonHeight, buttonWidth, buttonHeight);
		}
		else if(linedownFlag == BUTTON_PRESSED)
		{
			linedownFlag = BUTTON_NORMAL;
			repaint(screenWidth - buttonWidth, screenHeight - 2 * buttonHeight, buttonWidth, buttonHeight);
		}
		else if(pageupFlag == BUTTON_PRESSED)
		{
			pageupFlag = BUTTON_NORMAL;
			repaint(screenWidth - buttonWidth, titleHeight, buttonWidth, buttonHeight);
		}
		else if(pagedownFlag == BUTTON_PRESSED)
		{
			pagedownFlag = BUTTON_NORMAL;
			repaint(screenWidth - buttonWidth, screenHeight - buttonHeight, buttonWidth, buttonHeight);
		}
    }

}
