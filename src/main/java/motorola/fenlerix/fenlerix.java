/*
 * Runs a MIDlet dictionary lookup front end: a query form takes a word, and the word's first
 * character decides whether it goes to English or Chinese lookup. openDictFind opens a
 * SearchEngine for that word, and FindWord then shows an explanation screen, a list of
 * neighbouring entries, or a not-found form. A single commandAction dispatches every screen by
 * comparing the displayable and command identities against shared fields. Results pass through the
 * shared m_readInfo buffer, m_lWordIndex and m_wordLine. startApp must build the input screen and
 * its commands before InitParam sizes the list buffer, because every later screen reuses those
 * objects.
 */
package motorola.fenlerix;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as both the MIDlet and the single CommandListener for every screen it creates, so each
 * screen must be registered with setCommandListener(this) to have its commands handled.
 */
public class fenlerix extends MIDlet implements CommandListener {

    /**==========================================================
     *                       全局变量
     *==========================================================*/
    /* 和屏幕相关的变量 */
    private Display display;
    private Form mainscreen;           //第一个界面(查询输入界面)
    private ExplainScreen explainscr;  //解释界面
    private ReferList listscreen;      //列表界面
    private HistoryScreen historyScreen;  //生词本界面
    private Form helpScreen;           //帮助界面
    private Form aboutScreen;          //"关于"界面
    private Alert alertScreen;
    private SplashScreen splashScreen;      //通过SplashScreen来显示闪屏
    private Form askScreen;                 //若查询的词条未被导入则提供反馈

    private TextField m_inputField;    //输入查询词的字段，其长度不能超过INPUT_LENGTH

    /**
     * Word, phonetic and explanation of the current entry; getWordLine rebuilds it, and the
     * explanation screen and the add-to-word-book command read it.
     */
    private WordLine m_wordLine;
    /**
     * Engine for the most recent successful open; openDictFind replaces it, and the previous one
     * is closed only after the new one has opened.
     */
    private SearchEngine m_searchEngine;
    /**
     * Buffer of m_nListMaxNum entries that the list pages share; page up and page down read their
     * anchor offsets from its first and last slots.
     */
    private ReadInfo m_readInfo[];

    /**
     * Word to return to through the back command; it is set when a word inside an explanation is
     * followed and cleared on return to the input screen.
     */
    private String  m_strPrevWord = null;
    /**
     * Position of the current entry, as returned by GetIndexByStr or taken from a list slot's
     * wordListOffset; list fetches start from it.
     */
    private long    m_lWordIndex;
    /**
     * Set to 1 before a typed or followed lookup; FindWord consumes it and then asks for the list
     * view instead of a direct explanation.
     */
    private int     m_nClickFlag = 0;
    /**
     * 0 for English and 1 for Chinese, as set by GetLangFlag; -1 marks input that neither rule
     * accepts.
     */
    private int     m_nLangFlag = 0;
    /**
     * Number of rows the list screen can hold, read once from ReferList; it is the length of
     * m_readInfo.
     */
    private int	    m_nListMaxNum = 0;
    /**
     * Keeps startApp from rebuilding the screens and restarting setup when the MIDlet resumes
     * after pauseApp.
     */
    private boolean m_bFirstRun = true;
    private Displayable m_dspLast = null;

    /* 各界面的命令 */
    public static Command cmdok;        //确定
    public static Command cmdexit;      //退出
    public static Command cmdclear;     //清除
    public static Command cmddatabase;
    public static Command cmdabout;
    public static Command cmdhelp;
    public static Command cmdlist;
    public static Command cmdret;
    public static Command cmdback;
    public static Command cmdmark;
    /**
     * Together with cmdpageup and cmdpagedown this has an empty label; commandAction tells these
     * commands apart by identity only. All commands are null until InitInputScreen runs.
     */
    public static Command cmdpointer;
    public static Command cmddel;
    public static Command cmddelall;
    public static Command cmdyes;
    public static Command cmdno;
    public static Command cmdpageup;
    public static Command cmdpagedown;
    public static Command cmdsave;

    /**
     * Capacity passed to the input TextField, which InitInputScreen then lowers with setMaxSize.
     */
    public static final int INPUT_LENGTH = 28;
    public static final int LANG_ENGLISH = 0;
    public static final int LANG_CHINESE = 1;
    private static final String STRING_FIRST_WORD = "a";
    public static final String STRING_TITLE = "金山词霸";
    private static final String STRING_WARNING = "您查找的词条已经超出预装词典的数据范围，请返回查询界面.";
    private static final String STRING_SPELLERROR_WARNING = "     您的拼写输入有误,请检查您的拼写输入.";
    private static final String STRING_OVERLONG_WARNING = "您的汉字输入长度超出词条最大长度范围,请重新输入.";
    private static final String STRING_DELALL_WARNING = "  本操作将会删除全部生词本中内容，您确定删除吗？";
    private static final String STRING_DELALLTITLE_WARNING = "确认删除全部记录";
    private static final String STRING_RECORD_WARNING = "您的生词本内容为空，请点击输入框输入需要查询的词汇。";
    private static final String STRING_README = "点击\"输入框\"输入要查询的词汇，点击\"确定\"开始查询.";
    /**==========================================================
     *                       构造函数
     *==========================================================*/
    public fenlerix() {
        // The Display is fetched once here, and every screen switch in this class goes through it.
        display = Display.getDisplay(this);
        // Static image setup for ExplainScreen runs once at construction, before any explanation
        // screen can be created.
        ExplainScreen.InitPhoneImage();
    }

    /*=======================================================================
     * @Function:    startApp()
     * @Description: 启动本应用程序
     * @Calls:       InitInputScreen()
     * @CalledBy:
     * @Parameter:
     * @Return:      void
     *=======================================================================*/
    protected void startApp() {
        // Only the first start builds the UI. A later resume keeps the existing screens and state.
        if( m_bFirstRun ) {
            InitInputScreen();
            // The splash screen gets mainscreen as its follow-on screen, so mainscreen must
            // already exist; that is why InitInputScreen runs first.
            new SplashScreen(display, mainscreen, "/icons/Logo.png", 1000);

            // Must come after InitInputScreen, because its constructor builds a list screen from
            // cmdpointer, cmdpageup, cmdpagedown, cmdret and cmdback. All its setup happens inside
            // the constructor, on this thread, before start() is called.
            InitParam initparam = new InitParam(this);
            initparam.start();
            m_bFirstRun = false;
        }
    }

    /*=======================================================================
     * @Function:    pauseApp()
     * @Description: 保存历史界面
     * @Calls:
     * @CalledBy:
     * @Parameter:
     * @Return:
     *=======================================================================*/
    protected void pauseApp() {
        // Records the screen that was current when paused.
        m_dspLast = display.getCurrent();
    }

    /*=======================================================================
     * @Function:    destroyApp()
     * @Description: 退出金山词霸中文版
     * @Calls:
     * @CalledBy:
     * @Parameter:
     * @Return:
     *=======================================================================*/
    protected void destroyApp(boolean arg0) {
        // The engine is null if no lookup has ever opened a dictionary.
        if (m_searchEngine != null)
            m_searchEngine.Close();
        // Here the MIDlet ends itself, so the exit command can simply call destroyApp(false).
        this.notifyDestroyed();
    }


    /**========================================================================
     *                            各个屏幕的创建
     *========================================================================*/

    /*=======================================================================
     * @Function:    GetLangFlag(String strWord)
     * @Description: 根据词条判断查询英文还是查询中文
     * @Calls:
     * @CalledBy:    commandAction(Command cmd,Displayable  screen)
     * @Parameter:   String strWord: 用户输入的词条
     * @Return:      0:查英文 1:查中文 -1:拼写有错
     *=======================================================================*/
    private int GetLangFlag(String strWord){

        // Only the first character decides the language. For "apple" 'a' is in 'a'..'z' and gives
        // English. A first character at or above U+00E4, such as any CJK ideograph, gives Chinese.
        // Digits, punctuation, uppercase letters and empty input give -1.
        if( strWord.length() == 0 )
            m_nLangFlag = -1;
        else if( strWord.charAt(0) <= 'z' && strWord.charAt(0) >= 'a' )
            m_nLangFlag = LANG_ENGLISH;
        else if (strWord.charAt(0) >= '\u00e4' )
            m_nLangFlag = LANG_CHINESE;
        else
            m_nLangFlag = -1;

        // The result is also stored in m_nLangFlag as a side effect.
        return m_nLangFlag;
    }
    /*=======================================================================
     * @Function:    InitInputScreen()
     * @Description: 初始化用户输入窗口
     * @Calls:
     * @CalledBy:    startApp()
     * @Parameter:   void
     * @Return:      void
     *=======================================================================*/
    private void InitInputScreen() {
        //初始化用户输入窗口的按键
        cmdok = new Command("确定", Command.OK, 1);
        // Every main-screen command is created here, and so are the list, explanation, word-book
        // and confirmation commands, because commandAction compares command identities and needs
        // each command to exist once.
        cmdclear = new Command("清空", Command.OK, 2);
        cmddatabase = new Command("生词本", Command.OK, 3);
        cmdexit = new Command("退出", Command.OK, 4);
        cmdabout = new Command("关于", Command.SCREEN, 3);
        cmdhelp = new Command("帮助", Command.SCREEN, 3);

        //初始化用户输入窗口
        mainscreen = new Form(STRING_TITLE);
        m_inputField = new TextField(null, null, INPUT_LENGTH, TextField.ANY);
        // This lowers the capacity from INPUT_LENGTH to 20 characters; the device may apply a
        // still smaller limit.
        m_inputField.setMaxSize(20);

        mainscreen.append(m_inputField);
        mainscreen.append(" ");
        mainscreen.append(STRING_README);

        mainscreen.addCommand(cmdok);
        mainscreen.addCommand(cmdclear);
        mainscreen.addCommand(cmdhelp);
        mainscreen.addCommand(cmdabout);
        mainscreen.addCommand(cmddatabase);
        mainscreen.addCommand(cmdexit);

        mainscreen.setCommandListener(this);

        // The commands below are shared with the list and explanation screens created later, which
        // receive them as constructor or method arguments.
        cmdlist = new Command("列表",  Command.OK, 2);
        cmdpageup = new Command("", Command.SCREEN, 2);
        cmdpagedown = new Command("", Command.SCREEN, 2);
        cmdpointer = new Command("", Command.SCREEN, 2);
        cmdret = new Command("返回", Command.BACK, 1);
        cmdback = new Command("回退", Command.BACK, 2);
        cmdmark = new Command("加入生词本", Command.OK, 2);
        cmdsave = new Command("保存", Command.OK, 2);
        cmddel = new Command("删除", Command.ITEM, 1 );
        cmddelall = new Command("删除全部", Command.ITEM, 2);

        // The word-book screen is built once and reused, so its entries survive between visits;
        // updateWordList refreshes them each time it is shown.
        historyScreen = new HistoryScreen();
        historyScreen.addCommand(cmdret);
        historyScreen.addCommand(cmddel);
        historyScreen.addCommand(cmddelall);
        historyScreen.setCommandListener(this);

        cmdyes = new Command("是", Command.OK, 1);
        cmdno = new Command("否", Command.BACK, 2);

        // If the icon cannot be loaded, img stays null and the Alert is built without an image.
        Image img = null;
        try {
            img = Image.createImage("/icons/error.png");
        } catch (java.lang.Exception exp) {}
        // Confirmation dialog for clearing the whole word book. Its yes and no commands are
        // handled in commandAction under screen == alertScreen.
        alertScreen = new Alert(STRING_DELALLTITLE_WARNING, STRING_DELALL_WARNING, img, AlertType.WARNING);
        alertScreen.addCommand(cmdyes);
        alertScreen.addCommand(cmdno);

        alertScreen.setCommandListener(this);

    }
    /*=======================================================================
     * @Function:    InitListScreen(Command prev, Command next)
     * @Description: 初始化列表窗口
     * @Calls:
     * @CalledBy:    commandAction( Command cmd, Displayable screen )
     * @Parameter:   Command prev: 可选添加的命令
     *               Command next: 可选添加的命令
     * @Return:      void
     *=======================================================================*/
    private void InitListScreen(Command prev, Command next) {

        // A new ReferList is created each time, so listscreen changes identity, and
        // commandAction's screen == listscreen check follows the latest one.
        listscreen = new ReferList(this, cmdpointer, cmdpageup, cmdpagedown);

        // Passing null skips a command; openDictFind does this to leave out back when there is no
        // previous word.
        if( prev != null)   listscreen.addCommand( prev );
        if( next != null)   listscreen.addCommand( next );

        listscreen.setCommandListener(this);
    }
    /*=======================================================================
     * @Function:    SetListScreen()
     * @Description: 设置列表内容
     * @Calls:       appendListScreen( nSize )
     * @CalledBy:    commandAction
     * @Parameter:
     * @Return:      int: 查到的词条数
     *=======================================================================*/
    private int SetListScreen() {
        // Clears the rows first so a shorter result does not leave stale words behind.
        listscreen.deleteList();

        // Fills m_readInfo with up to m_nListMaxNum entries around m_lWordIndex. The final 1
        // matches the direction page down uses, while page up passes 0.
        int nSize = (int)m_searchEngine.GetCloseIdxByIndex( m_lWordIndex,
                                                            m_nListMaxNum,
                                                            m_readInfo,
                                                            1);

        // With zero entries the list is not shown and the current screen stays. Callers receive
        // the count but the shown callers ignore it.
        if( nSize != 0) {
            appendListScreen(nSize);
            display.setCurrent(listscreen);
        }

        return nSize;
    }
    /*=======================================================================
     * @Function:    appendListScreen(int argSize)
     * @Description: 设置列表内容
     * @Calls:
     * @CalledBy:    commandAction,
     * @Parameter:   int argSize:查到的词条数
     * @Return:      void
     *=======================================================================*/
    private void appendListScreen(int argSize) {
        // m_readInfo is null until InitParam has run.
        if( m_readInfo == null) return;

        int nSize = argSize;

        // Makes nSize-1 the number of real rows to copy. With m_nListMaxNum 8 and argSize 5, nSize
        // becomes 6 and five words are appended. With argSize 9, nSize stays 9 and eight words are
        // appended, the full buffer.
        if( nSize <= m_nListMaxNum)
            ++nSize;

        System.out.println("size = "+nSize);
        for( int i=0; i<( nSize-1 ); ++i) {
            listscreen.append(m_readInfo[i].word);
            System.out.println(m_readInfo[i].word);
        }

        // Pads the list to exactly m_nListMaxNum rows. With 5 results and 8 slots, slots 5 to 7
        // are zeroed and shown as empty strings, so a later page read does not see offsets from an
        // earlier fetch.
        if( nSize-1 < m_nListMaxNum) {
            for( int i=nSize-1; i<m_nListMaxNum; ++i) {
                m_readInfo[i].dataLength = 0;
                m_readInfo[i].dataOffset = 0;
                m_readInfo[i].wordListOffset = 0;
                m_readInfo[i].word = "";
                listscreen.append(m_readInfo[i].word);
            }
        }

        // Rows are appended first and repainted once at the end.
        listscreen.repaintScreen();
    }
    /*=======================================================================
     * @Function:    InitExplainScreen
     * @Description: 初始化解释窗口
     * @Calls:
     * @CalledBy:
     * @Parameter:
     *    Command cmd_ret, cmd_list, cmd_back, cmd_mark: 解释窗口的命令
     *    String strPrev: 上一个词条
     * @Return:
     *=======================================================================*/
    private void InitExplainScreen(Command cmd_ret, Command cmd_list,
                                   Command cmd_back, Command cmd_mark,
                                   String strPrev) {
        // Each call builds a new explanation screen from the current m_wordLine. Passing null as
        // strPrev lets the explanation screen know there is no word to go back to.
        explainscr = new ExplainScreen(this,
                                       cmdpointer,
                                       m_wordLine,
                                       cmd_ret,
                                       cmd_list,
                                       cmd_back,
                                       cmd_mark,
                                       strPrev);
        explainscr.setCommandListener(this);
        display.setCurrent(explainscr);
    }
    /*=======================================================================
     * @Function:    commandAction(Command cmd,Displayable  screen)
     * @Description: 命令按键处理程序
     * @CalledBy:
     * @Parameter:
     *=======================================================================*/
    public void commandAction(Command cmd, Displayable screen) {
        // Dispatch first matches the screen that issued the command and then the command object.
        // The same command, such as cmdret or cmdback, therefore acts differently on each screen.
        String inputstr = null;
        if (screen == mainscreen){
            //MainScreen上的命令处理
            if (cmd == cmdok){
                inputstr = m_inputField.getString();

                // Trimming and lowercasing come before GetLangFlag, so " Apple" is looked up as
                // "apple" and counts as English.
                inputstr = inputstr.trim();
                inputstr = inputstr.toLowerCase();
                m_nLangFlag = GetLangFlag(inputstr);

                //若拼写有错
                if( m_nLangFlag == -1 ) {
                    ShowAlert( display, STRING_TITLE,STRING_SPELLERROR_WARNING);
                    return;
                }

                //若中文汉字超出最大长度范
                else if( inputstr.length() >2 && m_nLangFlag == 1) {
                    // Chinese input longer than two characters is refused here, before any
                    // dictionary is opened.
                    ShowAlert( display, STRING_TITLE,STRING_OVERLONG_WARNING);
                    return;
                }


                // Marks this as a user-initiated lookup for FindWord.
                m_nClickFlag = 1;

                openDictFind( inputstr, m_nLangFlag );
            } else if ( cmd == cmdexit){
                destroyApp(false);
            } else if (cmd == cmdclear){
                m_inputField.setString("");
            } else if (cmd == cmdhelp){
                showHelpScreen();
            } else if (cmd == cmdabout){
                showAboutScreen();
            } else if ( cmd == cmddatabase){
                // updateWordList reports whether there is anything to show; on false an alert
                // appears instead of an empty list.
                if(historyScreen.updateWordList())
                    display.setCurrent(historyScreen);
                else{
                    ShowAlert( display, STRING_TITLE,STRING_RECORD_WARNING);
                }
            }
        } else if (screen == explainscr){
            //ExplainScreen上的命令处理
            if (cmd == cmdlist) {
                // The engine is reset before the neighbour list is fetched from the current
                // m_lWordIndex.
                m_searchEngine.Reset(false);
                InitListScreen(cmdret, cmdback);
                SetListScreen();

            } else if ( cmd == cmdret ) {
                ReturnInputScreen(false);
            } else if( cmd == cmdback) {
                // The previous word is cleared before the lookup. The screens that openDictFind
                // builds then get no back command or back word, so back goes only one level.
                if( m_strPrevWord == null)
                    return;
                int langFlag = GetLangFlag(m_strPrevWord);
                String strtemp = m_strPrevWord;
                m_strPrevWord = null;
                openDictFind(strtemp, langFlag);
                strtemp = null;

            } else if( cmd == cmdmark ) {
                // Any existing entry for the word is deleted before addWord, so marking the same
                // word twice leaves it in the word book once.
                if( historyScreen != null ) {
                    int nIndex = historyScreen.findWord( m_wordLine.word );
                    if( nIndex != -1 ) {
                        historyScreen.deleteOneRecord(nIndex);
                    }
                    historyScreen.addWord( m_wordLine.word );
                }
            } else if( cmd == cmdpointer ) {
                // The word picked inside the explanation text is looked up. The current entry is
                // saved first so that back can return to it.
                inputstr = explainscr.getString().toLowerCase();
                m_nLangFlag = GetLangFlag(inputstr);
                System.out.println(inputstr);
                m_strPrevWord = m_wordLine.word;
                m_nClickFlag = 1;
                openDictFind(inputstr, m_nLangFlag);
            }

        } else if ( screen == listscreen) {
            //ListScreen上的命令处理
            if ( cmd == cmdret) {
                ReturnInputScreen(false);

            } else if ( cmd == cmdback) {
                display.setCurrent( explainscr );

            } else if ( cmd == cmdpointer) {
                // A selection of -1 means no row is selected, and nothing happens.
                m_searchEngine.Reset(false);
                int nSelectIndex = listscreen.getSelectedIndex();
                if (nSelectIndex == -1)
                    return;

                // The explanation is read straight from the selected slot's stored offset and
                // length, without searching by text again.
                char szExplain[] = m_searchEngine.GetExplainByIndex(
                                       m_readInfo[nSelectIndex].dataOffset,
                                       m_readInfo[nSelectIndex].dataLength );


                String strExplain = new String(szExplain);

                // m_nLangFlag still holds the language of the lookup that filled the list.
                m_wordLine = getWordLine( m_readInfo[nSelectIndex].word,
                                          strExplain, m_nLangFlag);

                InitExplainScreen(cmdret, cmdlist, cmdback, cmdmark, m_strPrevWord);
                System.out.println("after init explain screen");

                szExplain = null;
                // The selection is cleared after the explanation opens.
                listscreen.setSelectedIndex(-1, true);

            } else if( cmd == cmdpageup ) {
                // 上一页
                if( listscreen.prevFlag == -1)
                    return;

                listscreen.deleteList();

                // Page up uses the first row's offset as its anchor and asks the engine with
                // direction 0 to fill the buffer with the entries before it.
                m_lWordIndex = m_readInfo[0].wordListOffset;

                int nSize = (int)m_searchEngine.GetCloseIdxByIndex(m_lWordIndex,
                                                                   m_nListMaxNum,
                                                                   m_readInfo,
                                                                   0);

                // A short result means the start of the dictionary was reached. prevFlag becomes
                // 0, and all m_nListMaxNum slots are still shown, so rows left from before can
                // remain.
                if( nSize != m_nListMaxNum) {
                    listscreen.prevFlag = 0;
                    nSize = m_nListMaxNum;
                }

                for( int i = 0; i < nSize; ++i) {
                    listscreen.append( m_readInfo[i].word );
                }

                listscreen.repaintScreen();

                // The anchor is updated to the new first row, so the next fetch starts from this
                // page.
                m_lWordIndex = m_readInfo[0].wordListOffset;
            } else if( cmd == cmdpagedown ) {
                //下一页
                if( listscreen.prevFlag == -1)
                    return;
                // Moving forward re-enables page up after it was set to 0 at the start of the
                // dictionary.
                if( listscreen.prevFlag == 0)
                    listscreen.prevFlag = 1;

                listscreen.deleteList();

                // Page down uses the last row's offset as its anchor and asks with direction 1 for
                // the entries after it.
                m_lWordIndex = m_readInfo[m_nListMaxNum-1].wordListOffset;
                // The last slot's dataLength is copied into slot 0 before the fetch overwrites the
                // buffer.
                m_readInfo[0].dataLength = m_readInfo[m_nListMaxNum-1].dataLength;
                int nSize = (int)m_searchEngine.GetCloseIdxByIndex(m_lWordIndex,
                                                                   m_nListMaxNum,
                                                                   m_readInfo,
                                                                   1);

                // appendListScreen pads a short final page with blank rows.
                appendListScreen(nSize);

            }

        } else if ( screen == historyScreen) {
            // 生词本上的操作
            if( cmd == cmdret) {
                ReturnInputScreen(false);
            }
            else if( cmd == cmddel ) {
                int nSelectIndex;
                nSelectIndex = historyScreen.getSelectedIndex();
                if(nSelectIndex == -1) return;
                // The record is found by the displayed text, not by list position, because the
                // stored records may be in a different order.
                int nIndex = historyScreen.findWord(historyScreen.getString(nSelectIndex));
                if( nIndex != -1)
                    historyScreen.deleteOneRecord(nIndex);
                nIndex = historyScreen.getSelectedIndex();
                // After the record is removed the visible row is deleted too, so the list and the
                // stored data stay in step.
                historyScreen.delete(nSelectIndex);
                // 若生词本内没有记录了，则回到主界面，避免出现空列表
                if( historyScreen.size() <= 0) {
                    // An empty word book goes back to the input screen by dispatching cmdret
                    // through this same handler.
                    commandAction( cmdret, historyScreen);
                }
            }
            else if( cmd == cmddelall ) {
                // Delete-all only opens the confirmation. Deletion happens when cmdyes arrives
                // from alertScreen.
                display.setCurrent( alertScreen);
            }
            else if( cmd == List.SELECT_COMMAND ) {
                // Choosing a row looks the word up directly. m_nClickFlag is not set, so FindWord
                // may go straight to the explanation.
                String strCurrent = historyScreen.getString( historyScreen.getSelectedIndex());
                m_nLangFlag = GetLangFlag(strCurrent);
                openDictFind( strCurrent, m_nLangFlag );
            }

        } else if ( screen == helpScreen) {
            //HelpScreen上的命令处理
            if (cmd == cmdret){
                display.setCurrent(mainscreen);
            }
        } else if( screen == aboutScreen) {
            // AboutScreen上的命令处理
            if( cmd == cmdret ) {
                display.setCurrent(mainscreen);
            }
        } else if( screen == askScreen ) {
            // AskScreen上的命令处理
            if( cmd == cmdret ) {
                display.setCurrent(mainscreen);
            }
        } else if( screen == alertScreen) {
            // alertScreen 上的命令处理
            if( cmd == cmdyes ) {
                // Everything is cleared, and the view returns to the input screen rather than an
                // empty word book.
                historyScreen.destroyDataBase();
                display.setCurrent( mainscreen );
            }
            else if( cmd == cmdno ) {
                display.setCurrent( historyScreen );
            }
        }
    }

    /**
     * Performs one lookup end to end: choose a dictionary, open it, find the word, then show the
     * explanation, the neighbour list or the not-found form.
     */
    private void openDictFind( String inputstr, int langFlag ) {

        // The dictionary is chosen from the word and its language, so different words can open
        // different dictionaries.
        String strDictName = SearchEngine.mappingDict(inputstr,langFlag);

        SearchEngine searchEngine = new SearchEngine(strDictName);
        // If the open fails, the not-found form is shown and the earlier engine stays current.
        if (searchEngine.Open(true) != SearchEngine.EDictNoError) {
            System.out.println("The dictionary is error!");
            InitAskScreen();
            return;
        }
        // The old engine is closed only after the new one has opened, so m_searchEngine refers to
        // a working engine on every path that reaches FindWord.
        if (m_searchEngine != null)
            m_searchEngine.Close();
        m_searchEngine = searchEngine;

        int bFind = FindWord( inputstr, langFlag);
        // FindWord returns EDictNotIndex for a word outside the dictionary, -1 to show the list,
        // or 0 to show the explanation already built in m_wordLine.
        if( bFind == SearchEngine.EDictNotIndex )
            InitAskScreen();
        else if ( bFind == -1 ) {
            // 显示相近词条列表
            if( m_strPrevWord == null)
                InitListScreen( cmdret, null);
            else
                InitListScreen( cmdret, cmdback);
            // The list is filled from the m_lWordIndex that FindWord just set.
            SetListScreen();
        } else {
            InitExplainScreen(cmdret, cmdlist, cmdback, cmdmark, m_strPrevWord);
            display.setCurrent(explainscr);
        }
    }

    /**
     * The form is rebuilt on each call. Without the icon, only the warning text is shown.
     */
    private void InitAskScreen() {
        askScreen = new Form(STRING_TITLE);
        try {
            Image img = Image.createImage("/icons/error.png");
            askScreen.append(img);
        } catch (java.lang.Exception exp) {System.out.println(exp.toString());}

        askScreen.append(STRING_WARNING);

        askScreen.addCommand(cmdret);
        askScreen.setCommandListener(this);

        // Clearing the input field means the user starts from an empty query on return.
        m_inputField.setString("");
        display.setCurrent(askScreen);
    }

    /**
     * bClean is not read. Returning to the input screen always clears the back history.
     */
    private void ReturnInputScreen( boolean bClean) {
        display.setCurrent(mainscreen);

        // Without this, a later explanation would offer back to a word from an earlier session of
        // lookups.
        m_strPrevWord = null;
    }
    /*=======================================================================
     * @Function:     FindWord( String strSearch, int langFlag)
     * @Description:  查找word所在的位置，定位于该位置
     * @Calls:        getWordLine()
     * @CalledBy:     openDictFind()
     * @Parameter:    String strSearch：查找词条
     *                int langFlag：0:英文 1:中文
     * @Return:       int: EDictNotIndex:词条未导入 -1:显示列表 0:显示解释
     *=======================================================================*/
    private int FindWord( String strSearch, int langFlag){

        char szExplain[] = null;
        // The search position is stored in m_lWordIndex, so the list and paging commands can start
        // from it later.
        m_lWordIndex = m_searchEngine.GetIndexByStr(strSearch, langFlag);
        if( m_lWordIndex == SearchEngine.EDictNotIndex) {
            return SearchEngine.EDictNotIndex;
        }
        // A negative position other than EDictNotIndex means there is no exact entry, and the
        // caller shows the neighbour list.
        if( m_lWordIndex < 0 ) return -1;

        // This overload takes no arguments and reads the explanation at the position just found.
        szExplain = m_searchEngine.GetExplainByIndex();
        if( szExplain == null ) {
            return -1;
        }

        String strExplain = new String( szExplain );
        String strTemp = m_searchEngine.getString();
        // nFlag becomes the return value: 0 shows the explanation and -1 shows the list.
        int nFlag = 0;
        // A pending click forces the list view once, and the flag is cleared so the next lookup is
        // unaffected.
        if( m_nClickFlag == 1) {
            m_nClickFlag = 0;
            nFlag = -1;
        }

        // If the engine has no matched text, the explanation is shown anyway under the searched
        // word, overriding the click.
        if( strTemp == null) {
            nFlag = 0;
            strTemp = strSearch;
        }
        // Text after the first NUL character is dropped while the NUL itself is kept. "abc\0xyz"
        // becomes "abc\0", and getWordLine's trim then removes the NUL.
        int endIndex = strExplain.indexOf(0);
        if ((endIndex == strExplain.length() -1) || (endIndex == -1)) {
            //do nothing
        } else {
            strExplain = strExplain.substring(0, endIndex + 1);
        }

        // m_wordLine is rebuilt only when the explanation will be shown. On the list path it keeps
        // the previous entry.
        if( nFlag == 0)
            m_wordLine = getWordLine( strTemp, strExplain, langFlag);

        return nFlag;
    }
    /*=======================================================================
     * @Function:
     * @Description: 将待显示的词条切割开，比如如拼音、
     *               +/-、*、/等各个区域使用不同的颜色显示
     * @Calls:
     * @CalledBy:
     * @Parameter:
     *   String strWord: 词条
     *   String strExplain：待显示的解释
     *   int langFlag：0:英文 1:中文
     * @Return:
     *=======================================================================*/
    private WordLine getWordLine( String strWord,
                                     String strExplain,
                                     int langFlag) {

        // Splits the explanation into phonetic and body parts and returns a new WordLine.
        WordLine wordLine = new WordLine();
        wordLine.word = strWord;

        // Trimming first lets a leading '&' sit at index 0 even when the text began with spaces or
        // newlines.
        strExplain = strExplain.trim();
        if( langFlag == LANG_ENGLISH ) {
            String strPhone;

            // A phonetic part is recognised only when '&' is the very first character. An '&'
            // anywhere else leaves the phonetic field empty and the text unchanged.
            int nPhoneStart = strExplain.indexOf('&');
            if( nPhoneStart != 0) {
                strPhone = "";
                nPhoneStart = -1;
            } else {
                int nPhoneEnd = strExplain.indexOf('\n');
                // With nPhoneStart 0 this takes the text between '&' and the first newline. For
                // "&ab\nnoun" that is substring(1, 3), giving "ab", and the body becomes "noun".
                strPhone = strExplain.substring(nPhoneStart+1, nPhoneEnd-nPhoneStart);
                strExplain = strExplain.substring(nPhoneEnd+1);
            }
            wordLine.phone = strPhone;
        }

        // For Chinese lookups the phonetic field is never set, and the whole trimmed text becomes
        // the explanation.
        wordLine.explain = strExplain.trim();

        return wordLine;
    }
    /*=======================================================================
     * @Function:    public void ShowAlert(Display aDisplay, String strTitle,String strWarning)
     * @Description: 显示语句提示
     * @Calls:
     * @CalledBy:
     * @Parameter:   Display aDisplay: 待画到的Display screen
     *               String strTitle: 提示的标题
     *               String strWarning: 提示的内容
     * @Return:      void
     *=======================================================================*/

    public static void ShowAlert(Display aDisplay, String strTitle,String strWarning) {

        // Builds a separate local Alert for each message, apart from the alertScreen field used
        // for delete-all.
        Alert alertScreen = null;
        // The Alert is created and shown only after the icon loads. If createImage throws, neither
        // step runs and no message appears.
        try {
            Image img = Image.createImage("/icons/error.png");
            alertScreen = new Alert(strTitle, strWarning, img, AlertType.WARNING);
            aDisplay.setCurrent(alertScreen);
        } catch (java.lang.Exception exp) {System.out.println(exp.toString());}

        return;
    }
    /*=======================================================================
     * @Function:    showHelpScreen()
     * @Description: 查看帮助信息
     * @Calls:
     * @CalledBy:    commandAction
     * @Parameter:
     * @Return:      void
     *=======================================================================*/
    private void showHelpScreen() {
        // Reads help.txt two bytes at a time and combines each pair into one char. The first byte
        // is the low half and the second the high half.
        InputStream is = null;
        StringBuffer strHelp = new StringBuffer();
        int nFirstByte = 0, nSecondByte = 0;
        char chrTemp;
        byte byReadTemp[] = new byte[2];

        try {
            is = this.getClass().getResourceAsStream("/icons/help.txt");
            if( is != null ) {
                // This first read consumes the first two bytes without appending them. If the file
                // ends before them, a no-content message is shown instead.
                if( is.read(byReadTemp) == -1 ) {
                    strHelp.append("帮助文件无内容！");
                } else {
                    while( is.read(byReadTemp) != -1){
                        if( byReadTemp[0] < 0)
                            nFirstByte = byReadTemp[0] + 256;
                        else
                            nFirstByte = byReadTemp[0];
                        if( byReadTemp[1] < 0)
                            nSecondByte = byReadTemp[1] + 256;
                        else
                            nSecondByte = byReadTemp[1];
                        // The pair is combined little-endian: bytes 0x2D and 0x4E give 0x2D +
                        // 0x4E*256 = 0x4E2D.
                        chrTemp = (char)(nFirstByte+nSecondByte*256);
                        strHelp.append(chrTemp);

                        // The buffer is zeroed after each pair. For an odd-length file, the final
                        // one-byte read then pairs that byte with a high byte of 0.
                        byReadTemp[0] = 0;
                        byReadTemp[1] = 0;
                    }
                }
            } else {
                strHelp.append("找不到帮助文件.");
            }
            // The stream is closed only when no exception occurs before this point.
            if( is != null )
                is.close();
        }catch(Exception e){
            System.out.println(e.toString());
            strHelp.append("帮助文件损坏或读取过程中出现异常。");
        }

        // The help form is rebuilt on each visit, so the text is read again every time help is
        // opened.
        helpScreen = new Form(STRING_TITLE);

        helpScreen.addCommand(cmdret);
        helpScreen.setCommandListener(this);

        helpScreen.append(strHelp.toString());

        display.setCurrent(helpScreen);
    }

    /*=======================================================================
     * @Function:    showAboutScreen()
     * @Description: 查看关于信息
     * @Calls:
     * @CalledBy:    commandAction
     * @Parameter:
     * @Return:      void
     *=======================================================================*/
    private void showAboutScreen() {
        // Built again on each visit, with cmdret as its only command; commandAction maps cmdret
        // back to the input screen.
        aboutScreen = new Form(STRING_TITLE);

        aboutScreen.addCommand(cmdret);
        aboutScreen.setCommandListener(this);

        aboutScreen.append( new StringItem("==关于金山词霸移动版==",null, StringItem.PLAIN) );
        aboutScreen.append( new StringItem(" ",null, StringItem.PLAIN) );
        aboutScreen.append( new StringItem("版本：2.2.2", null, StringItem.PLAIN) );
        aboutScreen.append( new StringItem("Example Vendor Ltd.",null,StringItem.PLAIN) );
        aboutScreen.append( new StringItem("中国地区独家发行", null, StringItem.PLAIN) );
        aboutScreen.append( new StringItem("http://www.vendor.example", null, StringItem.PLAIN) );
        aboutScreen.append( new StringItem("客服电话：000-12345678", null, StringItem.PLAIN) );
        aboutScreen.append( new StringItem("support@vendor.example", null, StringItem.PLAIN) );

        display.setCurrent(aboutScreen);
    }

    /**
     * Prepares the list buffer: it builds a list screen to learn how many rows fit, then allocates
     * that many ReadInfo slots.
     */
    static class InitParam extends Thread {

        private final fenlerix owner;

        /**
         * The owner's fields are set here, on the thread that constructs the object, so they are
         * ready as soon as startApp's constructor call returns.
         */
        InitParam( fenlerix aOwner ) {

            owner = aOwner;
            // The first list screen is built only to measure capacity; commands that show a list
            // build a new one.
            owner.InitListScreen(cmdret, cmdback);
            // The list's row count fixes the buffer length. Every page fetch and every padding
            // loop is bounded by this value.
            owner.m_nListMaxNum = owner.listscreen.getListNum();
            owner.m_wordLine = new WordLine();
            // Each slot is allocated once here. Later fetches and padding overwrite the fields of
            // these objects instead of replacing them.
            owner.m_readInfo = new ReadInfo[owner.m_nListMaxNum];

            for( int i=0; i<owner.m_nListMaxNum; ++i) {
                owner.m_readInfo[i] = new ReadInfo();
            }
        }

    }

}
