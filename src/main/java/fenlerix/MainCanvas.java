/*
 * Draws a full-screen dictionary screen from stacked panels and routes key events, panel callbacks
 * and menu choices to them and to a CommandListener. Each key press starts a timer task; if the
 * task fires before release it takes the key as a long press or repeat and sets keyHandled, so
 * keyReleased skips it, otherwise keyReleased treats it as a short press. Panels report back
 * through callbacks set in bindListeners, most of which become commands sent to the listener, with
 * queryWord set first so the listener can read it. Flags on the lists and viewers choose the one
 * popup that paintPopup and handlePopupKey serve.
 */
package fenlerix;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

class MainCanvas extends Canvas {
    private int canvasWidth;
    private int contentHeight;

    public T9InputField inputPanel;
    public ResultTicker topBar;
    public HistoryList2 candidatePanel;
    public TextTreePanel mainPanel;
    public HistoryList historyList;  // 历史记录
    public HistoryList newWordList; // 生词本
    public TextViewer helpMenu;    // 帮助信息
    public TextViewer aboutMenu;    // 关于
    public TextViewer exitDialog;    // 退出
    public TextDialog toast; //  信息显示框

    public MenuScreen softKeys;

    /**
     * Replaced on every press, since a cancelled Timer cannot schedule again; keyReleased cancels
     * it, which stops any pending or repeating KeyRepeatTask.
     */
    private Timer keyTimer = new Timer();
    /**
     * Set when a key was already acted on during the press, by keyPressed or a fired
     * KeyRepeatTask; keyReleased then clears it and does nothing else.
     */
    private boolean keyHandled = false;

    public String queryWord = ""; //输入时候的查询单词/历史选中的单词
    private String displayText = "";
    
    /**
     * Set true by paint when the input is idle and its cursor char is a space, and false while
     * input is pending; nothing in this class reads it.
     */
    public boolean cursorVisible = false;

    private CommandListener commandListener;
    private Command lookupCommand;
    private Command prevCommand;
    private Command nextCommand;
    private Command searchCommand;
    private Command selectCommand;
    private Command exitCommand;
    private Command addWordCommand;
    private Command voiceCommand;
    private Command newWordCommand;
    private Command historyCommand;
    private Command aboutCommand;
    private Command helpCommand;
    private Command wordListCommand;
    private Command deleteCommand;
    private Command deleteAllCommand;

    
    MainCanvas(CommandListener listener, Command search, Command lookup, Command prev, Command next,
            Command select, Command exit, Command addWord, Command voice, Command newWord,
            Command history, Command about, Command help, Command wordList, Command delete,
            Command deleteAll) {
        int listLeft;
        int listTop;
        int listWidth;
        int listHeight;

        this.commandListener = listener;
        this.lookupCommand = lookup;
        this.prevCommand = prev;
        this.nextCommand = next;
        this.searchCommand = search;
        this.selectCommand = select;
        this.exitCommand = exit;
        this.addWordCommand = addWord;
        this.voiceCommand = voice;
        this.newWordCommand = newWord;
        this.historyCommand = history;
        this.aboutCommand = about;
        this.helpCommand = help;
        this.wordListCommand = wordList;
        this.deleteCommand = delete;
        this.deleteAllCommand = deleteAll;
        
        setFullScreenMode(true);
        canvasWidth = getWidth();
        // The bottom menu bar's image height is kept free, so panels and popups lay out within
        // contentHeight.
        contentHeight = getHeight() - Resources.menuBar.getHeight();

        this.toast = new TextDialog(canvasWidth, contentHeight);

        // Layout stacks vertically: the top bar fills the first keyImage height, the input field
        // sits right under it, and the candidate list and main panel both start below the input,
        // the candidate list shifted right by the soft-up image width.
        this.inputPanel = new T9InputField(0, Resources.keyImage.getHeight(), canvasWidth, Resources.inputScreen.getHeight());
        this.topBar = new ResultTicker(0, 0, canvasWidth, Resources.keyImage.getHeight());
        this.candidatePanel = new HistoryList2(Resources.softUpImage.getWidth(), Resources.keyImage.getHeight() + Resources.inputScreen.getHeight(), Resources.listImage.getWidth(), Resources.listImage.getHeight());
        this.mainPanel = new TextTreePanel(0, Resources.keyImage.getHeight() + Resources.inputScreen.getHeight(), canvasWidth, contentHeight - Resources.inputEnd.getHeight() - Resources.keyImage.getHeight());
        //---------------------------历史记录---------------------------
        listLeft = (canvasWidth - Resources.bigSelectedImages[0].getWidth()) / 2 + 5;
        // Popups share one box taken from the large selection image: inset 5 px on each side and
        // 30 px from its top, with the image bottom-aligned to contentHeight. E.g. width 240,
        // image 200x180 and contentHeight 300 give left 25, top 150, width 190, height 150.
        listTop = contentHeight - Resources.bigSelectedImages[0].getHeight() + 30;
        listWidth = Resources.bigSelectedImages[0].getWidth() - 10;
        listHeight = Resources.bigSelectedImages[0].getHeight() - 30;

        this.historyList = new HistoryList(listLeft, listTop, listWidth, listHeight);
        // Stored history keeps at most 50 entries and the new-word list 100, each under its own
        // store name.
        this.historyList.setMaxItems(50);
        this.historyList.setStoreName("History");
        // When nothing can be reloaded the list gets one placeholder line.
        if (!this.historyList.reloadItems())
            this.historyList.addItem("您还没有进行查词操作!");

        //---------------------------生词本---------------------------
        this.newWordList = new HistoryList(listLeft, listTop, listWidth, listHeight);
        this.newWordList.setQuery("生词本", true, new RgbColor(224, 242, 255), true);
        this.newWordList.setMaxItems(100);
        this.newWordList.setStoreName("NewWord");
        if (!this.newWordList.reloadItems())
            this.newWordList.addItem("生词本中暂未收录单词!");

        // ---------------------------帮助信息---------------------------
        this.helpMenu = new TextViewer(listLeft, listTop, listWidth, listHeight);
        this.helpMenu.loadText("帮助信息", "/res/icons/1");
        // ---------------------------关于---------------------------
        this.aboutMenu = new TextViewer(listLeft, listTop, listWidth, listHeight);
        this.aboutMenu.loadText("关于掌中词典", "/res/icons/2");
        // ---------------------------退出---------------------------
        this.exitDialog = new TextViewer(listLeft, listTop, listWidth, listHeight);
        this.exitDialog.setText("退出", "  是否确定退出应用程序?");
        //---------------------------按键---------------------------
        this.softKeys = new MenuScreen();
        this.softKeys.addMainCommand(this.historyCommand);
        this.softKeys.addMainCommand(newWordCommand);
        this.softKeys.addMainCommand(helpCommand);
        this.softKeys.addMainCommand(aboutCommand);
        this.softKeys.addMainCommand(wordListCommand);
        this.softKeys.addBackCommand(select);
        this.softKeys.addBackCommand(deleteCommand);
        this.softKeys.addBackCommand(null);
        this.softKeys.addBackCommand(null);
        this.softKeys.addBackCommand(exit);
        this.softKeys.addExtraCommand(null);
        this.softKeys.addExtraCommand(deleteAllCommand);
        this.softKeys.addExtraCommand(null);
        this.softKeys.addExtraCommand(null);
        this.softKeys.addExtraCommand(null);
        this.softKeys.addExtraCommand(null);
        this.softKeys.addExtraCommand(null);
        this.softKeys.addPageCommand(lookup);
        this.softKeys.addPageCommand(lookup);
        this.softKeys.addPageCommand(null);
        this.softKeys.addPageCommand(null);
        this.softKeys.addPageCommand(exit);

        // 自定义 Menu 的处理程序
        bindListeners();
    }

    /**
     * Paint order sets stacking: the white background, then main panel, input and top bar, the
     * candidate list only when the input is idle, the soft keys, and the toast last so it covers
     * the rest.
     */
    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

        mainPanel.paint(g);
        inputPanel.paint(g);
        topBar.paint(g);

        if (!inputPanel.isPending() && !inputPanel.isKeyPending()) {
            candidatePanel.paint(g);
            if (inputPanel.getCursorChar() == ' ')
                cursorVisible = true;
        }
        else
            cursorVisible = false;

        softKeys.paint(g);

        // 全局浮动的弹出窗口最后绘制, 覆盖在其他控件之上.
        toast.paint(g);
    }

    /**
     * A new Timer replaces the old one before any branch, so only the latest key can have a task.
     * Most branches only schedule a KeyRepeatTask whose delay is how long a press must last to
     * count as held: 100 ms for fast repeat of arrows, 800 ms for clear and the right soft key.
     */
    protected void keyPressed(int keyCode) {
        this.keyTimer.cancel();
        this.keyTimer = new Timer();

        if (this.toast.isActive()) {
            if (keyCode == Resources.KEY_UP || keyCode == Resources.KEY_DOWN) {
                this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 100L);
            }
        } else if (keyCode == Resources.KEY_SOFT_LEFT && inputPanel.isBlankCursor()) {
            // With a blank cursor the left soft key acts at once on press: it deletes via KEY_BACK
            // while candidates exist, else hides the candidate list, else goes to the soft keys.
            // The middle case does not set keyHandled, so its release also reaches the normal
            // release handling.
            if (inputPanel.hasCandidates()) {
                this.keyHandled = true;
                inputPanel.handleKey(Resources.KEY_BACK);
                refresh();
            } else if (candidatePanel.visible) {
                inputPanel.chineseMode = true;
                candidatePanel.visible = false;
                candidatePanel.focused = false;
                refresh();
            } else {
                softKeys.handleKey(keyCode);
                refresh();
                keyHandled = true;
            }
        } else if (softKeys.isVisible()) {
            if (keyCode == Resources.KEY_UP || keyCode == Resources.KEY_DOWN) {
                this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 100L);
            }
            // In the soft-key menu left and right wait 200 ms; a held clear on the highlighted
            // new-word list waits 800 ms, after which the task sends KEY_MENU.
            if (keyCode == Resources.KEY_LEFT || keyCode == Resources.KEY_RIGHT)
                this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 200L);
            else if (keyCode == Resources.KEY_SOFT_RIGHT)
                this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 800L);
            else if ((keyCode == Resources.KEY_CLEAR) && newWordList.highlighted) {
                this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 800L);
            } 
        } else if (mainPanel.isLongMode()) {
            // In long mode right waits 500 ms and left 1000 ms before the task turns them into
            // codes -14 and -13; up and down repeat after 100 ms.
            if (keyCode != Resources.KEY_UP && keyCode != Resources.KEY_DOWN) {
                if (keyCode == Resources.KEY_RIGHT) {
                    this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 500L);
                } else if (keyCode == Resources.KEY_LEFT) {
                    this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 1000L);
                }
            } else {
                this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 100L);
            }
        } else {
        	// Holding clear for 800 ms makes the task clear the whole input when in Chinese mode.
        	if (keyCode == Resources.KEY_CLEAR) {
        		this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 800L);
        	} else {
        		this.keyTimer.schedule(new KeyRepeatTask(this, keyCode), 100L);
        	}
        }
    }

    /**
     * Cancelling first stops repeats. A short press goes, in this order, to an active toast, then
     * clear on the highlighted new-word list (sent as the right soft key), then a visible soft-key
     * menu, then handleKey.
     */
    protected void keyReleased(int keyCode) {
        this.keyTimer.cancel();
        if (this.keyHandled) {
            this.keyHandled = false;
            return;
        }
        
        if (toast.isActive()) {
            toast.handleKey(keyCode);
        } else if (keyCode == Resources.KEY_CLEAR && newWordList.highlighted) {
        	softKeys.handleKey(Resources.KEY_SOFT_RIGHT);
        } else if (softKeys.isVisible()) {
            softKeys.handleKey(keyCode);
        } else {
            handleKey(keyCode);
        }
        refresh();
    }

    /**
     * && binds tighter than ||, so the first branch runs for any key in Chinese mode, and
     * otherwise for keys that are none of star, pound, clear or a digit. E.g. outside Chinese mode
     * '5' goes to the else branch, which returns to Chinese mode, leaves long mode and types it;
     * star only switches mode.
     */
    private void handleKey(int keyCode) {
        if (keyCode != KEY_STAR && keyCode != KEY_POUND && keyCode != Resources.KEY_CLEAR && (keyCode < '0' || keyCode > '9') || inputPanel.chineseMode) {
            if (inputPanel.chineseMode) {
                // Pending candidates get every key first.
                if (inputPanel.hasCandidates()) {
                    inputPanel.handleKey(keyCode);
                    refresh();
                    return;
                }

                // Down or the right soft key leaves Chinese mode for selecting in the main panel's
                // long mode, but only when the input field allows insertion; the soft key also
                // loads the panel's content first and hides the candidate list.
                if (keyCode == Resources.KEY_DOWN && !candidatePanel.focused && inputPanel.canInsert()) {
                    inputPanel.chineseMode = false;
                    inputPanel.selecting = true;
                    mainPanel.setLongMode(true);
                } else if (keyCode == Resources.KEY_SELECT && !candidatePanel.focused) {
                    lookupCurrentWord();
                } else if (keyCode == Resources.KEY_SOFT_RIGHT && inputPanel.canInsert()) {
                    mainPanel.loadContent();
                    inputPanel.chineseMode = false;
                    inputPanel.selecting = true;
                    candidatePanel.visible = false;
                    candidatePanel.focused = false;
                    mainPanel.setLongMode(true);
                } else if (inputPanel.handleKey(keyCode)) {
                    // A true result from the input field toggles the candidate list; when it is
                    // shown again, lookupCurrentWord refreshes it and sends the search command.
                    // Keys the input field rejects go to the candidate list.
                    this.keyTimer.cancel();
                    candidatePanel.visible = !candidatePanel.visible;
                    candidatePanel.focused = candidatePanel.visible;
                    if (candidatePanel.visible == true) {
                        lookupCurrentWord();
                    }
                } else {
                    candidatePanel.handleKey(keyCode);
                }
                refresh();
            } else if (mainPanel.isLongMode()) {
                mainPanel.handleKey(keyCode);
                refresh();
            }
        } else {
            inputPanel.chineseMode = true;
            mainPanel.setLongMode(false);
            if (keyCode != KEY_STAR) {
                inputPanel.handleKey(keyCode);
            }
            else {
                inputPanel.chineseMode = true;
                inputPanel.selecting = false;
            }
            inputPanel.selecting = false;

            refresh();
        }
    }

    /**
     * Runs last in the constructor because every callback here dereferences panels built above.
     * Each anonymous class only forwards to a MainCanvas method, so the panels need no reference
     * to the canvas.
     */
    private void bindListeners() {
        softKeys.setListener(new CommandHandler() {
            public void handleCommand(Command c) {
                MainCanvas.this.dispatchCommand(c);
            }
        });

        softKeys.setBackHandler(new IndexListener() {
            public void onSelect(int keyPressed) {
                MainCanvas.this.handlePopupKey(keyPressed);
            }
        });

        softKeys.setController(new Callback() {
            public void invoke() {
                MainCanvas.this.resetViews();
            }
        });

        softKeys.setPainter(new Drawable() {
            public void paint(Graphics g) {
                MainCanvas.this.paintPopup(g);
            }

            public void tick() {
                MainCanvas.this.refresh();
            }
        });

        mainPanel.setSearchHandler(new TextCallback() {
            public void onText(String url) {
                MainCanvas.this.setDisplayText(url);
            }
        });

        mainPanel.setLookupHandler(new TextHandler() {
            public void handleText(String word) {
                MainCanvas.this.submitQuery(word);
            }
        });

        mainPanel.setExitHandler(new Action() {
            public void run() {
                MainCanvas.this.resetInputState();
            }
        });

        mainPanel.setTickHandler(new Updatable() {
            public void refresh() {
                MainCanvas.this.refresh();
            }
        });

        mainPanel.setIndicator(new ModeListener() {
            public void onSwitch(int mode) {
                MainCanvas.this.sendKeyToSoftKeys(mode);
            }
        });

        mainPanel.setActionHandler(new EditListener() {
            public void onEdit() {
                MainCanvas.this.fireVoice();
            }

            public void onCommit() {
                MainCanvas.this.fireAddWord();
            }
        });

        toast.setListener(new Updatable() {
            public void refresh() {
                MainCanvas.this.refresh();
            }
        });

        inputPanel.setChangeListener(new UpdateListener() {
            public void update() {
                MainCanvas.this.lookupCurrentWord();
            }
        });

        inputPanel.setUpdater(new Updatable() {
            public void refresh() {
                MainCanvas.this.refresh();
            }
        });

        inputPanel.setCandidateBar(new CandidateBar() {
            public void onEmpty() {
                MainCanvas.this.clearHistorySelection();
            }

            public boolean hasMorePages() {
                return MainCanvas.this.candidatePanel.visible;
            }
        });

        inputPanel.setModeListener(new ModeListener() {
            public void onSwitch(int mode) {
                MainCanvas.this.sendKeyToSoftKeys(mode);
            }
        });

        candidatePanel.setNavigator(new UpdateListener() {
            public void update() {
                MainCanvas.this.lookupCurrentWord();
            }
        });

        candidatePanel.setSelectListener(new StringSink() {
            public void accept(String word) {
                MainCanvas.this.submitQuery(word);
            }
        });

        candidatePanel.setPager(new ToggleListener() {
            public void onToggle(boolean up) {
                MainCanvas.this.firePage(up);
            }
        });

        topBar.setListener(new Updatable() {
            public void refresh() {
                MainCanvas.this.refresh();
            }
        });

        topBar.setUrlOpener(new TextCallback() {
            public void onText(String url) {
                MainCanvas.this.setDisplayText(url);
            }
        });

        topBar.setActionHandler(new KeyHandler() {
            public void onKey(int key) {
                MainCanvas.this.pressSoftKey(key);
            }
        });
    }

    private void dispatchCommand(Command c) {
        commandListener.commandAction(c, MainCanvas.this);
    }

    private void sendKeyToSoftKeys(int keyCode) {
        softKeys.setMode(keyCode);
    }

    private void fireVoice() {
        commandListener.commandAction(this.voiceCommand, MainCanvas.this);
    }

    private void fireAddWord() {
        commandListener.commandAction(this.addWordCommand, MainCanvas.this);
    }

    private void resetInputState() {
        inputPanel.chineseMode = true;
        inputPanel.selecting = false;
        candidatePanel.visible = false;
        candidatePanel.focused = false;
        mainPanel.setLongMode(false);
    }

    private void searchWord(String term) {
        inputPanel.chineseMode = true;
        inputPanel.selecting = false;
        candidatePanel.visible = false;
        candidatePanel.focused = false;
        mainPanel.setLongMode(false);
        MainCanvas.this.queryWord = term;
        inputPanel.setText(queryWord);
    }

    private void setDisplayText(String result) {
        displayText = result;
    }

    /**
     * queryWord is set before the lookup command fires, so the listener can read the word during
     * commandAction.
     */
    private void submitQuery(String word) {
        queryWord = word;
        commandListener.commandAction(this.lookupCommand, MainCanvas.this);
    }

    /**
     * Shows and focuses the candidate list, takes the query from the input field, puts the list
     * back on its first entry and sends searchCommand to the listener.
     */
    private void lookupCurrentWord() {
        candidatePanel.visible = true;
        candidatePanel.focused = true;
        MainCanvas.this.queryWord = MainCanvas.this.inputPanel.getText();
        candidatePanel.setCursor(0);
        MainCanvas.this.inputPanel.onUpdate();
        commandListener.commandAction(this.searchCommand, MainCanvas.this);
    }

    private void clearHistorySelection() {
        candidatePanel.visible = false;
        candidatePanel.focused = false;
    }

    /**
     * up sends prevCommand, otherwise nextCommand.
     */
    private void firePage(boolean up) {
        if (up)
            commandListener.commandAction(prevCommand, MainCanvas.this);
        else
            commandListener.commandAction(nextCommand, MainCanvas.this);
    }

    private void pressSoftKey(int key) {
        softKeys.showAt(key);
    }

    /**
     * Only the first active popup in this order is painted or, in handlePopupKey, gets the key;
     * each show method leaves exactly one of them active.
     */
    private void paintPopup(Graphics g) {
        if (historyList.selectionActive) {
            historyList.paint(g);
        } else if (this.newWordList.selectionActive) {
            this.newWordList.paint(g);
        } else if (this.helpMenu.active) {
            this.helpMenu.paint(g);
        } else if (this.aboutMenu.active) {
            this.aboutMenu.paint(g);
        } else if (this.exitDialog.active) {
            this.exitDialog.paint(g);
        }
    }

    private void handlePopupKey(int key) {
        if (historyList.selectionActive) {
            historyList.moveSelection(key);
        } else if (this.newWordList.selectionActive) {
            this.newWordList.moveSelection(key);
        } else if (this.helpMenu.active) {
            this.helpMenu.handleKey(key);
        } else if (this.aboutMenu.active) {
            this.aboutMenu.handleKey(key);
        } else if (this.exitDialog.active) {
            this.exitDialog.handleKey(key);
        }
        this.refresh();
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so callers see the screen updated on
     * return.
     */
    private void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Runs on the Timer thread once its delay passes with the key still down. It marks the key
     * handled so the release is ignored, and repeats by scheduling a fresh task on the canvas's
     * current timer, which keyReleased cancels.
     */
    static class KeyRepeatTask extends TimerTask {
        int keyCode;
        private final MainCanvas canvas;

        public KeyRepeatTask(MainCanvas canvas, int keyCode) {
            this.canvas = canvas;
            this.keyCode = keyCode;
        }

        public void run() {
            canvas.keyHandled = true;
            if (canvas.toast.isActive()) {
                canvas.toast.handleKey(this.keyCode);
                canvas.refresh();
                // An active toast repeats the key every 100 ms.
                canvas.keyTimer.schedule(new KeyRepeatTask(canvas, this.keyCode), 100L);
            }
            else if ((this.keyCode == Resources.KEY_CLEAR) && canvas.newWordList.highlighted) {
	            // A held clear on the highlighted new-word list and a held right soft key each
	            // send KEY_MENU once, without repeating.
	            canvas.softKeys.handleKey(Resources.KEY_MENU);
            } else if (canvas.softKeys.isVisible()) {
                if (this.keyCode == Resources.KEY_SOFT_RIGHT) {
                    canvas.softKeys.handleKey(Resources.KEY_MENU);
                } else {
                    canvas.softKeys.handleKey(this.keyCode);
                    canvas.refresh();
                    canvas.keyTimer.schedule(new KeyRepeatTask(canvas, this.keyCode), 100L);
                }
            } else {

                int code = this.keyCode;
                // In Chinese mode arrows, clear, and any non-select key while candidates exist
                // repeat every 100 ms; clear instead clears the input once and returns before
                // handleKey.
                if (canvas.inputPanel.chineseMode && (this.keyCode == Resources.KEY_LEFT || this.keyCode == Resources.KEY_RIGHT || this.keyCode == Resources.KEY_CLEAR || this.keyCode == Resources.KEY_UP || this.keyCode == Resources.KEY_DOWN
                        || canvas.inputPanel.hasCandidates() && this.keyCode != Resources.KEY_SELECT)) {
                	if (this.keyCode == Resources.KEY_CLEAR) {
                		canvas.inputPanel.clearText();
                		return;
                	} else {
                		canvas.keyTimer.schedule(new KeyRepeatTask(canvas, this.keyCode), 100L);
                	}
                } else if (canvas.candidatePanel.focused && (this.keyCode == Resources.KEY_UP || this.keyCode == Resources.KEY_DOWN)) {
                    canvas.keyTimer.schedule(new KeyRepeatTask(canvas, this.keyCode), 100L);
                } else if (canvas.mainPanel.isLongMode() && (this.keyCode == Resources.KEY_UP || this.keyCode == Resources.KEY_DOWN || this.keyCode == Resources.KEY_LEFT || this.keyCode == Resources.KEY_RIGHT )) {
                    if (this.keyCode != Resources.KEY_UP && this.keyCode != Resources.KEY_DOWN) {
                        if (this.keyCode == Resources.KEY_RIGHT) {
                            // In long mode a held right becomes code -14 repeated every 800 ms, a
                            // held left becomes -13 once, and up or down repeat unchanged.
                            code = -14;
                            canvas.keyTimer.schedule(new KeyRepeatTask(canvas, this.keyCode), 800L);
                        } else {
                            code = -13;
                        }
                    } else {
                        canvas.keyTimer.schedule(new KeyRepeatTask(canvas, this.keyCode), 100L);
                    }
                }
                // Keys matching no repeat case are handled once here, so a long press of them acts
                // like a single press.
                canvas.handleKey(code);
            }
        }
    }

    /**
     * Called through the soft keys' controller callback; hides the candidate list and resets every
     * popup.
     */
    private void resetViews() {
        candidatePanel.focused = false;
        candidatePanel.visible = false;

        this.historyList.reset();
        this.newWordList.reset();
        this.helpMenu.reset();
        this.aboutMenu.reset();
        this.exitDialog.reset();
    }

    /**
     * Leaves Chinese mode for selecting in long mode, resets every popup, hides the soft keys and
     * puts queryWord back into the input field.
     */
    public void resetState() {
    	mainPanel.setLongMode(true);
    	candidatePanel.focused = false;
    	candidatePanel.visible = false;
        inputPanel.chineseMode = false;
		inputPanel.selecting = true;
		
		historyList.reset();
		newWordList.reset();
		helpMenu.reset();
		aboutMenu.reset();
		exitDialog.reset();
		
		softKeys.hide();
		inputPanel.setText(queryWord);
    }
    
    // 打开 历史记录 的菜单.
    public void showHistoryMode() {
        // Each show method sets its own popup's flags and clears every other popup's and the
        // candidate list's, so paintPopup and handlePopupKey pick it.
        historyList.highlighted = true;
        historyList.selectionActive = true;
        newWordList.highlighted = false;
        newWordList.selectionActive = false;
        candidatePanel.focused = false;
        candidatePanel.visible = false;
        helpMenu.active = false;
        aboutMenu.active = false;
        exitDialog.active = false;
    }

    public void showNewWordMode() {
        newWordList.highlighted = true;
        newWordList.selectionActive = true;
        historyList.highlighted = false;
        historyList.selectionActive = false;
        candidatePanel.focused = false;
        candidatePanel.visible = false;
        helpMenu.active = false;
        aboutMenu.active = false;
        exitDialog.active = false;
    }

    public void showHelpMode() {
        helpMenu.active = true;
        aboutMenu.active = false;
        exitDialog.active = false;
        historyList.highlighted = false;
        historyList.selectionActive = false;
        newWordList.highlighted = false;
        newWordList.selectionActive = false;
        candidatePanel.focused = false;
        candidatePanel.visible = false;
    }

    public void showAboutMode() {
        aboutMenu.active = true;
        helpMenu.active = false;
        exitDialog.active = false;
        historyList.highlighted = false;
        historyList.selectionActive = false;
        newWordList.highlighted = false;
        newWordList.selectionActive = false;
        candidatePanel.focused = false;
        candidatePanel.visible = false;
    }

    public void showExitMode() {
        this.exitDialog.active = true;
        helpMenu.active = false;
        aboutMenu.active = false;
        historyList.highlighted = false;
        historyList.selectionActive = false;
        newWordList.highlighted = false;
        newWordList.selectionActive = false;
        candidatePanel.focused = false;
        candidatePanel.visible = false;
    }
    
    // 返回当前看到的单词. 历史记录返回历史记录, 生词本返回生词本, 输入状态返回当前的输入
    public String getCurrentWord() {
        // An open list yields its selected item only when highlighted; otherwise, and for an empty
        // or null queryWord, a toast explains and null is returned. E.g. with no list open and
        // queryWord "cat", "cat" is returned.
        if (this.historyList.selectionActive) {
        	if (this.historyList.highlighted) {
        		return this.historyList.getSelectedItem();
        	} else {
        		toast.setText("操作无效,历史记录中暂未收录单词!", false);
        		return null;
        	}
        } else if (this.newWordList.selectionActive) {
        	if (this.newWordList.highlighted) {
        		return this.newWordList.getSelectedItem();
        	} else {
        		toast.setText("操作无效,生词本中暂未收录单词!", false);
        		return null;
        	}
        } else if ("".equals(this.queryWord) || this.queryWord == null) {
        	toast.setText("操作无效,请先输入要查询的单词!", false);
        	return null;
        } else {
        	return this.queryWord;
        }
    }
      
    public String getDisplayText() {
    	return this.displayText;
    }
}
