/*
 * Implements a touch screen with an English soft keyboard, a one-line input bar and a list of
 * entries with page-up and page-down buttons. A press only records state: it highlights a key
 * cell, marks a page button as pressed, moves the cursor or selects a row. The matching release
 * does the work: it edits retString at the cursor, or it fires one of the commands it was built
 * with to the CommandListener. The list is always padded with empty strings up to listNum rows,
 * and the first empty row marks the end of the real entries.
 */
package motorola.fenlerix;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MainCanvas extends Canvas {
	private Image padImage, backImage, blockImage, blankImage, inputImage;
//屏幕宽，高
	private int screenWidth, screenHeight;
	private final int PERLINE_NUM = 10;

	private final String README_INFO[] =
					{"请点击软键盘进行英文输入，如",
			 "果要切换到中文输入界面，请点","击软键盘上的切换按钮."};
	/**
	 * Each page button is drawn in one of three states, and getButtonImage picks its image from
	 * the state.
	 */
	public static final int DISABLE_FLAG = 0;
	public static final int NORMAL_FLAG = 1;
	public static final int HIDE_FLAG = -1;
	private int pageupFlag = 0;
	private int pagedownFlag = 0;

//左边坐标
	private final int screenLeft = 3;
//pad button iamge height
	private int imageHeight;
//input bar image height
	private int inputHeight;
//	Text Font 信息
	private Font font;
	private int fontHeight;
	private int titleHeight;
	private int charWidth;
	private int cursorPos = screenLeft;
	private int listNum;
	private CommandListener cl;
	private Command pressedCmd;
	private Command pageupCmd;
	private Command pagedownCmd;
	private Command changeCommand;
	private Command inputCommand;
//列表
	private Vector vect;
//当前选中项
	private int nSelected = -1;
	/**
	 * Set from outside the canvas: DISABLE_FLAG hides the page-up button, NORMAL_FLAG brings it
	 * back as disabled, and HIDE_FLAG stops both buttons from being drawn.
	 */
	public int prevFlag = -1;
//向上翻页和向下翻页按钮的长、宽
	private int buttonHeight;
	private int buttonWidth;
//软键盘按下块的位置
	private int blockX = -1;
	private int blockY = -1;
	private boolean isBlank = false;
	private boolean isSearch = false;
	private String retString = "";
//软键盘键值
	private char padChar[][] = {
					 {
					'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'}
					 , {
					'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', ' '}
					 , {
					'2', 'z', 'x', 'c', 'v', 'b', 'n', 'm', '1', '1'}
					 };
//构造函数
	MainCanvas(CommandListener c,
			Command inputCmd,
			Command changeCmd,
			Command pressed,
			Command pup,
			Command pdown) {
		super();
		cl = c;
		pressedCmd = pressed;
		pageupCmd = pup;
		pagedownCmd = pdown;
		changeCommand = changeCmd;
		inputCommand = inputCmd;
		vect = new Vector();
		screenWidth = getWidth();
		screenHeight = getHeight();
// Initialize Text parameter().用默认的字体就可以了...不需要自己指定
		font = Font.getDefaultFont();
		fontHeight = font.getHeight();
		// Reads static images from ExplainScreen, so those must already be loaded when this canvas
		// is built.
		titleHeight = ExplainScreen.titleImage.getHeight();
//init action button
		buttonHeight = ExplainScreen.imageButton[0].getHeight();
		buttonWidth = ExplainScreen.imageButton[0].getHeight();

		try {
			padImage = Image.createImage("/icons/softpad.png");
			backImage = Image.createImage("/icons/paddown.png");
			inputImage = Image.createImage("/icons/inputEdit.png");
//set image height
			imageHeight = padImage.getHeight();
			inputHeight = inputImage.getHeight();
//init block and blank image
			blockImage = Image.createImage(23, 23);
			blankImage = Image.createImage(blockImage.getWidth() * 2, blockImage.getHeight());
//one less, as one for titile
			listNum = (screenHeight - titleHeight - fontHeight - imageHeight) / fontHeight;
		} catch (Exception e) {
			System.out.println(e.toString());
		}
//reseve etry list
		resetList();
	}

//返回列表显示的行数
	public int getListNum() {
		return listNum;
	}

// paint
	public void paint(Graphics g) {
//clear screen
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
//draw title
		g.drawImage(ExplainScreen.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
//判断是否要显示向上，向下按钮
		if (vect.elementAt(listNum - 1).toString().length() == 0) {
			pagedownFlag = HIDE_FLAG;
		} else if (pagedownFlag == HIDE_FLAG) {
//如果按钮被改成隐藏,现在要改成不可用
			pagedownFlag = DISABLE_FLAG;
		}
		if (prevFlag == DISABLE_FLAG) {
			pageupFlag = HIDE_FLAG;
		} else if (prevFlag == NORMAL_FLAG) {
			if (pageupFlag == HIDE_FLAG) {
				pageupFlag = DISABLE_FLAG;
			}
		}
//绘制按钮
		if (prevFlag != HIDE_FLAG) {
			g.drawImage(getButtonImage(pageupFlag, 0),
					screenWidth - buttonWidth, titleHeight + inputHeight,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(getButtonImage(pagedownFlag, 3),
					screenWidth - buttonWidth, screenHeight - buttonHeight
					 - imageHeight, Graphics.TOP | Graphics.LEFT);
		}
//draw List.
		if (vect != null) {
			int sizeList = vect.size();
			for (int i = 0; i < sizeList; i++) {
				drawList(g, vect.elementAt(i).toString(), i);
			}
		}
		// The help text appears only while the first row is empty.
		if (size() == 0) {
			drawInfo(g);
		}
		g.drawImage(inputImage, 0, titleHeight, Graphics.TOP | Graphics.LEFT);
		// The cursor is a vertical line at pixel cursorPos inside the input bar.
		g.drawLine(cursorPos, titleHeight + 1, cursorPos, titleHeight + inputHeight - 1);
		if (retString.length() > 0) {
			g.drawString(retString, 3,
					titleHeight + 3, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(padImage, 0, screenHeight - imageHeight, Graphics.TOP | Graphics.LEFT);
		// A pressed key shows its highlighted cell until pointerReleased resets blockX and blockY
		// to -1.
		if (blockX != -1 && blockY != -1) {
			g.drawImage(isBlank ? blankImage : blockImage, blockX, blockY, Graphics.TOP | Graphics.LEFT);
		}
	}

//draw information for user
	private void drawInfo(Graphics g) {
		int infoLen = README_INFO.length;
		for (int i = 0; i < infoLen; ++i) {
			g.drawString(README_INFO[i], 3, titleHeight + (i + 1) * fontHeight + buttonHeight,
					Graphics.TOP | Graphics.LEFT);
		}
	}

//根据翻页按钮的状态选取不同的图片,offset=0,为向上翻页图片,offset=3,为向下翻页图片
	private Image getButtonImage(int status, int offset) {
		// Images 6 to 8 belong to page-up and 9 to 11 to page-down, each set in the order
		// disabled, normal, hidden.
		if (status == DISABLE_FLAG) {
			return ExplainScreen.imageButton[6 + offset];
		} else if (status == NORMAL_FLAG) {
			return ExplainScreen.imageButton[6 + offset + 1];
		} else {
			return ExplainScreen.imageButton[6 + offset + 2];
		}
	}

	public void setString(String retStr) {
		if (retStr == null) {
			retStr = "";
		}
		retString = retStr;
		// Puts the cursor after the last character: the width of the text plus the 3-pixel left
		// margin.
		cursorPos = font.charsWidth(retString.toCharArray(), 0, retString.length()) + 3;
	}

	public String getString() {
		return retString;
	}

	public void pointerPressed(int x, int y) {
		if (isSearch) {
			return;
		}
		if (y < titleHeight) {
			return;
		}
//press to word pageup or pagedown
		if (x > screenWidth - buttonWidth) {
			if (x < screenWidth) {
				if (y > titleHeight + inputHeight && y < titleHeight + inputHeight + buttonHeight) {
					if (pageupFlag == HIDE_FLAG) {
						;
					} else {
						pageupFlag = NORMAL_FLAG;
					}
				} else if (y > screenHeight - imageHeight - buttonHeight
								&& y < screenHeight - imageHeight) {
					if (pagedownFlag == HIDE_FLAG) {
						;
					} else {
						pagedownFlag = NORMAL_FLAG;
					}
				}
			}
		}
//Input Bar processing
		if (y > titleHeight && y < titleHeight + fontHeight) {
			if (retString == null) {
				return;
			}
			int index, length = retString.length(),
							startPos = screenLeft;
			int textWidth = font.charsWidth(retString.toCharArray(), 0, length);
			if (x >= textWidth) {
				cursorPos = textWidth + screenLeft;
			} else if (x > startPos) {
				for (index = 0; index < length; ++index) {
					startPos += font.charWidth(retString.charAt(index));
					if (startPos >= x) {
						break;
					}
				}
				cursorPos = startPos;
			}
			else {
				cursorPos = screenLeft;
			}
			repaint();
		}
//press keypad area
		if (y > screenHeight - imageHeight) {
//keypad
			if (x <= 5 || x >= 234) {
				return;
			}
//click keypad
			if (y > screenHeight - imageHeight + 6 && y < screenHeight - imageHeight + 74) {
				// Maps the touch to a padChar cell. For example, x=52 and y 30 below the pad top
				// give column (52-5)/23=2 and row (30-6)/23=1, which is 'd'.
				int xIndex = (x - 5) / 23;
				int yIndex = (y - (screenHeight - imageHeight) - 6) / 23;
//draw range block on screen
				Graphics blockGraphic;
				// The delete key takes two cells, so column 9 is moved back to 8 and the
				// double-width image then starts at x=189.
				if (padChar[yIndex][xIndex] == '1') {
					blockGraphic = blankImage.getGraphics();
					if (xIndex == 9) {
						xIndex = 8;
					}
					isBlank = true;
				}
				else {
					blockGraphic = blockImage.getGraphics();
				}
				blockY = yIndex * 23 + (screenHeight - imageHeight) + 6;
				blockX = xIndex * 23 + 5;
				// Draws backImage shifted by the cell's offset, so the block holds the pressed
				// look of just that cell.
				blockGraphic.drawImage(backImage, -blockX, -yIndex * 23 - 6, Graphics.TOP | Graphics.LEFT);
			}
			else {
				return;
			}
		}
//press entry list
		if (x < screenWidth - buttonWidth && y > titleHeight + inputHeight
						&& y < screenHeight - imageHeight) {
			int i, len = listNum, w = fontHeight;
			for (i = 0; i < len; ++i) {
				if (y > i * w + titleHeight + inputHeight
								&& y < (i + 1) * w + titleHeight + inputHeight) {
					if (vect.elementAt(i).toString() == "") {
						return;
					}
					nSelected = i;
					repaint(0, i * w + titleHeight + inputHeight,
									screenWidth - buttonWidth, w);
					return;
				}
			}
		}
		repaint();
		serviceRepaints();
	}

//pointerReleased,补充同上
	protected void pointerReleased(int x, int y) {
		if (isSearch) {
			return;
		}
		if (isBlank) {
			isBlank = false;
		}
		// Fires any pending page command before the key action is handled.
		repaintButtonImage();
//clear block png on paint
		blockX = -1;
		blockY = -1;
//press keypad down
		if (y > screenHeight - imageHeight) {
//keypad
			if (x <= 5 || x >= 234) {
				return;
			}
//click keypad
			if (y > screenHeight - imageHeight + 6 && y < screenHeight - imageHeight + 74) {
				int xIndex = (x - 5) / 23;
				int yIndex = (y - (screenHeight - imageHeight) - 6) / 23;
				char draw = padChar[yIndex][xIndex];
//if delete,then delete
				if (draw == '1') {
					int size = retString.length();
					if (size == 0) {
						repaint();
						return;
					}
					// Text starting at U+4E00 or higher, the first CJK unified ideograph, is
					// treated as Chinese and cleared as a whole instead of one character at a
					// time.
					if (retString.charAt(0) < 19968) {
						int index, dcPos = cursorPos;
						int beforeDraw = screenLeft;
						int endPos = beforeDraw;
						if (endPos >= dcPos) {
							repaint();
							return;
						}
						char sc;
						// Adds character widths until the sum reaches the cursor, then deletes the
						// character that ends there and moves the cursor back by its width.
						for (index = 0; index < size; ++index) {
							sc = retString.charAt(index);
							endPos += font.charWidth(sc);
							if (endPos >= dcPos) {
								cursorPos -= font.charWidth(sc);
								if (retString.length() == 1) {
									setString(null);
								}
								else {
									retString = deleteChar(retString, index);
								}
								break;
							}//end of match position
						}//end for
					} else {
						setString(null);
						cursorPos = screenLeft;
					}
					repaint();
//当进行input操作时,把关联的事件传递出去
					cl.commandAction(inputCommand, this);
				}//end of draw == 1
				else if (draw == '2') {
					cl.commandAction(changeCommand, this);
				} else {
						// Inserts the key at the cursor. Chinese text is cleared first. The key is
						// rejected if the text is already wider than the list area, already holds
						// 28 characters, or would start with a space.
						int len,
							index = 0;
					len = retString.length();
					if (font.charsWidth(retString.toCharArray(), 0, len) > screenWidth - buttonWidth) {
						repaint();
						return;
					}
					if (len > 0) {
						if (retString.charAt(0) >= 19968) {
							setString(null);
							len = 0;
							cursorPos = screenLeft;
							repaint();
						}
					}
					if (len == 28) {
						repaint();
						return;
					}
//add process of the space
					if (len == 0) {
						if (draw == ' ') {
							repaint();
							return;
						}
					}
					int endPos = screenLeft, dcPos = cursorPos;
					StringBuffer sb = new StringBuffer();
					// Copies the characters that lie before the cursor. The loop stops at the
					// cursor, so index then points at the rest of the text, which is appended
					// after the new character.
					for (index = 0; index < len; ++index) {
						if (endPos >= dcPos) {
							break;
						}
						endPos += font.charWidth(retString.charAt(index));
						sb.append(retString.charAt(index));
					}
//add the draw char to input box
					cursorPos += font.charWidth(draw);
					if (cursorPos > screenWidth) {
						repaint();
						return;
					}
					else {
						sb.append(draw);
						if (index < len) {
							sb.append(retString.substring(index, len));
						}
						retString = sb.toString();
						repaint(); //repaint
//自动响应click的事件
						cl.commandAction(inputCommand, this);
					}
				}
			}
			else {
				return;
			}
		}
//执行用户设定的操作
	if (nSelected != -1) {
			cl.commandAction(pressedCmd, this);
		}
// Draw Screen
		repaint();
	}

	/**
	 * Returns text without the character at pos. If pos is at or past the end, it returns an
	 * unchanged copy.
	 */
	private String deleteChar(final String text, int pos) {
		int i, len = text.length();
		StringBuffer sb = new StringBuffer();
		for (i = 0; i < len; ++i) {
			if (i < pos) {
				sb.append(text.charAt(i));
			}
			else if (i == pos) {
				sb.append(text.substring(i + 1, len));
				break;
			}
		}
			return sb.toString();
	}


// Find the selected item in list box.
	public int getSelectedIndex() {
		// Returns -1 when the selected row holds padding instead of a real entry.
		if (vect.elementAt(nSelected).toString().length() == 0 || vect.elementAt(nSelected).toString() == null) {
			return -1;
		}
			return nSelected;
	}

// 选择当前项.
	public void setSelectedIndex(int index, boolean bSelected) {
		if (bSelected) {
			nSelected = index;
		}
	}

// 得到List中有多少项
	public int size() {
			// Counts the rows before the first empty one. A full page returns listNum.
			int i = 0;
			for (i = 0; i < listNum; ++i) {
				if (vect.elementAt(i).toString().length() == 0) {
					break;
				}
			}
			return i;
	}

//	清空List
	public void deleteList() {
		if (vect != null) {
			vect.removeAllElements();
		}
	}

//reset list,用空项填满list
	public void resetList() {
		deleteList();
//注意，不要填满提示信息
		for (int i = 0; i < listNum; ++i) {
			append("");
		}
	}

// 画出每一项
	private void drawList(Graphics g, String line, int index) {
		// The selected row gets a grey background and every other row a white one.
		if (index == nSelected) {
			g.setColor(0x808080);
			g.fillRect(0, index * fontHeight + titleHeight + inputHeight, screenWidth - buttonWidth, fontHeight);
		} else {
			g.setColor(0x000000 | 0xffffff);
			g.fillRect(0, index * fontHeight + titleHeight + inputHeight, screenWidth - buttonWidth, fontHeight);
		}
		g.setColor(0x000000);
		g.drawString(line, 3, index * fontHeight + titleHeight + inputHeight, Graphics.TOP | Graphics.LEFT);
	}

// 追加新的列表项
	public void append(String newStr) {
		vect.addElement(newStr);
	}

//	pageup and pagedown
	protected void keyPressed(int keyCode) {
			// The UP and DOWN game actions press the page buttons the same way a touch does.
			int action = getGameAction(keyCode);
			switch (action) {
			case UP:
				if (pageupFlag == HIDE_FLAG) {
					return;
				}
					pageupFlag = NORMAL_FLAG;
				break;
			case DOWN:
				if (pagedownFlag == HIDE_FLAG) {
					return;
				}
					pagedownFlag = NORMAL_FLAG;
				break;
			default:
				break;
			}
			repaint();
			serviceRepaints();
	}

	protected void keyReleased(int keyCode) {
			// Like pointerReleased, this fires the pending page command and then pressedCmd if a
			// row is selected.
			repaintButtonImage();
		if (nSelected != -1) {
				cl.commandAction(pressedCmd, this);
			}
			repaint();
	}


	public void repaintScreen() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Page-up is checked first, so one release fires at most one page command, and the button goes
	 * back to disabled.
	 */
	private void repaintButtonImage() {
		if (pageupFlag == NORMAL_FLAG) {
			pageupFlag = DISABLE_FLAG;
			repaint(screenWidth - buttonWidth,
							titleHeight + inputHeight,
							buttonWidth, buttonHeight);
				cl.commandAction(pageupCmd, this);
			}
			else if (pagedownFlag == NORMAL_FLAG) {
			pagedownFlag = DISABLE_FLAG;
			repaint(screenWidth - buttonWidth,
							screenHeight - imageHeight - buttonHeight,
							buttonWidth, buttonHeight);
				cl.commandAction(pagedownCmd, this);
			}
	}
}
