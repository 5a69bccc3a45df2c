package motorola.fenlerix;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

class SetScreen implements CommandListener, ItemStateListener {
	// user interface items
	private Form setScreen;
	private TextField addField;
	private ChoiceGroup choiceGPRS;
	
	// reference to display manager
	private Display display;
	// reference to the previous screen
	private Displayable backScreen;
	
	private int selectedGPRS;
	
	// application settings file
	private KSetFile setFile;
	
	private static final String DEFAULT_SET = "默认设置";
	private static final String USER_SET = "自定义设置";
	private static final String GPRSADD_SET = "设置GPRS服务器地址";
		
	// creates a new SetScreen object
	public SetScreen(Display display, Displayable backScreen) {
		// store references for later use
		this.display = display;
		this.backScreen = backScreen;
		
		// open application settings file
		setFile = new KSetFile();
		setFile.openRecord("xdictset");
		setFile.readRecord(1);
		
		//user interface
		setScreen = new Form("金山词霸");
		choiceGPRS = new ChoiceGroup(GPRSADD_SET, Choice.EXCLUSIVE);
		choiceGPRS.append(DEFAULT_SET, null);
		choiceGPRS.append(USER_SET, null);
		selectedGPRS = setFile.getSelect();
		choiceGPRS.setSelectedIndex(selectedGPRS, true);
		setScreen.append(choiceGPRS);
		
		setScreen.setItemStateListener(this);
		
		addField = new TextField(null, setFile.getAddress(), 25, TextField.URL);
				
		if (selectedGPRS == 1) {
			setScreen.append(addField);
		}
		
		// set self command listener for handling user actions
		setScreen.addCommand(fenlerix.cmdok);
		setScreen.addCommand(fenlerix.cmdret);
		setScreen.setCommandListener(this);
		
		// show this screen on the display
		display.setCurrent(setScreen);
	}
	
	// handle command action events. 
	public void commandAction(Command c, Displayable d) {
		if (d == setScreen) {
			if (c == fenlerix.cmdok) {
				setFile.setSelect(choiceGPRS.getSelectedIndex());
				setFile.setAddress(addField.getString());
				setFile.writeRecord(1);
			}
			setFile.closeRecord();
			display.setCurrent(backScreen);
		}
	}

	// called when there is any change in the item state
	public void itemStateChanged(Item item) {
		if (item == choiceGPRS) {
			int gprs = choiceGPRS.getSelectedIndex();
			if (gprs == selectedGPRS) {
				return;
			}
			selectedGPRS = gprs;
			if (gprs == 0) {
				setScreen.delete(setScreen.size()-1);
				display.setCurrent(setScreen);
			} else {
				setScreen.append(addField);
				display.setCurrent(setScreen);
			}
		}
	}
}
