/*
 * Runs a network dictionary lookup MIDlet. On the first start it copies application properties
 * into static settings on DictionaryLookup and DictStore. It then builds every screen and command,
 * starts the result canvas and lookup worker on their own threads, and shows a splash screen that
 * leads to the query form. One commandAction method handles the commands of every screen by
 * comparing the command and the source screen by identity. The shared yes/no canvas carries a
 * numeric state that its caller sets just before showing it, and that state picks what "yes" and
 * "no" do. A single int flag is read from a record store at startup and written back on destroy,
 * and it decides whether the query form offers subscribe or unsubscribe.
 */
package fenlerix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet
 */
public class FenleRix extends MIDlet implements CommandListener, ItemStateListener {
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_ACTIVE  = 1;
	public static final int MODE_PENDING = 2;
	
	/**
	 * Set in the constructor, giving other classes a static handle to the running MIDlet.
	 */
	public static FenleRix instance;
	private Display display = null;
	public Font     font;

	// widgets
	private Command             queryCommand;
	private Command             historyCommand;
	private Command             helpCommand;
	private Command             backCommand;
	private Command             statusCommand;
	private Command             deleteAllCommand;
	private Command             exitCommand;
	private Command             yesCommand;
	private Command             noCommand;
	private Command             playCommand;
	private Command             deleteCommand;
	private Command             subscribeCommand;
	private Command             unsubscribeCommand; 
	private Form                queryForm;
	private TextField           inputField;
	private DictCanvas          resultCanvas;
	
	// helper classes
	private DictionaryLookup    queryWorker;
	private DictStore           historyStore;
	private QueryHistoryList    historyList;
	private TextLayout          textLayout;
	private GlyphRenderer       glyphRenderer;
	private SplashCanvas        statusScreen;
	private OrderCanvas         actionScreen;
	private SplashCanvas2       splashScreen;
	private Form                helpForm;
	/**
	 * Guards the setup in startApp so that resuming after a pause does not rebuild the screens or
	 * start a second pair of worker threads.
	 */
	private boolean             firstRun = true;
	private List                fuzzyList;
	/**
	 * Records whether subscribeCommand is currently attached to queryForm, not whether a
	 * subscription exists, so each command is added or removed at most once.
	 */
	private boolean             subscribed = false;
	private boolean             unsubscribeShown = false;
	/**
	 * The one persisted setting; loadSettings and setCaseSensitive use it to choose between the
	 * subscribe and unsubscribe commands.
	 */
	private boolean             caseSensitive;
	
	public FenleRix(){
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		instance = this;
		caseSensitive = false;
	}
	
	protected void startApp() throws MIDletStateChangeException {
		if(firstRun){
			// get parameters
			String s = getAppProperty("DB_SIZE");
			// Integer.parseInt throws NumberFormatException on a non-numeric DB_SIZE, and nothing
			// here catches it, so startApp would fail.
			if(s!=null)
				DictStore.maxStorage = Integer.parseInt(s);
			
			// Each property below falls back to a built-in default when the application descriptor
			// does not define it.
			DictionaryLookup.wordUrl = getAppProperty("WORD_URL");
			if(DictionaryLookup.wordUrl == null)
				DictionaryLookup.wordUrl = "http://10.0.0.172:80/cgi-bin/test.pl?";
			DictionaryLookup.phoneUrl = getAppProperty("PHONE_URL");
			if(DictionaryLookup.phoneUrl == null)
				DictionaryLookup.phoneUrl = "http://10.0.0.172:80/cgi-bin/test2.pl?";
			DictionaryLookup.smsNumber = getAppProperty("SERVICE_NUM");
			if(DictionaryLookup.smsNumber == null)
				DictionaryLookup.smsNumber = "12345";
			DictionaryLookup.smsTextFirst = getAppProperty("MSG_REG");
			if(DictionaryLookup.smsTextFirst == null)
				DictionaryLookup.smsTextFirst = "DY";
			DictionaryLookup.smsTextSecond = getAppProperty("MSG_UNREG");
			if(DictionaryLookup.smsTextSecond == null)
				DictionaryLookup.smsTextSecond = "TD";
			
			display = Display.getDisplay(this);
			ImageCache.loadAllImages();
			firstRun = false;
			
			queryCommand    = new Command("查询",      Command.SCREEN, 0);
			backCommand     = new Command("返回",      Command.BACK,   1);
			historyCommand  = new Command("历史记录",  Command.SCREEN, 1);
			deleteAllCommand= new Command("删除全部",  Command.SCREEN, 1);
			deleteCommand   = new Command("删除",      Command.SCREEN, 1);
			helpCommand     = new Command("帮助",      Command.SCREEN, 3);
			statusCommand   = new Command("查看状态",  Command.SCREEN, 1);
			exitCommand     = new Command("退出",      Command.EXIT,   4);
			yesCommand      = new Command("是",        Command.OK,     1);
			noCommand       = new Command("否",        Command.CANCEL, 1);
			playCommand     = new Command("播放声音",  Command.SCREEN, 5);
			subscribeCommand= new Command("订阅服务",  Command.SCREEN, 2);
			unsubscribeCommand= new Command("退订服务", Command.SCREEN, 2);
			
			queryForm = new Form("词典查询");
			// Queries are limited to 110 characters of any kind.
			inputField = new TextField("输入要查询的内容：", null, 110, TextField.ANY);
			queryForm.append(inputField);
			queryForm.append(new StringItem("  ", null, StringItem.PLAIN));
			queryForm.append(new StringItem("声明: 本应用程序及相关技术支持和售后服务均由示例公司负责，请致电示例公司咨询详情。", null, StringItem.PLAIN));
			queryForm.append(new StringItem("查词服务计费采用包月方式，首月免费，详情请参见帮助信息。", null, StringItem.PLAIN));
			queryForm.addCommand(queryCommand);
			queryForm.addCommand(historyCommand);
			queryForm.addCommand(statusCommand);
	        queryForm.addCommand(helpCommand);
			queryForm.addCommand(exitCommand);
			queryForm.setCommandListener(this);
			queryForm.setItemStateListener(this);
			
			resultCanvas = new DictCanvas();
			resultCanvas.addCommand(backCommand);
			resultCanvas.setCommandListener(this);
			
			queryWorker = new DictionaryLookup();
			
			historyStore = new DictStore();
			historyList = new QueryHistoryList();
			historyList.addCommand(backCommand);
			historyList.addCommand(deleteCommand);
			historyList.addCommand(deleteAllCommand);
			historyList.setCommandListener(this);

			actionScreen = new OrderCanvas();
			actionScreen.addCommand(yesCommand);
			actionScreen.addCommand(noCommand);
			actionScreen.setCommandListener(this);
			
			textLayout = new TextLayout();
			glyphRenderer = new GlyphRenderer();
			statusScreen = new SplashCanvas();
			
			// start threads
			new Thread(resultCanvas).start();
			new Thread(queryWorker).start();
			
			buildHelpForm();
			// The splash is given the display and queryForm, the screen it hands over to.
			splashScreen = new SplashCanvas2(display, queryForm, "/res/splash.png",2000);
 
			fuzzyList = new List("模糊查询", List.IMPLICIT);
			fuzzyList.addCommand(backCommand);
			fuzzyList.setCommandListener(this);
			// Runs last because setCaseSensitive attaches commands to queryForm, which must
			// already exist.
			loadSettings();
		}
		// Sits outside the first-run block, so every resume shows the splash again.
		display.setCurrent(splashScreen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Settings are saved before the worker threads are stopped.
		saveSettings();
		resultCanvas.stopThread();
		queryWorker.stop();
	}

	/**
	 * Starts a lookup. The canvas enters loading mode before it is notified, so its woken thread
	 * sees the new state. Its loading animation counters are reset, and it is shown unless isJump
	 * keeps the current screen. The input is lowercased and trimmed, so "  Apple " is submitted as
	 * "apple". A nonzero code from submit is shown at once as an error, with a synchronous
	 * repaint. The play command is withdrawn so a new result starts without it until
	 * showPendingCommand adds it back.
	 */
	public void search(String input, boolean isJump, boolean isVoice){
		resultCanvas.state = DictCanvas.MODE_LOADING;
		synchronized(resultCanvas){
			resultCanvas.notify();
		}
		resultCanvas.loadingStage = 1;
		resultCanvas.tick = 0;
		if(!isJump)
			display.setCurrent(resultCanvas);
		input = input.toLowerCase().trim();
		int error = queryWorker.submit(input, isVoice);
		if(resultCanvas.loaded){
			resultCanvas.removeCommand(playCommand);
			resultCanvas.loaded = false;
		}
		if(error!=0){
			DictCanvas.errorCode = error;
			resultCanvas.state = DictCanvas.MODE_ERROR;
			resultCanvas.repaint();
			resultCanvas.serviceRepaints();
		}
		// Stored even when submit fails; returnToQuery copies this value back into the input
		// field.
		DictCanvas.instance.currentWord = input;
	}
	
	/**
	 * Dispatches by identity on the command and, where a command is shared, on the screen that
	 * raised it.
	 */
	public void commandAction(Command c, Displayable d) {
		if(c==exitCommand){
			// notifyDestroyed does not call destroyApp, so it is called directly to save settings
			// and stop the threads.
			destroyApp(false);
			notifyDestroyed();
		}else if(c==queryCommand){
			// The query command is also sent here by itemStateChanged with queryForm as the
			// source.
			if(d==queryForm)
				search(inputField.getString(), false, false);
		}else if(c==historyCommand){
			// Stays on the current screen when loadHistory returns false.
			if(historyList.loadHistory())
				display.setCurrent(historyList);
		}else if(c==backCommand){
			returnToQuery();
		}else if(c==deleteAllCommand){
			// State 0 makes the yes/no canvas a "delete all" confirmation.
			actionScreen.state = 0;
			display.setCurrent(actionScreen);
		}else if(c==statusCommand){
			// The store is reloaded so the status screen shows its current contents.
			historyStore.reload();
			display.setCurrent(statusScreen);
		}else if(c==List.SELECT_COMMAND){
			if(d==historyList){
				search(historyList.getString(historyList.getSelectedIndex()), false, false);
			}else if(d==fuzzyList){
				// The current word is pushed onto the canvas history before the fuzzy match is
				// searched, so the canvas can step back to it.
				resultCanvas.addHistory(resultCanvas.currentWord);
				search(fuzzyList.getString(fuzzyList.getSelectedIndex()), false, false);
			}
		}else if(c==deleteCommand){
			int i = historyList.getSelectedIndex();
			// No selection, for example in an empty list, means nothing is deleted.
			if(i==-1)
				return;
			// The store entry is found by its text; if search returns -1 the store is left
			// unchanged, but the list row is still removed.
			int j = historyStore.search(historyList.getString(i));
			if(j!=-1)
				historyStore.deleteWord(j);
			i = historyList.getSelectedIndex();
			historyList.delete(i);
			if(historyList.size()<=0)
				commandAction(backCommand, historyList);
		}else if(c==yesCommand){
			if(actionScreen.state == 0){
				display.setCurrent(queryForm);
				DictStore.instance.clearAll();
			}else if(actionScreen.state == 1){
				// Answers a pending choice on the shared DictionaryLookup instance by accepting it
				// and clearing its waiting flag, then returns to the result screen.
				DictionaryLookup.instance.confirmed = true;
				DictionaryLookup.instance.waitingForChoice = false;
				display.setCurrent(resultCanvas);
			}else if(actionScreen.state == 2){
				display.setCurrent(queryForm);
				// 0: subscribe
				queryWorker.request(0);
			}else if(actionScreen.state == 3){
				display.setCurrent(queryForm);
				// 1: unsubscribe
				queryWorker.request(1);
			}
		}else if(c==noCommand){
			if(actionScreen.state == 0){
				display.setCurrent(queryForm);
			}else if(actionScreen.state == 1){
				DictionaryLookup.instance.confirmed = false;
				DictionaryLookup.instance.waitingForChoice = false;
				// The worker is also marked idle, because returnToQuery does nothing while the
				// worker is not idle.
				DictionaryLookup.instance.idle = true;
				returnToQuery();
			}else if(actionScreen.state == 2){
				display.setCurrent(queryForm);
			}else if(actionScreen.state == 3){
				display.setCurrent(queryForm);
			}
		}else if(c==helpCommand){
			display.setCurrent(helpForm);
		}else if(c==playCommand){
			// Replay only works on a finished result that has sound loaded.
			if(resultCanvas.state == DictCanvas.MODE_MAIN){
				if(resultCanvas.loaded)
					resultCanvas.replayWord();
			}
		}else if(c==subscribeCommand){
			actionScreen.state = 2;
			display.setCurrent(actionScreen);
		}else if(c==unsubscribeCommand){
			actionScreen.state = 3;
			display.setCurrent(actionScreen);
		}
	}

	/**
	 * Switches to the query form, but does nothing while the worker is busy. From the result
	 * canvas it clears the link history, restores the last word into the input field, and cancels
	 * a lookup still in progress; at loading stage 4 it calls onStart before setting the cancel
	 * flag. From the fuzzy list it restores the word only. From any other screen it just switches.
	 */
	public void returnToQuery(){
		if(!queryWorker.idle)
			return;
		Displayable d = display.getCurrent();
		if(d!=queryForm){
			if(d==resultCanvas){
				resultCanvas.clearHistory();
				inputField.setString(DictCanvas.instance.currentWord);
				// still loading: cancel the running query
				if(resultCanvas.state == DictCanvas.MODE_LOADING){
					if(resultCanvas.loadingStage == 4)
						queryWorker.onStart();
					queryWorker.cancelled = true;
				}
			}else if(d==fuzzyList){
				resultCanvas.clearHistory();
				inputField.setString(DictCanvas.instance.currentWord);
			}
		    display.setCurrent(queryForm);
		    // Leaving the result screen always resets it to the idle state.
		    DictCanvas.instance.state = DictCanvas.MODE_MAIN;
		}
	}
	
	/**
	 * Called once a result is laid out. The loaded flag keeps the play command from being added
	 * twice, and search clears the flag for the next lookup.
	 */
	public void showPendingCommand(){
		// add 'Play voice' command
		if(textLayout.hasVoice)
			if(!resultCanvas.loaded){
				resultCanvas.addCommand(playCommand);
				resultCanvas.loaded = true;
			}
	}
	
	/**
	 * Any edit that leaves the field non-empty starts a query at once through the normal query
	 * command path.
	 */
	public void itemStateChanged(Item item) {
		if(item==inputField)
			if(inputField.getString().length()>0)
				commandAction(queryCommand, queryForm);
	}
	
	/**
	 * Passing true shows subscribe and hides unsubscribe, and false does the reverse. The tracking
	 * flags make repeated calls with the same value change nothing.
	 */
	public void setCaseSensitive(boolean enabled){
		caseSensitive = enabled;
		if(enabled){
			if(!subscribed){				
				queryForm.addCommand(subscribeCommand);
				subscribed = true;
			}
			if(unsubscribeShown){				
				queryForm.removeCommand(unsubscribeCommand);
				unsubscribeShown = false;
			}	
		}else{
			if(!unsubscribeShown){				
				queryForm.addCommand(unsubscribeCommand);
				unsubscribeShown = true;
			}
			if(subscribed){
				queryForm.removeCommand(subscribeCommand);
				subscribed = false;
			}
		}	
	}
	
	/**
	 * Builds the static help text once during first-run setup; its Back command leads to
	 * returnToQuery, which switches to the query form.
	 */
	public void buildHelpForm(){
		helpForm = new Form("掌上词典 帮助");
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		helpForm.append(new StringItem("==功能简介==", null, StringItem.PLAIN));
		helpForm.append(new StringItem("本软件是一套英汉、汉英双向网络电子词典。所有数据需要通过网络才能下载，因此需要您的SIM卡和手机支持网络功能才能正常使用。本词典还支持英文单词的真人发声。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("  ", null, StringItem.PLAIN));
		helpForm.append(new StringItem("==查询单词==", null, StringItem.PLAIN));
		helpForm.append(new StringItem("一、在词典查询界面按下“选择”键或五方向键的中间键编辑所要查询的单词。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("二、按下“确定”键查询单词。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("三、当系统提示“允许应用程序向互联网发送内容”时，请选择“是”。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("四、使用“上”、“下”方向键查看超过一屏的解释内容。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("五、使用数字键“3”、“9”向上或向下翻页；使用数字键“1”、“7”跳转到解释开头和解释结尾。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("六、单词解释查看完毕后，按下“返回”键回到词典查询界面。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("  ", null, StringItem.PLAIN));
		helpForm.append(new StringItem("==模糊查询==", null, StringItem.PLAIN));
		helpForm.append(new StringItem("一、查询不能确定如何拼写的英文单词时，可以将不能确定的字母替换为“?”或“*”。如“b?t”或“d*te”。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("二、“?”用来替代单一字母，“*”用来替代任意多个字母。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("三、尽可能的提供更多确定的字母将提高模糊查询的准确程度。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("四、当词典中没有所查询的单词时，也将开启模糊查询模式，返回与输入最接近的词条。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("  ", null, StringItem.PLAIN));
		helpForm.append(new StringItem("==查询链接==", null, StringItem.PLAIN));
		helpForm.append(new StringItem("一、在解释界面中包含链接时，按下“上”或“下”方向键选择不同的链接。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("二、按下五方向键的中间键查看所选择的链接内容。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("三、使用“左”方向键回到查询链接前的单词。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("  ", null, StringItem.PLAIN));
		helpForm.append(new StringItem("==查看历史记录==", null, StringItem.PLAIN));
		helpForm.append(new StringItem("一、在词典查询界面按“更多”键，选择“历史记录”项查看曾经查询过的单词。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("二、历史记录数据已经保存在手机中，不需联网即可查询。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("三、在历史记录界面“更多”键菜单中选择“删除”项将从历史记录中清除选定的条目。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("四、在历史记录界面“更多”键菜单中选择“删除全部”项将清除已经下载的全部解释数据。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("五、当历史记录已满，将自动删除最早保存的记录条目。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("  ", null, StringItem.PLAIN));
		helpForm.append(new StringItem("==关于收费==", null, StringItem.PLAIN));
		helpForm.append(new StringItem("一、查词服务计费采用包月方式。用户使用服务的第一个月免费。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("二、当查询后提示免费期已过，请在词典查询界面按“更多”键，选择“订阅服务”项付费订阅服务。目前，只支持移动用户订阅该服务。订阅短信息发出后，请等待服务器发回确认短信息后即可再次查词。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("三、退订方式为在词典查询界面按“更多”键，选择“退订服务”项退订所订阅的服务，退订后将无法继续使用网络查词功能，直到您再次订阅服务。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("四、用户也可以通过手工方式订阅、退订服务。发送短信9049到9588订阅服务；发送短信qx9049到9588退定服务。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("五、包月费用将自动从用户的手机话费中扣除，网络使用费用不包含在包月费用中。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("六、关于收费的详细情况，请向示例公司咨询：010-00000000。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("  ", null, StringItem.PLAIN));
		helpForm.append(new StringItem("==关于掌上词典移动版==", null, StringItem.PLAIN));
		helpForm.append(new StringItem("技术支持：010-00000000", null, StringItem.PLAIN));
		helpForm.append(new StringItem("示例软件股份有限公司版权所有。", null, StringItem.PLAIN));
		helpForm.append(new StringItem("http://www.dictvendor.example", null, StringItem.PLAIN));
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		
	}

	/**
	 * Splits the first offset characters of input, starting at index 1, into entries separated by
	 * ';', and skips empty segments. For example, "X;bat;bit;;but" with offset 14 gives bat at
	 * index 5, bit at index 9, nothing for the empty segment at index 10, and but after the loop
	 * ends. The result is always true.
	 */
	public boolean fillFuzzyList(char[] input, int offset){
		int j = 0;
		fuzzyList.deleteAll();
		StringBuffer sb = new StringBuffer(); 
		// entries are separated by ';', the first char is skipped
		for(int i=1; i<offset; i++){
			if(input[i]!=';'){
				sb.append(input[i]);
			}else{
				if(sb.length()>0){
					fuzzyList.append(sb.toString(), null);
					sb.delete(0, sb.length());
				}
			}
		}
		if(sb.length()>0){
			fuzzyList.append(sb.toString(), null);
			sb.delete(0, sb.length());
		}
		return true;
	}
	
	public void showFuzzyTitle(String originalWord){
		// The original word goes into the title so the user sees what the matches replace.
		fuzzyList.setTitle("模糊查询  " + originalWord);
		display.setCurrent(fuzzyList);
	}
	
	/**
	 * Turns the yes/no canvas into state 1 with the given fee and shows it; the answer reaches the
	 * worker through the state 1 branches of commandAction.
	 */
	public void playSound(int feeCents){
		actionScreen.state = 1;
		actionScreen.feeCents = feeCents;
		display.setCurrent(actionScreen);
	}
	
	/**
	 * Opens the store without creating it. A missing store throws, the exception is printed, and
	 * caseSensitive stays false without setCaseSensitive running, so neither the subscribe nor the
	 * unsubscribe command is added. Record 1 holds one int, and any nonzero value means true.
	 */
	private void loadSettings(){
		try {
		    RecordStore rs = RecordStore.openRecordStore("pwgData", false);
		    
		    if(rs.getNumRecords() != 0){
		        byte[] rawData = rs.getRecord(1);
		        if(rawData != null){
		            ByteArrayInputStream rbis = new ByteArrayInputStream(rawData);
		            DataInputStream rdis = new DataInputStream(rbis);
		            caseSensitive = (rdis.readInt() != 0);
		            setCaseSensitive(caseSensitive);
		        }
		    }
	    } catch (Exception e) {
		    System.out.println(e.toString());
		}		
	}
	
	/**
	 * Writes the flag as a single int, 1 or 0. An empty store gets a new record; otherwise record
	 * 1 is overwritten, matching the record loadSettings reads. Any exception is swallowed so that
	 * destroyApp can go on to stop the threads.
	 */
	private void saveSettings(){
		byte[] data;
		boolean createNew;
		
		try {
		    RecordStore rs = RecordStore.openRecordStore("pwgData", true);
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    DataOutputStream dos = new DataOutputStream(bos);
		    
		    dos.writeInt(caseSensitive?1:0);
		    
		    data = bos.toByteArray();
		    
		    dos.close();
		    bos = null;
		    dos = null;
		    createNew = false;
		    
		    if(rs.getNumRecords() == 0) {
		         createNew = true;
		    }
		    
		    if(createNew){
		   	    rs.addRecord(data, 0, data.length);
		    }else{
		        rs.setRecord(1, data, 0, data.length);
		    }
		    data = null;
	    } catch (Exception e) {
	    }
	}
}
