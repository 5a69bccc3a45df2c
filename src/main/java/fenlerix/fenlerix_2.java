/*
 * Runs a dictionary MIDlet: on first start it builds localized commands and the main canvas, then
 * shows a licence form unless an "Agreement" record store already exists. Every canvas command
 * comes through commandAction, which looks words up in the Dictionary, fills and scrolls the
 * candidate panel, keeps the looked-up entry in currentWord and edits the new-word and history
 * lists. Accepting the form creates the record store, so later starts skip the form. Cancel and
 * exit close the new-word store before the MIDlet ends.
 */
package fenlerix;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class fenlerix_2
extends MIDlet
implements CommandListener
{
    //display clients
    private Display display;
    private SplashScreen panel;
    private MainCanvas mainCanvas;
    //other clients
    private Dictionary dictionary;
    private AudioPlayer voicePlayer;
    //end
    private Form agreementForm;
    /**
     * Guards startApp so the UI setup and the agreement check run only once, because the platform
     * can call startApp again after pauseApp.
     */
    private boolean firstStart = true;
    /**
     * Entry shown in the main panel. A successful lookup replaces it, and the add-to-new-word
     * command reads its word.
     */
    private WordEntry3 currentWord;
    /**
     * Kind of the last searched word as returned by classifyWord, set by the search command.
     */
    private int lastWordType = 0;
    /**
     * Number of candidate rows, taken from the candidate panel's page size. Search fills exactly
     * this many items, and next/prev treat index fieldCount - 1 as the last row.
     */
    private int fieldCount = 0;    
    //commands
    public static Command
    historyCmd,
    newWordCmd,
    helpCmd,
    aboutCmd,
    wordListCmd,
    voiceCmd,
    selectCmd,
    exitCmd,
    backCmd,
    addWordCmd,
    moreCmd,
    deleteCmd,
    deleteAllCmd,
    searchCmd,
    lookupCmd,
    prevCmd,
    nextCmd,
    acceptCmd,
    cancelCmd;  //end commands
    /**
     * Kinds returned by classifyWord, which also returns -1 for an unknown first character and -2
     * for an empty word.
     */
    public static final int KIND_LATIN = 0,
    KIND_HANZI = 1,
    KIND_PUNCT = 2;	
    public fenlerix_2(){
        display = Display.getDisplay(this);
    }    
    protected void startApp(){
        if (firstStart){
            firstStart = false;
            // initUi must run before the SplashScreen is built because it creates mainCanvas,
            // which the splash receives.
            initUi();
            panel = new SplashScreen(display , mainCanvas);
            currentWord = new WordEntry3();
            showAgreement();
        }    
    }

    protected void pauseApp(){
        Displayable current = display.getCurrent();
    }

    protected void destroyApp(boolean unconditional){
        // The new-word store is closed before the platform is told the MIDlet has ended. The exit
        // and cancel commands also call this with false.
        mainCanvas.newWordList.closeStore();
        notifyDestroyed();
    }

    private void initUi(){
        Resources.loadImages();
        String
        selectTitle = "Select",
        newWordTitle = "New Word",
        aboutTitle = "About",
        helpTitle = "Help",
        backTitle = "Back",
        addWordTitle = "Add to New Word",
        deleteTitle = "Delete",
        deleteAllTitle = "Delete All",
        voiceTitle = "Voice",
        historyTitle = "History", 
        acceptTitle = "I accept",
        cancelTitle = "Cancel";       
        // Titles switch to Chinese when the device locale starts with "zh"; other locales keep the
        // English defaults.
        if (System.getProperty("microedition.locale").startsWith("zh")){
            selectTitle = "查询";
            newWordTitle = "生词本";
            aboutTitle = "关于";
            helpTitle = "帮助";
            backTitle = "返回";
            addWordTitle = "加入生词本";
            deleteTitle = "删除/长按删除全部";
            deleteAllTitle = "删除全部";
            voiceTitle = "朗读";
            historyTitle = "查询历史";
            acceptTitle = "同意";
            cancelTitle = "不同意";
        }
        selectCmd = new Command(selectTitle, Command.OK, 1);
        // Several commands get empty labels. commandAction tells them apart by identity with ==,
        // not by label.
        exitCmd = new Command("", Command.EXIT, 5);
        newWordCmd = new Command(newWordTitle, Command.OK, 2);
        aboutCmd = new Command(aboutTitle, Command.SCREEN, 4);
        helpCmd = new Command(helpTitle, Command.SCREEN, 3);
        historyCmd = new Command(historyTitle, Command.SCREEN, 3);
        wordListCmd = new Command("", Command.SCREEN, 3);
        searchCmd = new Command("", Command.ITEM, 1);
        lookupCmd = new Command("", Command.ITEM, 1);
        prevCmd = new Command("", Command.ITEM, 1);
        nextCmd = new Command("", Command.ITEM, 1);
        moreCmd = new Command("", Command.SCREEN, 2);
        backCmd = new Command(backTitle, Command.BACK, 2);
        addWordCmd = new Command(addWordTitle, Command.OK, 2);
        voiceCmd = new Command(voiceTitle, Command.ITEM, 1);
        deleteCmd = new Command(deleteTitle, Command.ITEM, 1);
        deleteAllCmd = new Command(deleteAllTitle, Command.ITEM, 2);
        acceptCmd = new Command(acceptTitle, Command.OK, 1);
        cancelCmd = new Command(cancelTitle, Command.BACK, 2);  
        
        // The canvas receives every command it may show and sends them back here through
        // setCommandListener.
        mainCanvas = new MainCanvas(this, searchCmd, lookupCmd, prevCmd, nextCmd, selectCmd, exitCmd,
                                      addWordCmd, voiceCmd, newWordCmd, historyCmd, aboutCmd, helpCmd, wordListCmd,
                                      deleteCmd, deleteAllCmd);
        mainCanvas.setCommandListener(this);
        Command[] mainCommands = new Command[] {selectCmd, helpCmd};
        Command[] historyCommands = new Command[]{selectCmd, deleteCmd, deleteAllCmd, helpCmd};       
        // Read only after the canvas exists, because the candidate panel belongs to it.
        fieldCount = mainCanvas.candidatePanel.getPageSize();
        dictionary = new Dictionary();      
    }

    // returns -2 for an empty word and -1 when the first character fits no kind
    public static int classifyWord(String word){
        if ((word == null) || (word.length() == 0)) {
            return -2;
        }
        int thisWordType;
        if ((word.charAt(0) <= 'z' && word.charAt(0) >= 'a')){
            thisWordType = KIND_LATIN;
        } else if (word.charAt(0) == 0x2e || word.charAt(0) == 0x2d ||
                   word.charAt(0) == 0x27 || word.charAt(0) == 0x2f){
            thisWordType = KIND_PUNCT;
        } else if ((word.charAt(0) >= 0x3400 && word.charAt(0) <= 0x4db5) ||
                   (word.charAt(0) >= 0x4e00 && word.charAt(0) <= 0x9fa5) ||
                   (word.charAt(0) >= 0x9fa6 && word.charAt(0) <= 0x9fbb) ||
                   (word.charAt(0) >= 0xf900 && word.charAt(0) <= 0xfa2d) ||
                   (word.charAt(0) >= 0xfa30 && word.charAt(0) <= 0xfa6a) ||
                   (word.charAt(0) >= 0xfa70 && word.charAt(0) <= 0xfad9)){
            thisWordType = KIND_HANZI;}
        else {
            thisWordType = -1;
        }
        return thisWordType;
    }

    /**
     * Commands are handled by their source screen, either the main canvas or the agreement form;
     * commands from any other displayable do nothing.
     */
    public void commandAction(Command c, Displayable d){  
        String word;
        if (d == mainCanvas){
            // Alternate soft-key labels are turned off for every canvas command and turned back on
            // only by wordListCmd, just before the exit dialog is shown.
            mainCanvas.softKeys.setAlternate(false);          
            if (c == newWordCmd){
                mainCanvas.showNewWordMode();
                // With an empty new-word list nothing is highlighted, so there is no selection to
                // act on.
                if (mainCanvas.newWordList.hasNoRecords()){
                    mainCanvas.newWordList.highlighted = false;
                }
            } else if (c == deleteCmd){
                if (mainCanvas.newWordList.hasNoRecords()){
                    mainCanvas.toast.setText("操作无效,生词本中暂未收录单词!", false);                    
                } else {
                    // findRecordId returns -1 when the selected text has no record, and then
                    // nothing is deleted.
                    int recordId = mainCanvas.newWordList.findRecordId(mainCanvas.newWordList.getSelectedItem());
                    if (recordId != -1){
                        // The page position is read before deletion so that removeItem drops the
                        // row that was selected.
                        int index = mainCanvas.newWordList.getPageSelection();
                        mainCanvas.newWordList.deleteRecord(recordId);
                        mainCanvas.newWordList.removeItem(index);
                        mainCanvas.showNewWordMode();
                        // When reloadItems reports no items, the store is destroyed and a
                        // placeholder line is added with highlighting off, the same empty state
                        // used by delete-all.
                        if (!mainCanvas.newWordList.reloadItems()){
                            mainCanvas.newWordList.destroyStore();
                            mainCanvas.newWordList.addItem("生词本中暂未收录单词!");
                            mainCanvas.newWordList.highlighted = false;
                        }
                    }
                }
            } else if (c == deleteAllCmd){
                if (mainCanvas.newWordList.hasNoRecords()){
                    mainCanvas.toast.setText("操作无效,生词本中暂未收录单词!",false);
                } else {
                    mainCanvas.toast.setText("是否确认清空生词本?", true);
                    // The store is destroyed only if the toast reports confirmation right after
                    // the question is set; otherwise the list is left as it is.
                    if (mainCanvas.toast.isConfirmed()){
                        mainCanvas.newWordList.destroyStore();
                        mainCanvas.showNewWordMode();
                        if (!mainCanvas.newWordList.reloadItems()){
                            mainCanvas.newWordList.addItem("生词本中暂未收录单词!");
                            mainCanvas.newWordList.highlighted = false;}
                        mainCanvas.repaint();}                    
                }
            } else if (c == historyCmd){
                mainCanvas.showHistoryMode();
                if (mainCanvas.historyList.hasNoRecords()){
                    mainCanvas.historyList.highlighted = false;}
            } else if (c == addWordCmd){
                // Any existing record for the word is deleted first, so adding it again leaves one
                // record rather than two.
                int recordId = mainCanvas.newWordList.findRecordId(currentWord.getWord());
                
                if(recordId != -1){
                    mainCanvas.newWordList.deleteRecord(recordId);				
                }
                word = currentWord.getWord();
                mainCanvas.newWordList.addToHistory(word);
                mainCanvas.toast.setText("已将单词 " + word + " 加入生词本!",
                                 false);
            } else if (c == helpCmd){
                mainCanvas.helpMenu.reset();
                mainCanvas.showHelpMode();
            } else if (c == aboutCmd){
                mainCanvas.aboutMenu.reset();
                mainCanvas.showAboutMode();
            } else if (c == wordListCmd){
                mainCanvas.softKeys.setAlternate(true);
                mainCanvas.exitDialog.reset();
                mainCanvas.showExitMode();
            } else if (c == exitCmd){
                destroyApp(false);
            } else if (c == voiceCmd) {
                voicePlayer.play();
            } else if(c == lookupCmd || c == selectCmd){
                // Lookup is ignored unless the canvas cursor is visible.
                if(!mainCanvas.cursorVisible){
                    return;
                }
                if(mainCanvas.getCurrentWord() != null){
                    word = mainCanvas.getCurrentWord();
                    if (classifyWord(word) == -2) {
                        return;
                    }
                    // A word of kind -1 is lowercased and then classified again for the lookup.
                    // For example, "Apple" becomes "apple" and is looked up as KIND_LATIN. Words
                    // of other kinds are used unchanged.
                    if (classifyWord(word) == -1){
                        word = word.toLowerCase();
                    }
                    WordEntry3 entry = dictionary.lookupEntry(word, classifyWord(word));
                    // A null entry means no match, and the current entry, history and display stay
                    // as they were.
                    if (entry != null){
                        currentWord = entry;
                        // The voice flag records whether audio for this word could be loaded.
                        currentWord.setHasVoice(
                        voicePlayer.loadAudio(word));
                        mainCanvas.queryWord = word;
                        // Only a word that produced an entry goes into the history.
                        mainCanvas.historyList.addToHistory(word);
                        mainCanvas.mainPanel.setContent(currentWord);
                        mainCanvas.resetState();
                        display.setCurrent(mainCanvas);
                    }
                }
            } else if(c == searchCmd){
                word=mainCanvas.inputPanel.getText();
                if(word == null || word.length() == 0){
                    return;
                }
                // The word is trimmed before it is classified, so leading spaces do not make it
                // kind -1.
                word = word.trim();
                lastWordType = classifyWord(word);
                if(lastWordType == -1 || lastWordType == -2){
                    return;
                }
                // Words starting with punctuation are not searched.
                if (lastWordType == KIND_PUNCT){
                    return;
                }
                // lookup is called once to check for a match and again to get the first candidate.
                // As used here, it also sets the position that nextWord continues from.
                if (dictionary.lookup(word, lastWordType) == null){
                    return;
                }
                mainCanvas.candidatePanel.clear();
                mainCanvas.candidatePanel.addItem(dictionary.lookup(word, lastWordType));
                // Fills the remaining rows. With a page size of 5, the looked-up word is followed
                // by four nextWord results.
                for(int i = 1; i < fieldCount; i++){
                    mainCanvas.candidatePanel.addItem(dictionary.nextWord());
                }
                mainCanvas.candidatePanel.setCursor(0);
            } else if(c == nextCmd) {
                // Scrolls down one row: the last visible word repositions the dictionary, the top
                // row is dropped and the following word is appended. A null or empty item
                // classifies as -2 and stops here.
                word = mainCanvas.candidatePanel.getItem(fieldCount - 1);
                if(classifyWord(word) == -2){
                    return;
                }
                dictionary.lookup(word, classifyWord(word));
                mainCanvas.candidatePanel.removeItemAt(0);
                mainCanvas.candidatePanel.addItem(dictionary.nextWord());
            } else if(c == prevCmd){
                // Scrolls up one row in the same way from the first visible word: the bottom row
                // is dropped and the preceding word is inserted at the top.
                word = mainCanvas.candidatePanel.getItem(0);
                if (word == null){
                    return;
                }
                if(classifyWord(word) == -2){
                    return;
                }
                dictionary.lookup(word, classifyWord(word));
                mainCanvas.candidatePanel.removeItemAt(fieldCount - 1);
                mainCanvas.candidatePanel.insertItem(dictionary.previousWord());
            } 
        } else if (d == agreementForm){
            if (c == acceptCmd){
                try{
                    // Creating the empty "Agreement" store records acceptance, so showAgreement
                    // later finds it and skips the form. A failure here is ignored, and the canvas
                    // is shown anyway.
                    RecordStore.openRecordStore("Agreement", true).closeRecordStore();
                }
                catch(RecordStoreException ex){}
                display.setCurrent(mainCanvas);
            } else if (c == cancelCmd){
                destroyApp(false);
            }
        }
    }
	
    /**
     * The licence form appears only when opening the "Agreement" store without creating it fails.
     * If the store opens, the method just closes it and returns.
     */
    private void showAgreement(){
        RecordStore rs = null;
        String agreement = null;
        try
        {
            rs = RecordStore.openRecordStore("Agreement", false);
            rs.closeRecordStore();
        }
        catch(RecordStoreException ex){}
        // rs stays null only when openRecordStore threw, meaning acceptance was never recorded.
        if (rs == null){
            InputStream is = null;
            int len = 0, ch1, ch2;
            byte buf[] = new byte[2];
            StringBuffer buffer = new StringBuffer();
            String defaultValue
            = "请务必仔细阅读和理解蓝鲸科技最终用户许可协议（《协议》）中规定的所有权利和限制。";
            char c;
            try{
                is = (this.getClass()).getResourceAsStream("/res/icons/agreement");
                if (is != null){
                    // the first two bytes are skipped, the rest is read as little-endian 16-bit characters
                    len = is.read(buf);
                    if (len != -1){
                        while((len = is.read(buf)) != -1){
                            // Each pass reads one byte pair, and ch1 and ch2 turn Java's signed
                            // bytes into 0 to 255. Bytes -1 and 0 give 255 + 0 * 256 = 255, and
                            // bytes 0 and 1 give 256.
                            if (buf[0] < 0) ch1 = buf[0] + 256;
                            else ch1 = buf[0];
                            if (buf[1] < 0) ch2 = buf[1] + 256;
                            else ch2 = buf[1];
                            c = (char)(ch1 + ch2 * 256);
                            buffer.append(c);
                            // Zeroing the buffer means a final odd byte is read with a high byte
                            // of 0, not the previous pair's value.
                            buf[0] = 0x00; buf[1] = 0x00;
                        }
                    } else {
                        // An empty resource, where the first read already returns -1, falls back
                        // to the default text.
                        buffer.append(defaultValue);
                    }
                } else {
                    buffer.append(defaultValue);
                }
                if (is != null) is.close();
            } catch(Exception ex){
                // On any exception the default text is appended after whatever characters were
                // already decoded.
                System.out.println(ex.toString());
                buffer.append(defaultValue);
            }
            agreement = buffer.toString();
            // The form offers only accept and cancel, and commandAction handles both.
            agreementForm = new Form("用户许可协议");
            agreementForm.append(agreement);
            agreementForm.addCommand(acceptCmd);
            agreementForm.addCommand(cancelCmd);
            agreementForm.setCommandListener(this);
            display.setCurrent(agreementForm);
        }
    }
}
