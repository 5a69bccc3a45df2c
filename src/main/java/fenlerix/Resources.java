/*
 * Holds shared images, fonts and key codes as statics. loadImages fills the images from JAR
 * resources and must finish before any screen paints. It loads single images and builds strips
 * that tile a small image across logoImage's width. It also fills icon arrays indexed by menu item
 * or mode, and builds an overlay the size of the logo. Any exception stops loading, leaves later
 * fields null and makes it return false.
 */
package fenlerix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Resources {

    public static Image logoImage;
    public static Image barImage;
    public static Image barScreenImage;
    public static Image barBitImage;
    public static Image dotImage;
    public static Image rollImage;
    public static Image rollUpImage;
    public static Image rollDownImage;

    public static Image inputScreen;
    public static Image inputFrontEnd;
    public static Image inputFrontBlack;
    public static Image inputFrontBegin;
    public static Image inputEnd;
    public static Image inputBlack;
    public static Image inputBegin;
    public static Image inputEnglish;
    public static Image inputChinese;

    public static Image areaScreen;
    public static Image areaBegin;
    public static Image areaBlack;
    public static Image areaEnd;
    public static Image areaChoose;
    public static Image areaLift;
    public static Image areaRight;
    public static Image areaDown;

    public static Image nullImage;
    public static Image softUpImage;
    public static Image softDownImage;
    public static Image searchImage;
    public static Image deleteImage;
    public static Image exitImage;
    public static Image markImage;
    public static Image firstImage;
    public static Image listImage;

    public static Image translucentImage;
    public static Image keyImage;
    public static Image keyDownImage;

    public static Image menuBar;
    public static Image chooseBar;

    public static Image folderCloseImage;
    public static Image folderOpenImage;
    public static Image exampleCloseImage;
    public static Image exampleOpenImage;
    public static Image splitLine;

    public static Image messageBig;
    public static Image messageUp;
    public static Image messageDown;
    public static Image buttonImage;

    /**
     * Three parallel arrays of five, indexed by MenuScreen's selected item: normal large,
     * highlighted large, and small icons.
     */
    public static Image[] bigSelectedImages;
    public static Image[] bigImages;
    public static Image[] smallImages;

    /**
     * editIcons has five entries, indexed by selected item, null where the item has no left-key
     * icon. menuIcons has six, indexed by MenuScreen mode including MODE_NONE.
     */
    public static Image[] editIcons;
    public static Image[] menuIcons;

    /**
     * Created when the class initialises, so they are ready before loadImages runs.
     */
    public static Font defaultFont = Font.getDefaultFont();
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The negative values are compared directly with incoming key codes. The digit, star and hash
     * keys use their character codes, which match the Canvas KEY_NUM and KEY_STAR/KEY_POUND
     * values.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SELECT = -5;

    public static final int KEY_SOFT_RIGHT = -21;
    public static final int KEY_SOFT_LEFT = -22;

    public static final int KEY_CLEAR = -8;
    public static final int KEY_BACK = -11;

    public static final int KEY_EXTRA_13 = -13;
    public static final int KEY_EXTRA_14 = -14;
    public static final int KEY_EXTRA_15 = -15;
    public static final int KEY_EXTRA_16 = -16;

    public static final int KEY_MENU = -17;
    
    public static final int KEY_0 = '0';
    public static final int KEY_1 = '1';
    public static final int KEY_2 = '2';
    public static final int KEY_3 = '3';
    public static final int KEY_4 = '4';
    public static final int KEY_5 = '5';
    public static final int KEY_6 = '6';
    public static final int KEY_7 = '7';
    public static final int KEY_8 = '8';
    public static final int KEY_9 = '9';
    public static final int KEY_STAR = '*';
    public static final int KEY_HASH = '#';

    /**
     * Loads in a fixed order with no per-image recovery. The first failing createImage jumps to
     * the catch, and every field after it stays null.
     */
    public static boolean loadImages() {
        boolean isComplete = true;
        try {
            // Loaded first because its width sets the width of every tiled strip and of the
            // overlay.
            logoImage = Image.createImage("/res/icons/Logo.png");

            barScreenImage = Image.createImage("/res/icons/barscreen.png");
            barBitImage = Image.createImage("/res/icons/barbit.png");
            barImage = Image.createImage("/res/icons/bar.png");


            inputFrontEnd = Image.createImage("/res/icons/edit/inputEdit_fend.png");
            inputFrontBlack = Image.createImage("/res/icons/edit/inputEdit_fblack.png");
            inputFrontBegin = Image.createImage("/res/icons/edit/inputEdit_fbegin.png");
            inputEnd = Image.createImage("/res/icons/edit/inputEdit_end.png");
            inputBlack = Image.createImage("/res/icons/edit/inputEdit_black.png");
            inputBegin = Image.createImage("/res/icons/edit/inputEdit_begin.png");

            inputEnglish = Image.createImage("/res/icons/edit/inputEdit_EN.png");
            inputChinese = Image.createImage("/res/icons/edit/inputEdit_CH.png");

            areaScreen = Image.createImage("/res/icons/edit/area_screen.png");
            areaBegin = Image.createImage("/res/icons/edit/area_begin.png");
            areaBlack = Image.createImage("/res/icons/edit/area_black.png");
            areaEnd = Image.createImage("/res/icons/edit/area_end.png");
            areaChoose = Image.createImage("/res/icons/edit/area_choose.png");
            areaLift = Image.createImage("/res/icons/edit/area_lift.png");
            areaRight = Image.createImage("/res/icons/edit/area_right.png");
            areaDown = Image.createImage("/res/icons/edit/area_down.png");

            softUpImage = Image.createImage("/res/icons/lift/softup.png");
            softDownImage = Image.createImage("/res/icons/lift/softdown.png");
            nullImage = Image.createImage("/res/icons/lift/null.png");
            searchImage = Image.createImage("/res/icons/lift/search.png");
            deleteImage = Image.createImage("/res/icons/lift/del.png");
            exitImage = Image.createImage("/res/icons/lift/exit.png");
            markImage = Image.createImage("/res/icons/lift/mark.png");
            firstImage = Image.createImage("/res/icons/lift/first.png");

            listImage = Image.createImage("/res/icons/list.png");

            dotImage = Image.createImage("/res/icons/dot.png");
            rollImage = Image.createImage("/res/icons/roll.png");
            rollUpImage = Image.createImage("/res/icons/rollup.png");
            rollDownImage = Image.createImage("/res/icons/rolldown.png");
            
            keyImage = Image.createImage("/res/icons/key.png");
            keyDownImage = Image.createImage("/res/icons/keydown.png");


            folderOpenImage = Image.createImage("/res/icons/frootopen.png");
            folderCloseImage = Image.createImage("/res/icons/frootclose.png");
            exampleCloseImage = Image.createImage("/res/icons/fexampleclose.png");
            exampleOpenImage = Image.createImage("/res/icons/fexampleopen.png");
            splitLine = Image.createImage("/res/icons/splitline.png");
            messageBig = Image.createImage("/res/icons/mesbig.png");
            messageUp = Image.createImage("/res/icons/mesup.png");
            messageDown = Image.createImage("/res/icons/mesdown.png");
            buttonImage = Image.createImage("/res/icons/button.png");
            // Copies are drawn every tile width from x = 0 while x is within the width, so the
            // last copy may be clipped. Example: width 240, tile 7 draws 35 copies, at 0 through
            // 238.
            Image choose = Image.createImage("/res/icons/choose.png");
            chooseBar = Image.createImage(logoImage.getWidth(), choose.getHeight());
            for (int i = 0; i <= logoImage.getWidth(); i += choose.getWidth()) {
                chooseBar.getGraphics().drawImage(choose, i, 0, Graphics.LEFT | Graphics.TOP);
            }


            Image screen = Image.createImage("/res/icons/edit/inputEdit_screen.png");
            inputScreen = Image.createImage(logoImage.getWidth(), screen.getHeight());
            for (int i = 0; i <= logoImage.getWidth(); i += screen.getWidth()) {
                inputScreen.getGraphics().drawImage(screen, i, 0, Graphics.LEFT | Graphics.TOP);
            }
            // The line image goes at x = 0, two pixels above the strip's bottom edge.
            inputScreen.getGraphics().drawImage(Image.createImage("/res/icons/edit/line.png"), 0, screen.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
            
            Image menu = Image.createImage("/res/icons/menu.png");
            menuBar = Image.createImage(logoImage.getWidth(), menu.getHeight());
            for (int i = 0; i <= logoImage.getWidth(); i += menu.getWidth()) {
                menuBar.getGraphics().drawImage(menu, i, 0, Graphics.LEFT | Graphics.TOP);
            }

            // The highlighted version's file name repeats the digit, so item 3 loads
            // "/res/icons/big/33.png".
            bigImages = new Image[5];
            smallImages = new Image[5];
            bigSelectedImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                smallImages[i] = Image.createImage("/res/icons/small/" + i + ".png");
                bigImages[i] = Image.createImage("/res/icons/big/" + i + ".png");
                bigSelectedImages[i] = Image.createImage("/res/icons/big/" + i + "" + i + ".png");
            }

            // Only items 0 and 1 get icons; MenuScreen draws nullImage where the entry is null.
            editIcons = new Image[5];
            editIcons[0] = searchImage;
            editIcons[1] = deleteImage;
            editIcons[2] = null;
            editIcons[3] = null;
            editIcons[4] = null;

            // Indexed by MenuScreen mode: home, search and add have their own icons, and the rest
            // share nullImage.
            menuIcons = new Image[6];
            menuIcons[0] = firstImage;
            menuIcons[1] = searchImage;
            menuIcons[2] = nullImage;
            menuIcons[3] = markImage;
            menuIcons[4] = nullImage;
            menuIcons[5] = nullImage;

            // Every pixel gets the same ARGB value, and createRGBImage is called with processAlpha
            // true so the alpha byte is kept. MenuScreen draws the result over the whole screen
            // while the menu is open.
            int[] pixels = new int[logoImage.getWidth() * logoImage.getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0x70000000;
            }
            translucentImage = Image.createRGBImage(pixels, logoImage.getWidth(), logoImage.getHeight(), true);
        } catch (Exception e) {
            System.out.println("图片载入失败");
            isComplete = false;
        }

        return isComplete;
    }
}
