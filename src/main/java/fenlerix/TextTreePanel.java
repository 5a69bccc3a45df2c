/*
 * Turns a dictionary entry (a WordEntry3 of key and value pairs) and three fixed help texts into a
 * tree of TreeNode headings and wrapped text lines, and draws the visible part into an off-screen
 * image that paint copies to the screen. setContent rebuilds the tree: buildRoot adds placeholder
 * headings, layoutText cuts each value into marked lines, addEntry files those lines under
 * headings and wrapNode splits them into width-limited spans, then pruneEmptyNodes drops headings
 * left empty. The selection is a flat line number, selectedIndex, counted over all visible lines,
 * and countVisibleLines, nodeAtLine and lineIndexOf convert between that number and nodes.
 * handleKey and a timer-driven ScrollTask change expansion and selectedIndex, and each change ends
 * in renderBuffer, which recomputes lineCount before drawing through drawNode.
 */
package fenlerix;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a word entry as a tree of collapsible headings and wrapped text lines, drawn into an
 * off-screen image. A node's kind is one of NODE_*, and expanded set to true means a heading is
 * expanded. lineStarts[n] and lineEnds[n] give the start and end offset of wrapped line n in the
 * node's text.
 */
class TextTreePanel {

    /**
     * Receives the text of an underlined line's first child when that line is selected. handleKey
     * calls this, lookupHandler, exitHandler and actionHandler with no null check, so their
     * setters must run before the matching keys arrive.
     */
    private TextCallback searchHandler;
    private TextHandler lookupHandler;
    private Action exitHandler;
    /**
     * Refreshed after every ScrollTask step, also with no null check.
     */
    private Updatable tickHandler;
    /**
     * Given a mode code on every render, chosen from the selected node's kind; the only handler
     * that paintNodes checks for null.
     */
    private ModeListener indicator;
    private EditListener actionHandler;
    /**
     * When true, drawLongHint paints a bar behind the selected line; cleared when the up key
     * leaves the panel from the top line.
     */
    private boolean longMode = false;
    /**
     * Entry whose values hold the text that most line nodes point into by offset; help lines use
     * the HELP_ constants instead.
     */
    private WordEntry3 contentList = null;
    /**
     * All four fonts start as the same small font; charWidth and stringWidth choose among them by
     * line kind.
     */
    private Font baseFont = null;
    private Font symbolFont = null;
    public Font menuFont;
    public Font textFont;
    /**
     * Height of one screen line in pixels; every heading and every wrapped span takes exactly this
     * much.
     */
    private int lineHeight;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int visibleLines;
    /**
     * Scratch list filled by layoutText and read by addEntry for the value currently being added;
     * only the first segmentCount slots are valid.
     */
    private IndexEntry[] segments;
    private TreeNode rootNode = null;
    private TreeNode selectedNode = null;
    /**
     * Total visible lines, recomputed by paintNodes on each render; the down key and the scroll
     * bar read the last computed value.
     */
    private int lineCount = 0;
    /**
     * Zero-based line of the selection, counted over all currently visible lines from the top of
     * the tree, not only those on screen.
     */
    private int selectedIndex = 0;
    private Vector lines;
    /**
     * 0 when the entry's word starts with an ASCII letter, else 1; set by layoutText and read by
     * it and by addEntry to decide how backslash and orange lines are treated.
     */
    private int layoutMode;
    /**
     * Copied from the entry in setContent; decides what a bracket line does when selected and
     * which mode code it reports.
     */
    private boolean hasVoice = false;
    /**
     * Timer driving ScrollTask; a new Timer is made for each step because a cancelled Timer cannot
     * schedule again.
     */
    private Timer scrollTimer = null;
    /**
     * Off-screen image the tree is drawn into; paint only copies it, so changes appear only after
     * renderBuffer runs.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Starting capacity of segments; growSegments doubles it when a value has more lines.
     */
    private static final int MAX_SEGMENTS = 150;

    /**
     * Pixels taken off the panel width before wrapping each entry line.
     */
    public static final int LINE_PADDING = 6;
    /**
     * Starting size of labels; growLabels doubles it.
     */
    public static final int MAX_LABELS = 50;
    /**
     * Kinds 0 to 16 mark text lines, 100 to 112 headings of an entry, and 200 and up headings of
     * the help section; countVisibleLines, nodeAtLine, drawNode and isSelectable each switch on
     * these groups.
     */
    public static final short NODE_NONE = -1;
    public static final short NODE_TEXT = 0;
    public static final short NODE_ROOT = 1;
    public static final short NODE_BRACKET = 2;
    public static final short NODE_BLUE = 3;
    public static final short NODE_NUMBERED = 5;
    public static final short NODE_GROUP = 6;
    public static final short NODE_ORANGE = 7;
    public static final short NODE_GREEN = 8;
    public static final short NODE_LIGHT_GREEN = 9;
    public static final short NODE_DEEP_ORANGE = 10;
    public static final short NODE_UNDERLINED = 11;
    public static final short NODE_SKIP = 12;
    public static final short NODE_HINT = 13;
    public static final short NODE_HELP_LINE = 14;
    public static final short NODE_TIP_LINE = 15;
    public static final short NODE_MENU_LINE = 16;
    public static final short NODE_CONTAINER = 100;
    public static final short NODE_HEADER = 101;
    public static final short NODE_FOOTER = 102;
    public static final short NODE_EXPLAIN = 103;
    public static final short NODE_EXAMPLE = 104;
    public static final short NODE_SYNONYM = 105;
    public static final short NODE_ANTONYM = 106;
    public static final short NODE_LINK = 107;
    public static final short NODE_OTHER = 108;
    public static final short NODE_SIMPLE_EN_CN = 109;
    public static final short NODE_SIMPLE_CN_EN = 110;
    public static final short NODE_HELP = 111;
    public static final short NODE_HINT_TITLE = 112;
    public static final short NODE_CONTENT = 200;
    public static final short NODE_CONTENT_EXPANDED = 201;
    public static final short NODE_CONTENT_BOX = 202;
    public static final short NODE_WORD_INPUT = 210;
    public static final short NODE_MENU = 220;

    /**
     * Extra pixels removed from the wrap width of entry lines in addEntry, on top of LINE_PADDING.
     */
    public static final short SCROLL_OFFSET = 20;
    public int segmentCount;
    public int spareCount;
    private GlyphRenderer glyphRenderer;
    /**
     * Drawn only when lineCount exceeds visibleLines.
     */
    private ScrollBar pager;
    public String[] labels;

    /**
     * Newline-separated help text. buildHelpNodes stores fixed offsets into it and drawNode reads
     * it for NODE_HELP_LINE nodes, so editing the text means editing those offsets too.
     */
    public static final String HELP_NAVIGATION =
            "\u5de6/\u53f3\u65b9\u5411\u952e\u6536\u7f29,\u5c55\u5f00\u5185\u5bb9\n"
                    + "\u6309\u5de6\u65b9\u5411\u952e\u6536\u8d77\u672c\u6bb5\u5185\u5bb9\n"
                    + "\u8bcd\u6761\u4f4d\u7f6e\u6309\u5de6\u8f6f\u952e\u53ef\u6dfb\u52a0\u751f\u8bcd\n"
                    + "\u540c/\u53cd\u4e49\u8bcd\u4f4d\u7f6e\u6309\u5de6\u8f6f\u952e\u53ef\u67e5\u8be2";
    /**
     * Read by drawNode for NODE_TIP_LINE nodes, with offsets fixed in the second help section of
     * buildHelpNodes.
     */
    public static final String HELP_GENERAL =
            "#\u952e\u5207\u6362\u8f93\u5165\u6cd5\n"
                    + "*\u952e\u5feb\u901f\u7f16\u8f91\n"
                    + "1\u952e\u8f93\u5165\u7279\u6b8a\u5b57\u7b26\n"
                    + "\u5de6/\u53f3\u65b9\u5411\u952e\u6253\u5f00/\u5173\u95ed\u5355\u8bcd\u5217\u8868\n"
                    + "\u5de6\u8f6f\u952e\u56de\u9996\u9875";
    /**
     * Read for NODE_MENU_LINE nodes; its offsets sit in the third help section of buildHelpNodes.
     */
    public static final String HELP_MENU_BAR =
            "\u53f3\u8f6f\u952e\u6253\u5f00/\u5173\u95ed\u83dc\u5355\u680f\n"
                    + "\u5de6/\u53f3\u65b9\u5411\u952e\u5728\u5404\u83dc\u5355\u95f4\u5207\u6362\n"
                    + "\u5386\u53f2\u8bb0\u5f55\u6309\u5de6\u8f6f\u952e\u67e5\u8be2\n"
                    + "\u751f\u8bcd\u672c\u5de6\u8f6f\u952e\u5220\u9664,\u957f\u6309\u6e05\u7a7a\n"
                    + "\u9000\u51fa\u754c\u9762\u53f3\u8f6f\u952e\u9000\u51fa";
    public static final String HELP_MENU_DETAIL =
            "*\u70b9\u51fb\u53f3\u8f6f\u952e\u53ef\u6253\u5f00/\u5173\u95ed\u83dc\u5355\n"
                    + "|\u5de6\u8f6f\u952e\u5728\u5404\u4e2a\u83dc\u5355\u754c\u9762\u63d0\u4f9b\u4e0d\u540c\u529f\u80fd\n"
                    + "*\u6309*\u952e\u53ef\u5feb\u901f\u7f16\u8f91\u8fdb\u884c\u67e5\u8bcd";

    /**
     * Steps taken by the current ScrollTask run; reset to 0 once it reaches visibleLines - 1.
     */
    private int tickCount = 0;


    TextTreePanel(int originX, int originY, int width, int height) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        // The buffer has the panel's size, so a point (0, 0) in it lands at (originX, originY) on
        // screen.
        buffer = Image.createImage(width, this.height);
        bufferGraphics = buffer.getGraphics();
        baseFont = Resources.smallFont;
        lineHeight = baseFont.getHeight();
        symbolFont = Resources.smallFont;
        menuFont = Resources.smallFont;
        textFont = Resources.smallFont;
        // Integer division drops a partial bottom line, e.g. height 100 with 12-pixel lines gives
        // 8.
        visibleLines = this.height / lineHeight;
        lines = new Vector();
        segments = new IndexEntry[MAX_SEGMENTS];
        segmentCount = 0;
        spareCount = 0;
        labels = new String[MAX_LABELS];
        glyphRenderer = new GlyphRenderer();
        pager = new ScrollBar(width, 0, this.height);
        // Starts as 1 until layoutText looks at the first entry's word.
        layoutMode = 1;
        // Builds the sample entry and the help tree; the render below is needed because
        // loadContent adds the help nodes after setContent has already rendered.
        loadContent();
        renderBuffer();
    }

    /**
     * Fills the panel area white, then copies the prepared buffer; nothing from the tree is drawn
     * here.
     */
    public void paint(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(originX, originY, width, height);
        graphics.drawImage(buffer, originX, originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The whole buffer is cleared first because drawNode only paints lines and never erases.
     */
    private void renderBuffer() {
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.fillRect(0, 0, width, height);
        paintNodes(bufferGraphics);
        // The scroll bar gets the selected line against the last line index, e.g. 5 of 19 when
        // there are 20 lines.
        if (lineCount > visibleLines) {
            pager.setProgress(selectedIndex, lineCount - 1);
            pager.paint(bufferGraphics);
        }
    }


    public void loadContent() {
        contentList = new WordEntry3();
        // A fixed sample entry whose one key matches the string setContent maps to
        // NODE_HINT_TITLE, and whose value is three lines marked '*', '|' and '*', the same
        // characters as HELP_MENU_DETAIL.
        contentList.setWord("every day");
        contentList
          .addEntry(
           "\u63d0\u793a",
           "*\u70b9\u51fb\u53f3\u8f6f\u952e\u53ef\u6253\u5f00/\u5173\u95ed\u83dc\u5355\n"
            + "|\u5de6\u8f6f\u952e\u5728\u5404\u4e2a\u83dc\u5355\u754c\u9762\u63d0\u4f9b\u4e0d\u540c\u529f\u80fd\n"
            + "*\u6309*\u952e\u53ef\u5feb\u901f\u7f16\u8f91\u8fdb\u884c\u67e5\u8bcd");
        // setContent prunes empty headings and renders before any help node exists.
        setContent(contentList);
        // Added after pruning, and each help heading has children, so none of them is removed.
        buildHelpNodes();
        selectedIndex = 0;
        // If setContent found no top-level node, rootNode.firstChild is now the help heading, and
        // this block picks the selection again for it.
        if (rootNode.firstChild != null) {
            rootNode.firstChild.expanded = true;
            int i = countVisibleLines(rootNode.firstChild, false);
            if (i > 3)
                selectedIndex = 3;
            else
                selectedIndex = i - 1;
            if (selectedIndex < 0)
                selectedIndex = 0;
        }
    }

    /**
     * Each line node starts with one [lineStarts, lineEnds) pair covering one newline-terminated
     * line of the help text. For example, the first navigation line is 0..13, with its newline at
     * 13. These offsets must be updated whenever the help strings change. depth is the number drawn
     * in front by formatNumber.
     */
    public void buildHelpNodes() {
        TreeNode help = null;
        // Appended after any entry headings, so the help heading comes last at the top level.
        help = addChild(rootNode);
        help.kind = NODE_HELP;
        // Opened from the start, like navigation below, so the first help section shows at once.
        help.expanded = true;

        // layer 1
        TreeNode navigation = addChild(help);
        navigation.kind = NODE_CONTENT;
        navigation.expanded = true;
        // layer 1-1
        TreeNode firstLine = addChild(navigation);
        firstLine.kind = NODE_HELP_LINE;
        firstLine.lineStarts = new short[1];
        firstLine.lineStarts[0] = 0;
        firstLine.lineEnds = new short[1];
        firstLine.lineEnds[0] = 13;
        firstLine.depth = 1;
        // wrapNode replaces the single span with the wrapped spans, reading characters from the
        // help string and not from the entry.
        wrapNode(HELP_NAVIGATION, firstLine, width - LINE_PADDING - 40);

        // layer 1-2
        TreeNode subheading = addChild(navigation);
        // Left closed; drawNode picks this heading's label by its expanded flag, and its child
        // line stays hidden until it is opened.
        subheading.kind = NODE_CONTENT_EXPANDED;
        // layer 1-2-1
        TreeNode line = addChild(subheading);
        line.kind = NODE_HELP_LINE;
        line.lineStarts = new short[1];
        line.lineStarts[0] = 14;
        line.lineEnds = new short[1];
        line.lineEnds[0] = 25;
        line.depth = 2;
        // A narrower wrap width than its siblings, because this line sits one level deeper, where
        // drawNode indents it 10 more pixels.
        wrapNode(HELP_NAVIGATION, line, width - LINE_PADDING - 60);
        // layer 1-3
        line = addChild(navigation);
        line.kind = NODE_HELP_LINE;
        line.lineStarts = new short[1];
        line.lineStarts[0] = 26;
        line.lineEnds = new short[1];
        line.lineEnds[0] = 39;
        line.depth = 3;
        wrapNode(HELP_NAVIGATION, line, width - LINE_PADDING - 40);
        // layer 1-4
        line = addChild(navigation);
        line.kind = NODE_HELP_LINE;
        line.lineStarts = new short[1];
        line.lineStarts[0] = 40;
        line.lineEnds = new short[1];
        line.lineEnds[0] = 54;
        line.depth = 4;
        wrapNode(HELP_NAVIGATION, line, width - LINE_PADDING - 40);

        // layer 2
        TreeNode section = addChild(help);
        // Second section heading; not opened, so its five lines stay hidden until the user opens
        // it.
        section.kind = NODE_WORD_INPUT;
        TreeNode tmp = addChild(section);
        tmp.kind = NODE_TIP_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 0;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 7;
        tmp.depth = 1;
        // drawNode picks HELP_GENERAL from the NODE_TIP_LINE kind, not from the node's index.
        wrapNode(HELP_GENERAL, tmp, width - LINE_PADDING - 40);
        // layer 2-2
        tmp = addChild(section);
        tmp.kind = NODE_TIP_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 8;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 14;
        tmp.depth = 2;
        wrapNode(HELP_GENERAL, tmp, width - LINE_PADDING - 40);
        // layer 2-3
        tmp = addChild(section);
        tmp.kind = NODE_TIP_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 15;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 23;
        tmp.depth = 3;
        wrapNode(HELP_GENERAL, tmp, width - LINE_PADDING - 40);
        // layer 2-4
        tmp = addChild(section);
        tmp.kind = NODE_TIP_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 24;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 39;
        tmp.depth = 4;
        wrapNode(HELP_GENERAL, tmp, width - LINE_PADDING - 40);
        // layer 2-5
        tmp = addChild(section);
        tmp.kind = NODE_TIP_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 40;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 46;
        tmp.depth = 5;
        wrapNode(HELP_GENERAL, tmp, width - LINE_PADDING - 40);

        // layer 3
        section = addChild(help);
        // Third section, also closed; its lines point into HELP_MENU_BAR.
        section.kind = NODE_MENU;
        // layer 3-1
        tmp = addChild(section);
        tmp.kind = NODE_MENU_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 0;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 11;
        tmp.depth = 1;
        wrapNode(HELP_MENU_BAR, tmp, width - LINE_PADDING - 40);
        // layer 3-2
        tmp = addChild(section);
        tmp.kind = NODE_MENU_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 12;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 25;
        tmp.depth = 2;
        wrapNode(HELP_MENU_BAR, tmp, width - LINE_PADDING - 40);
        // layer 3-3
        tmp = addChild(section);
        tmp.kind = NODE_MENU_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 26;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 36;
        tmp.depth = 3;
        wrapNode(HELP_MENU_BAR, tmp, width - LINE_PADDING - 40);
        // layer 3-4
        tmp = addChild(section);
        tmp.kind = NODE_MENU_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 37;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 50;
        tmp.depth = 4;
        wrapNode(HELP_MENU_BAR, tmp, width - LINE_PADDING - 40);
        // layer 3-5
        tmp = addChild(section);
        tmp.kind = NODE_MENU_LINE;
        tmp.lineStarts = new short[1];
        tmp.lineStarts[0] = 51;
        tmp.lineEnds = new short[1];
        tmp.lineEnds[0] = 60;
        tmp.depth = 5;
        wrapNode(HELP_MENU_BAR, tmp, width - LINE_PADDING - 40);
    }

    /**
     * Replaces the whole tree with one built from wordentry in a fixed order: placeholder
     * headings, every value filed under them, pruning, then selection and render. Keys are
     * compared exactly, and a key matching none of the branches gets its own NODE_OTHER heading.
     */
    public void setContent(WordEntry3 wordentry) {
        contentList = wordentry;
        // Set when some key equals the string the second branch below maps to NODE_SIMPLE_EN_CN;
        // entries under the first branch's key are then left out, so only entries of that key fill
        // the explanation heading.
        boolean preferredKeyFound = false;
        hasVoice = contentList.hasVoice();
        for (int k = 0; k < wordentry.getCount(); k++) {
            if (wordentry.getKey(k)
                    .compareTo(
                            "\u73b0\u4ee3\u82f1\u6c49") == 0) {
                preferredKeyFound = true;
                break;
            }
        }

        // Discards the previous tree; the placeholders must exist before addEntry, which finds
        // them by their position.
        buildRoot(false);

        // layer 1 managed
        for (int j = 0; j < wordentry.getCount(); j++)
            if (wordentry.getKey(j)
                    .compareTo(
                            "\u7b80\u660e\u82f1\u6c49") == 0) {
                if (!preferredKeyFound)
                    addEntry(j, width - LINE_PADDING, false, NODE_SIMPLE_EN_CN);
            } else if (wordentry.getKey(j)
                    .compareTo(
                            "\u73b0\u4ee3\u82f1\u6c49") == 0)
                addEntry(j, width - LINE_PADDING, false, NODE_SIMPLE_EN_CN);
            else if (wordentry.getKey(j)
                    .compareTo(
                            "\u7b80\u660e\u6c49\u82f1") == 0)
                addEntry(j, width - LINE_PADDING, false, NODE_SIMPLE_CN_EN);
            else if (wordentry.getKey(j)
                    .compareTo(
                            "\u7f51\u7ad9\u94fe\u63a5") == 0)
                addEntry(j, width - LINE_PADDING, false, NODE_LINK);
            else if (wordentry.getKey(j)
                    .compareTo(
                            "\u63d0\u793a") == 0)
                addEntry(j, width - LINE_PADDING, false, NODE_HINT_TITLE);
            else if (wordentry.getKey(j)
                    .compareTo("\u5e2e\u52a9") == 0)
                addEntry(j, width - LINE_PADDING, false, NODE_HELP);
            else
                addEntry(j, width - LINE_PADDING, false, NODE_OTHER);
        // Runs after all entries are filed and removes placeholders and entry headings that got no
        // lines, e.g. the antonym heading of an entry with no '<' lines.
        pruneEmptyNodes();
        // The selection restarts for each new entry and then moves into the first heading, as in
        // loadContent.
        selectedIndex = 0;
        if (rootNode.firstChild != null) {
            rootNode.firstChild.expanded = true;
            int i = countVisibleLines(rootNode.firstChild, false);
            if (i > 3)
                selectedIndex = 3;
            else
                selectedIndex = i - 1;
            if (selectedIndex < 0)
                selectedIndex = 0;
        }
        renderBuffer();
    }

    /**
     * Creates the fixed top-level headings in the order that addEntry navigates by position.
     * withExample adds an example heading in second place.
     */
    private void buildRoot(boolean withExample) {
        TreeNode heading = null;
        // paintNodes and countVisibleLines start from rootNode.firstChild, so the root itself is
        // never counted or drawn.
        rootNode = new TreeNode();
        // layer 1
        heading = addChild(rootNode);
        heading.kind = NODE_EXPLAIN;
        if (withExample) {
            heading = addChild(rootNode);
            heading.kind = NODE_EXAMPLE;
        }
        heading = addChild(rootNode);
        heading.kind = NODE_SYNONYM;
        heading = addChild(rootNode);
        heading.kind = NODE_ANTONYM;
        heading = addChild(rootNode);
        // This placeholder collects the light-green and deep-orange lines of entries filed as
        // NODE_HINT_TITLE.
        heading.kind = NODE_HINT_TITLE;
        heading = addChild(rootNode);
        heading.kind = NODE_HELP;
    }

    /**
     * The sibling walk below depends on the top-level order that buildRoot creates. With
     * withExample false, rootNode.firstChild is the explanation node and its next three siblings
     * are synonym, antonym and hint title. With withExample true, an example node sits second and
     * every later node moves one step along. So withExample must match the value that was passed
     * to buildRoot, or lines are filed under the wrong heading. This must also run before
     * pruneEmptyNodes, which removes those placeholder nodes.
     */
    private int addEntry(int index, int width, boolean withExample, int type) {
        // Fills segments from this value; s below is the same value without the newline layoutText
        // appends, and the offsets still match because that newline is only added at the end.
        layoutText(contentList.getValue(index));
        String s = contentList.getValue(index);
        TreeNode entryNode = null;
        TreeNode exampleNode = null;
        TreeNode lineNode = null;
        TreeNode underlinedNode = null;
        TreeNode synonymNode = null;
        short linenum = 0;
        short itemnum = 0;
        short senseCount = 0;
        short exampleCount = 0;
        short newLine = 0;
        TreeNode explainNode = rootNode.firstChild;
        if (withExample) {
            exampleNode = explainNode.nextSibling;
            synonymNode = exampleNode.nextSibling;
        } else {
            synonymNode = explainNode.nextSibling;
        }
        TreeNode antonymNode = synonymNode.nextSibling;
        TreeNode hintNode = antonymNode.nextSibling;
        TreeNode helpNode = hintNode.nextSibling;
        // The two simple kinds share the explanation heading; any other kind gets a new top-level
        // heading of its own that records the entry index.
        if (type != NODE_SIMPLE_EN_CN && type != NODE_SIMPLE_CN_EN) {
            entryNode = addChild(rootNode);
            entryNode.kind = (short) type;
            entryNode.index = (short) index;
        } else {
            entryNode = explainNode;
        }
        // Example with type NODE_OTHER and the value "%a\n#b\n#c\n*d": '%' adds a blue line of
        // depth 1, the two '#' lines get depth 1 and 2, and '*' opens a new example heading under
        // the entry heading and adds a line of depth 2 there.
        for (int i = 0; i < segmentCount; i++) {
            IndexEntry segment = segments[i];
            // The segment kinds are the NODE_* codes written by layoutText. NODE_NONE lines never
            // become segments.
            switch (segment.kind) {
                case NODE_TEXT:
                    linenum++;
                    itemnum = 0;
                    senseCount = 0;
                    exampleCount = 0;
                    // Kinds 0, 3 and 5 start a new section. When withExample is false, clearing
                    // exampleNode makes the next light-green or deep-orange line open a fresh
                    // example node for that section.
                    if (!withExample)
                        exampleNode = null;
                    if (type != NODE_SIMPLE_EN_CN && type != NODE_SIMPLE_CN_EN)
                        lineNode = addChild(entryNode);
                    else
                        lineNode = addChild(explainNode);
                    // depth counts the plain lines met so far in this value, e.g. the third '+'
                    // line gets 3.
                    lineNode.depth = linenum;
                    break;
                // Bracket lines take no number and reset no counter.
                case NODE_BRACKET:
                    if (type != NODE_SIMPLE_EN_CN && type != NODE_SIMPLE_CN_EN)
                        lineNode = addChild(entryNode);
                    else
                        lineNode = addChild(explainNode);
                    break;
                case NODE_BLUE:
                    itemnum++;
                    senseCount = 0;
                    exampleCount = 0;
                    if (!withExample)
                        exampleNode = null;
                    if (type != NODE_SIMPLE_EN_CN && type != NODE_SIMPLE_CN_EN)
                        lineNode = addChild(entryNode);
                    else
                        lineNode = addChild(explainNode);
                    lineNode.depth = itemnum;
                    break;
                case NODE_NUMBERED:
                    senseCount++;
                    exampleCount = 0;
                    if (!withExample)
                        exampleNode = null;
                    if (type != NODE_SIMPLE_EN_CN && type != NODE_SIMPLE_CN_EN)
                        lineNode = addChild(entryNode);
                    else
                        lineNode = addChild(explainNode);
                    lineNode.depth = senseCount;
                    break;
                // Orange lines go under the explanation heading for NODE_SIMPLE_CN_EN entries and
                // for words not starting with an ASCII letter (layoutMode 1), otherwise under the
                // synonym heading.
                case NODE_ORANGE:
                    if (type == NODE_SIMPLE_CN_EN || layoutMode == 1) {
                        lineNode = addChild(explainNode);
                        break;
                    }
                    lineNode = addChild(synonymNode);
                    break;
                // Green lines always go to the antonym placeholder, whatever the entry type.
                case NODE_GREEN:
                    lineNode = addChild(antonymNode);
                    break;
                case NODE_LIGHT_GREEN:
                    // For NODE_HINT_TITLE no example heading is made, so exampleNode stays null
                    // and the line goes to the hint placeholder instead.
                    if (!withExample && exampleNode == null) {
                        if (type == NODE_SIMPLE_EN_CN || type == NODE_SIMPLE_CN_EN) {
                            exampleNode = addChild(explainNode);
                        } else if (type != NODE_HINT_TITLE)
                            exampleNode = addChild(entryNode);
                        if (exampleNode != null)
                            exampleNode.kind = NODE_EXAMPLE;
                    }
                    exampleCount++;
                    if (type == NODE_HINT_TITLE)
                        lineNode = addChild(hintNode);
                    else
                        lineNode = addChild(exampleNode);
                    // An example line takes the number of the sense it follows, so examples after
                    // sense 2 get depth 2.
                    lineNode.depth = senseCount;
                    break;
                // Handled like light green; only the kind stored below, and so the color drawNode
                // uses, differs.
                case NODE_DEEP_ORANGE:
                    if (!withExample && exampleNode == null) {
                        if (type == NODE_SIMPLE_EN_CN || type == NODE_SIMPLE_CN_EN) {
                            exampleNode = addChild(explainNode);
                        } else if (type != NODE_HINT_TITLE)
                            exampleNode = addChild(entryNode);
                        if (exampleNode != null)
                            exampleNode.kind = NODE_EXAMPLE;
                    }
                    exampleCount++;
                    if (type == NODE_HINT_TITLE)
                        lineNode = addChild(hintNode);
                    else
                        lineNode = addChild(exampleNode);
                    lineNode.depth = senseCount;
                    break;
                case NODE_UNDERLINED:
                    // underlinedNode remembers the latest underlined line, so the skip lines that
                    // follow become its children. handleKey relies on this when it searches with
                    // the first child's text.
                    lineNode = addChild(entryNode);
                    underlinedNode = lineNode;
                    break;
                // With no underlined line earlier in this value, a skip line is filed directly
                // under the entry heading.
                case NODE_SKIP:
                    if (underlinedNode == null)
                        lineNode = addChild(entryNode);
                    else
                        lineNode = addChild(underlinedNode);
                    break;
                default:
                    break;
            }
            // addChild returns null only for a null parent; such a segment gets no node.
            if (lineNode == null)
                continue;
            // The node starts with one span covering the whole segment, which wrapNode then
            // replaces with the wrapped spans.
            lineNode.lineStarts = new short[1];
            lineNode.lineStarts[0] = segment.startIndex;
            lineNode.lineEnds = new short[1];
            lineNode.lineEnds[0] = segment.endIndex;
            lineNode.kind = (short) segment.kind;
            // index lets drawNode and handleKey read this node's text back from contentList.
            lineNode.index = (short) index;
            // The width given to wrapNode is the caller's width less SCROLL_OFFSET; the spans of
            // all segments are summed and returned.
            newLine += wrapNode(s, lineNode, width - SCROLL_OFFSET);
        }

        return newLine;
    }

    private void pruneEmptyNodes() {
        if (rootNode == null)
            return;
        // Only top-level nodes are checked, and the next sibling is read before a removal so the
        // walk can go on.
        TreeNode treenode = rootNode.firstChild;
        do {
            if (treenode == null)
                break;
            TreeNode heading = treenode;
            treenode = treenode.nextSibling;
            // A heading whose lines all went elsewhere is removed here, like the NODE_HINT_TITLE
            // entry heading whose lines land on the hint placeholder.
            if (heading.firstChild == null)
                removeNode(heading);
        } while (true);
    }

    /**
     * Appends at the end of the child list, walking it each time, so children keep the order they
     * were added in; that order is the order on screen.
     */
    private TreeNode addChild(TreeNode treenode) {

        if (treenode == null)
            return null;
        TreeNode child = new TreeNode();
        if (treenode.firstChild == null) {
            treenode.firstChild = child;
        } else {
            TreeNode last;
            for (last = treenode.firstChild; last.nextSibling != null;
                 last = last.nextSibling)
                ;
            last.nextSibling = child;
        }
        child.parent = treenode;

        return child;
    }

    /**
     * Unlinks the node from its parent's child list. The node keeps its own nextSibling, so a walk
     * that is holding it can still move on.
     */
    private void removeNode(TreeNode treenode) {
        if (treenode == null)
            return;
        if (treenode.parent == null)
            return;
        TreeNode parent = treenode.parent;
        TreeNode first = parent.firstChild;
        if (first == null)
            return;
        // Removing the first child only moves the parent's head pointer.
        if (first == treenode) {
            parent.firstChild = first.nextSibling;
            return;
        }
        TreeNode previous;
        for (previous = first; previous.nextSibling != null &&
                previous.nextSibling != treenode;
             previous = previous.nextSibling)
            ;
        previous.nextSibling = treenode.nextSibling;
    }

    /**
     * Clears expanded on the node, all its descendants and all its later siblings, recursing once
     * per node; called with rootNode it covers the whole tree.
     */
    private void collapseAll(TreeNode treenode) {

        if (treenode == null)
            return;
        treenode.expanded = false;
        collapseAll(treenode.firstChild);
        collapseAll(treenode.nextSibling);
    }

    /**
     * Sets expanded on every node it reaches, line nodes included, recursing the same way as
     * collapseAll.
     */
    private void expandAll(TreeNode treenode) {


        if (treenode == null)
            return;
        treenode.expanded = true;
        expandAll(treenode.firstChild);
        expandAll(treenode.nextSibling);
    }

    /**
     * Counts the screen lines a node takes. A line node counts one line per wrapped span. A
     * heading node counts 1, plus its children when expanded is true. None, skip,
     * container, header, footer and unknown kinds count 0. With withSiblings true, the following
     * siblings are added too. Example: an expanded heading whose two children wrap to 3 and 1 lines
     * gives 1 + 3 + 1 = 5.
     */
    private int countVisibleLines(TreeNode treenode, boolean withSiblings) {
        int i = 0;
        if (treenode == null)
            return 0;
        switch (treenode.kind) {
            case NODE_NONE:
            case NODE_SKIP:
            case NODE_CONTAINER:
            case NODE_HEADER:
            case NODE_FOOTER:
                return 0;
            case NODE_TEXT:
            case NODE_BRACKET:
            case NODE_BLUE:
            case NODE_NUMBERED:
            case NODE_GROUP:
            case NODE_ORANGE:
            case NODE_GREEN:
            case NODE_LIGHT_GREEN:
            case NODE_DEEP_ORANGE:
            case NODE_UNDERLINED:
            case NODE_HINT:
            case NODE_HELP_LINE:
            case NODE_TIP_LINE:
            case NODE_MENU_LINE:
                // A line node with no spans yet counts 0.
                if (treenode.lineStarts != null)
                    i = treenode.lineStarts.length;
                break;
            case NODE_EXPLAIN:
            case NODE_EXAMPLE:
            case NODE_SYNONYM:
            case NODE_ANTONYM:
            case NODE_LINK:
            case NODE_HELP:
            case NODE_HINT_TITLE:
            case NODE_CONTENT:
            case NODE_CONTENT_EXPANDED:
            case NODE_CONTENT_BOX:
            case NODE_WORD_INPUT:
            case NODE_MENU:
                i = 1;
                if (treenode.expanded)
                    i += countVisibleLines(treenode.firstChild, true);
                break;
            default:
                break;
        }
        // Starting at rootNode.firstChild with siblings included gives the whole tree's total,
        // which paintNodes stores in lineCount.
        if (withSiblings)
            i += countVisibleLines(treenode.nextSibling, true);
        return i;
    }

    /**
     * Gives the flat line number of a node's first line: its parent's number, plus the parent's
     * own lines, plus the lines of the earlier siblings. It does not check that ancestors are
     * open, so a hidden node still gets a number. Example: an open top-level heading A at 0 with
     * children B of 2 spans and C of 1 span gives C the value 0 + 1 + 2 = 3. A node with no
     * parent, other than rootNode, gives -1 through the call on null.
     */
    private int lineIndexOf(TreeNode treenode) {


        if (treenode == null)
            return -1;
        if (treenode == rootNode)
            return 0;
        int i = 0;
        // Top-level nodes add nothing for their parent, because rootNode has no line of its own.
        if (treenode.parent == null || treenode.parent == rootNode) {
            i = 0;
        } else {
            switch (treenode.parent.kind) {
                case NODE_TEXT:
                case NODE_BRACKET:
                case NODE_BLUE:
                case NODE_NUMBERED:
                case NODE_GROUP:
                case NODE_ORANGE:
                case NODE_GREEN:
                case NODE_LIGHT_GREEN:
                case NODE_DEEP_ORANGE:
                case NODE_UNDERLINED:
                case NODE_HINT:
                case NODE_HELP_LINE:
                case NODE_TIP_LINE:
                case NODE_MENU_LINE:
                    i = treenode.parent.lineStarts.length;
                    break;
                case NODE_EXPLAIN:
                case NODE_EXAMPLE:
                case NODE_SYNONYM:
                case NODE_ANTONYM:
                case NODE_LINK:
                case NODE_HELP:
                case NODE_HINT_TITLE:
                case NODE_CONTENT:
                case NODE_CONTENT_EXPANDED:
                case NODE_CONTENT_BOX:
                case NODE_WORD_INPUT:
                case NODE_MENU:
                    i = 1;
                    break;
            }
        }
        i += lineIndexOf(treenode.parent);
        if (i == -1)
            return -1;
        // Adds the lines of each sibling before this node, each counted without its own siblings;
        // running off the list returns -1.
        TreeNode sibling = treenode.parent.firstChild;
        while (sibling != treenode) {
            i += countVisibleLines(sibling, false);
            sibling = sibling.nextSibling;
            if (sibling == null)
                return -1;
        }
        return i;
    }

    private TreeNode nodeAtLine(int line) {
        TreeNode treenode = rootNode.firstChild;
        do {
            if (treenode == null)
                break;
            int j = countVisibleLines(treenode, false);
            if (line >= j) {
                line -= j;
                treenode = treenode.nextSibling;
                continue;
            }
            // A leaf or a closed node owns all of its lines, so any line inside it maps to it.
            if (treenode.firstChild == null)
                return treenode;
            if (!treenode.expanded)
                return treenode;
            switch (treenode.kind) {
                case NODE_TEXT:
                case NODE_BRACKET:
                case NODE_NUMBERED:
                case NODE_GROUP:
                case NODE_ORANGE:
                case NODE_GREEN:
                case NODE_LIGHT_GREEN:
                case NODE_DEEP_ORANGE:
                case NODE_UNDERLINED:
                case NODE_HINT:
                case NODE_HELP_LINE:
                case NODE_TIP_LINE:
                case NODE_MENU_LINE:
                    if (treenode.lineStarts != null)
                        line -= treenode.lineStarts.length;
                    break;

                case NODE_EXPLAIN:
                case NODE_EXAMPLE:
                case NODE_SYNONYM:
                case NODE_ANTONYM:
                case NODE_LINK:
                case NODE_HELP:
                case NODE_HINT_TITLE:
                case NODE_CONTENT:
                case NODE_CONTENT_EXPANDED:
                case NODE_CONTENT_BOX:
                case NODE_WORD_INPUT:
                case NODE_MENU:
                    line--;
                    break;

                default:
                    break;
            }
            // A negative result means the line is one of the node's own, e.g. the first line of a
            // heading.
            if (line < 0)
                return treenode;
            treenode = treenode.firstChild;
        } while (true);
        return treenode;
    }

    private void paintNodes(Graphics g) {
        lineCount = countVisibleLines(rootNode.firstChild, true);
        selectedNode = nodeAtLine(selectedIndex);
        // The codes passed to onSwitch depend only on the selected node's kind and, for bracket
        // lines, on hasVoice.
        if (indicator != null) {
            switch (selectedNode.kind) {
                case NODE_TEXT:
                    indicator.onSwitch(3);
                    break;

                case NODE_BRACKET:
                    if (hasVoice)
                        indicator.onSwitch(2);
                    else
                        indicator.onSwitch(5);
                    break;

                case NODE_ORANGE:
                case NODE_GREEN:
                    indicator.onSwitch(1);
                    break;

                case NODE_UNDERLINED:
                    indicator.onSwitch(4);
                    break;

                default:
                    indicator.onSwitch(5);
                    break;
            }
        }
        int i = selectedIndex - 3;
        if (visibleLines >= lineCount - i)
            i = lineCount - visibleLines;
        if (i < 0)
            i = 0;
        // Drawing starts 2 pixels down, with the clip height as the pixel budget.
        drawNode(g, rootNode.firstChild, i, selectedIndex, 0, 2, g.getClipHeight());
    }

    /**
     * Draws one node, then its visible children and its later siblings, and returns the pixels
     * used. i is how many lines are still to be skipped before drawing starts, selidx is the
     * selected line relative to the current one (0 on the selected line), x is the indent and
     * height the pixels left. Both counters drop by one for each line passed, whether drawn or
     * skipped.
     */
    private int drawNode(Graphics graphics, TreeNode treenode, int i, int selidx, int x, int y, int height) {
        String s = null;
        // For a line node, segIndex is how many of its spans lie above the screen and are skipped.
        int segIndex = i;
        int drawn = 0;
        if (treenode == null)
            return 0;


        switch (treenode.kind) {
            default:
                break;

            case NODE_SKIP:
                // A skip line adds no lines, so drawing goes on with its later siblings.
                return drawNode(graphics, treenode.nextSibling, i, selidx, x, y, height);

            // Returning the whole remaining height makes the caller treat the rest of the area as
            // used, so nothing after such a node is drawn.
            case NODE_NONE:
            case NODE_ROOT:
            case NODE_GROUP:
            case NODE_CONTAINER:
            case NODE_HEADER:
            case NODE_FOOTER:
                return height;

            case NODE_TEXT:
                graphics.setColor(0, 0, 0);
                break;

            case NODE_BLUE:
                graphics.setColor(0, 63, 177);
                break;

            case NODE_NUMBERED:
                graphics.setColor(0, 0, 0);
                break;

            case NODE_ORANGE:
                graphics.setColor(213, 94, 0);
                break;

            case NODE_GREEN:
                graphics.setColor(57, 140, 0);
                break;

            case NODE_LIGHT_GREEN:
                graphics.setColor(105, 178, 0);
                break;

            case NODE_DEEP_ORANGE:
                graphics.setColor(242, 120, 0);
                break;

            case NODE_UNDERLINED:
                graphics.setColor(1, 64, 179);
                break;

            case NODE_HINT:
            case NODE_HELP_LINE:
            case NODE_TIP_LINE:
            case NODE_MENU_LINE:
                graphics.setColor(0, 0, 0);
                break;

            // Heading kinds set s to a fixed label; line kinds leave it null and take the else
            // branch below.
            case NODE_EXPLAIN:
                graphics.setColor(0, 63, 177);
                s = "\u89e3\u91ca";
                break;
            case NODE_EXAMPLE:
                graphics.setColor(164, 164, 164);
                s = "\u4f8b\u53e5";
                break;
            case NODE_SYNONYM:
                graphics.setColor(0, 63, 177);
                s = "\u540c\u4e49\u8bcd";
                break;
            case NODE_ANTONYM:
                graphics.setColor(0, 63, 177);
                s = "\u53cd\u4e49\u8bcd";
                break;
            case NODE_LINK:
                graphics.setColor(0, 63, 177);
                s = "\u94fe\u63a5";
                break;
            case NODE_HELP:
                graphics.setColor(0, 63, 177);
                s = "\u5e2e\u52a9";
                break;
            case NODE_HINT_TITLE:
                graphics.setColor(0, 63, 177);
                s = "\u63d0\u793a";
                break;
            case NODE_CONTENT:
                graphics.setColor(0, 63, 177);
                s = "\u5185\u5bb9\u533a\u57df";
                break;
            case NODE_CONTENT_EXPANDED:
                graphics.setColor(0, 63, 177);
                if (treenode.expanded)
                    s = "\u5185\u5bb9\u5df2\u5c55\u5f00";
                else
                    s = "\u6309\u53f3\u65b9\u5411\u952e\u5c55\u5f00\u5185\u5bb9";
                break;
            case NODE_WORD_INPUT:
                graphics.setColor(0, 63, 177);
                s = "\u5355\u8bcd\u8f93\u5165\u6846";
                break;
            case NODE_MENU:
                graphics.setColor(0, 63, 177);
                s = "\u83dc\u5355";
                break;

        }

        Font font = graphics.getFont();
        graphics.setFont(textFont);
        String data = null;
        if (s != null) {
            // A heading is drawn only when no lines remain to be skipped; either way it uses up
            // one line of i and selidx.
            if (segIndex == 0) {
                if (treenode == selectedNode && selidx == 0)
                    drawLongHint(graphics, y);
                if (treenode.kind == NODE_EXAMPLE) {
                    if (treenode.expanded)
                        graphics.drawImage(Resources.exampleOpenImage, x,
                                y + (lineHeight - Resources.exampleOpenImage.getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
                    else
                        graphics.drawImage(Resources.exampleCloseImage, x,
                                y + (lineHeight - Resources.exampleCloseImage.getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
                    // The label's x uses the folder image width for both the example and the
                    // folder images.
                    graphics.drawString(s, x + Resources.folderOpenImage.getWidth() + 2, y,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    if (treenode.expanded)
                        graphics.drawImage(Resources.folderOpenImage, x,
                                y + (lineHeight - Resources.folderOpenImage.getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
                    else
                        graphics.drawImage(Resources.folderCloseImage, x,
                                y + (lineHeight - Resources.folderOpenImage.getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
                    // A divider image is drawn along the bottom edge of each heading line except
                    // example headings.
                    graphics.drawImage(Resources.splitLine, x,
                            y + (lineHeight - Resources.splitLine.getHeight()),
                            Graphics.TOP | Graphics.LEFT);
                    // drawn twice, one pixel apart, to look bold
                    graphics.drawString(s, x + Resources.folderOpenImage.getWidth() + 2, y,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(s, x + Resources.folderOpenImage.getWidth() + 3, y,
                            Graphics.TOP | Graphics.LEFT);
                }
                height -= lineHeight;
                drawn += lineHeight;
                y += lineHeight;

            }
            i--;
            selidx--;
        } else {
            // Help lines take their text from the HELP_ constants, all other lines from the entry
            // value at the node's index.
            String text;
            switch (treenode.kind) {
                case NODE_HELP_LINE:
                    text = HELP_NAVIGATION;
                    break;
                case NODE_TIP_LINE:
                    text = HELP_GENERAL;
                    break;
                case NODE_MENU_LINE:
                    text = HELP_MENU_BAR;
                    break;
                default:
                    text = contentList.getValue(treenode.index);
                    break;
            }
            // A bracket line draws only its first span, between '[' and ']', with the glyph
            // renderer, and uses up a single line.
            if (treenode.kind == NODE_BRACKET) {
                if (segIndex == 0) {
                    if (treenode == selectedNode && selidx == 0)
                        drawLongHint(graphics, y);
                    int startX = x;
                    int lineStartX = x;
                    graphics.setColor(0, 0, 0);
                    graphics.drawChar('[', startX, y, Graphics.TOP | Graphics.LEFT);
                    startX += charWidth('[', NODE_TEXT) + 2;
                    startX += GlyphRenderer.glyphs.drawChars(graphics,
                            contentList.getValue(treenode.index).toCharArray(),
                            treenode.lineStarts[0],
                            treenode.lineEnds[0] - treenode.lineStarts[0],
                            startX, y + (lineHeight / 5) + 4);
                    startX += 2;
                    graphics.drawChar(']', startX, y, Graphics.TOP | Graphics.LEFT);
                    startX += charWidth(']', NODE_TEXT) + 2;
                    drawPlaceholder2(graphics, treenode, lineStartX, y, 1);
                    height -= lineHeight;
                    segIndex++;
                    drawn += lineHeight;
                    y += lineHeight;
                }
                i--;
                selidx--;
            } else {
                int startX = x;
                int lineStartX = x;
                boolean firstLine = true;
                // If every span lies above the screen, both counters drop by the span count and
                // the loop below draws nothing.
                if (treenode.lineStarts.length <= segIndex) {
                    i -= treenode.lineStarts.length;
                    selidx -= treenode.lineStarts.length;
                } else {
                    i -= segIndex;
                    selidx -= segIndex;
                }
                do {
                    // Stops when another line would not fit in the remaining height or when the
                    // spans run out.
                    if (height < lineHeight ||
                            treenode.lineStarts.length <= segIndex)
                        break;
                    if (treenode == selectedNode && selidx == 0)
                        drawLongHint(graphics, y);
                    // the number or bullet goes only in front of the first line
                    if (firstLine) {
                        if (treenode.kind == NODE_NUMBERED ||
                                treenode.kind == NODE_HELP_LINE ||
                                treenode.kind == NODE_TIP_LINE ||
                                treenode.kind == NODE_MENU_LINE) {
                            // The prefix width leaves out the trailing space of formatNumber's
                            // result, the same way wrapNode measures it.
                            data = formatNumber(treenode.depth);
                            graphics.setColor(5, 184, 216);
                            graphics.drawString(data, startX, y, Graphics.TOP | Graphics.LEFT);
                            startX += stringWidth(data, 0,
                                    data.length() - 1,
                                    treenode.kind);
                            graphics.setColor(0, 0, 0);
                        } else if (treenode.kind == NODE_TEXT) {
                            graphics.drawImage(Resources.dotImage, startX, y + lineHeight / 2,
                                    Graphics.VCENTER | Graphics.HCENTER);
                            startX += Resources.dotImage.getWidth();
                        }
                    }
                    firstLine = false;
                    graphics.drawSubstring(text,
                            treenode.lineStarts[segIndex],
                            treenode.lineEnds[segIndex] - treenode.lineStarts[segIndex],
                            startX, y, Graphics.TOP | Graphics.LEFT);
                    // Plain lines are drawn a second time one pixel to the right, like heading
                    // labels, to look bold.
                    if (treenode.kind == NODE_TEXT)
                        graphics.drawSubstring(text,
                                               treenode.lineStarts[segIndex],
                                               treenode.lineEnds[segIndex] -
                                               treenode.lineStarts[segIndex],
                                               startX + 1, y, Graphics.TOP | Graphics.LEFT);
                    if (treenode.kind == NODE_UNDERLINED) {
                        // The underline spans the measured width of this span and sits 5 pixels
                        // above the bottom of the line.
                        int underlineWidth = stringWidth(
                                text, treenode.lineStarts[segIndex],
                                treenode.lineEnds[segIndex],
                                treenode.kind);
                        graphics.drawLine(startX,
                                          y + lineHeight - 5, startX + underlineWidth,
                                          y + lineHeight - 5);

                    }
                    drawPlaceholder2(graphics, treenode, lineStartX, y, segIndex);
                    height -= lineHeight;
                    segIndex++;
                    drawn += lineHeight;
                    y += lineHeight;
                    i--;
                    selidx--;
                    // Wrapped continuation lines start at the node's x, without the prefix indent.
                    startX = lineStartX;
                } while (true);
            }
        }

        graphics.setColor(0, 0, 0);
        graphics.setFont(font);
        if (height < lineHeight)
            return drawn;


        // Once i has gone negative this node's lines were reached, so 0 means everything that
        // follows is drawn.
        if (i < 0)
            i = 0;
        if (treenode.firstChild != null && treenode.expanded) {
            // Children are indented 10 pixels and start at the current y.
            int childHeight = drawNode(graphics, treenode.firstChild, i, selidx, x + 10, y, height);
            drawn += childHeight;
            y += childHeight;
            height -= childHeight;
            if (height < lineHeight)
                return drawn;
            // The children's lines, drawn or skipped, are taken off i and selidx so the sibling
            // call starts with the right counters; e.g. with 5 lines left to skip and 3 child
            // lines, the sibling skips 2.
            int childLines = countVisibleLines(treenode.firstChild, true);
            i -= childLines;
            selidx -= childLines;
            if (i < 0)
                i = 0;
        }

        if (treenode.nextSibling != null) {
            int siblingHeight = drawNode(graphics, treenode.nextSibling, i, selidx, x, y, height);
            drawn += siblingHeight;
        }

        return drawn;
    }

    /**
     * Draws the selection bar at the left edge at the given y, only in long mode; callers draw the
     * text after it, so the text lies on top.
     */
    private void drawLongHint(Graphics g, int y) {
        if (!longMode)
            return;


        g.drawImage(Resources.chooseBar, 0, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splits the value into newline-terminated lines and records each one as a segment of [start,
     * end) offsets and a kind. A newline is appended so the last line is also closed. While
     * lineClosed is set, a further newline is skipped, so empty lines produce nothing. The entry's
     * word must be non-empty, because its first character is read.
     */
    private void layoutText(String s) {
        segmentCount = 0;
        spareCount = 0;
        boolean lineClosed = false;
        int start = 0;
        int length = 0;
        int type = 0;
        lines.removeAllElements();
        s = new StringBuffer().append(s).append('\n').toString();

        // layoutMode is decided from the entry's word, not from this value, so all values of one
        // entry use the same mode.
        if (isAsciiLetter(contentList.getWord().charAt(0)))
            layoutMode = 0;
        else
            layoutMode = 1;
        for (int pos = 0; pos < s.length(); pos++) {

            // Outside a newline, length tracks the line so far; the first character after a closed
            // line starts a new line.
            if (s.charAt(pos) != '\n') {
                if (!lineClosed) {
                    length = pos + 1 - start;
                } else {
                    lineClosed = false;
                    start = pos;
                    length = pos + 1 - start;
                }
                continue;
            }
            if (lineClosed) {
                continue;
            }
            lineClosed = true;
            // the first character of a line marks its kind
            switch (s.charAt(start)) {
                case '#':
                    type = NODE_NUMBERED;
                    break;
                case '$':
                    type = NODE_UNDERLINED;
                    break;
                case '%':
                    type = NODE_BLUE;
                    break;
                case '&':
                    type = NODE_BRACKET;
                    break;
                case '*':
                    type = NODE_LIGHT_GREEN;
                    break;
                case '+':
                    type = NODE_TEXT;
                    break;
                case '<':
                    type = NODE_GREEN;
                    break;
                case '>':
                    type = NODE_ORANGE;
                    break;
                case '\\':
                    // Backslash lines become orange for words not starting with an ASCII letter
                    // and numbered for words that do.
                    if (layoutMode == 1)
                        type = NODE_ORANGE;
                    else
                        type = NODE_NUMBERED;
                    break;
                case '|':
                    type = NODE_DEEP_ORANGE;
                    break;
                default:
                    // An unmarked line right after an underlined one becomes a skip line and keeps
                    // its first character, because start and length are shifted back to undo the
                    // marker removal below. Only one such line follows, since type is then
                    // NODE_SKIP and the next unmarked line gets NODE_NONE.
                    if (type == NODE_UNDERLINED) {
                        start--;
                        length++;
                        type = NODE_SKIP;
                    } else {
                        type = NODE_NONE;
                    }
                    break;
            }

            // Drops the marker character; e.g. "#ab" at offset 0 gives start 1 and length 2, the
            // segment [1, 3).
            start++;
            length--;
            addSegment(s, start, length, type);
        }
    }

    private void drawPlaceholder2(Graphics g, TreeNode treenode, int i, int k, int l) {


    }

    /**
     * Builds "(n) " digit by digit for 0 to 99: 7 gives "(7) ", and 12 gives "(12) " from the tens
     * digit 1 and then 2.
     */
    String formatNumber(int n) {
        char c = '0';
        String result = "(";
        if (n >= 10) {
            c = (char) ('0' + n / 10);
            n %= 10;
            result += c;
            c = '0';
        }
        c = (char) (c + n);
        result += c;
        result += ')';
        result += ' ';
        return result;
    }

    /**
     * Breaks the range from lineStarts[0] to the last lineEnds entry of s into spans that fit
     * within width pixels, and stores them back in lineStarts and lineEnds. Returns the number of
     * spans. Offsets are kept as shorts, so they must stay below 32768. lineStarts and lineEnds
     * must be both null or both set.
     */
    private int wrapNode(String s, TreeNode treenode, int width) {

        int count = 0;
        int lineWidth = 0;
        int lastBreak = 0;
        int starts[] = new int[5];
        int ends[] = new int[5];
        if (treenode == null)
            return 0;
        if (treenode.lineStarts == null && treenode.lineEnds == null) {
            treenode.lineEnds = treenode.lineStarts = null;
            return 0;
        }
        int start = treenode.lineStarts[0];
        short end = treenode.lineEnds[treenode.lineEnds.length - 1];
        // Leading spaces are skipped, which needs a non-space character before the end of s.
        for (; s.charAt(start) == ' '; start++)
            ;
        // Skip lines keep one span with the trimmed start; countVisibleLines gives them no lines
        // anyway.
        if (treenode.kind == NODE_SKIP) {
            treenode.lineStarts[0] = (short) start;
            return 0;
        }
        // The numbered prefix takes room on the first line, so its width is counted in advance.
        if (treenode.kind == NODE_NUMBERED) {
            String prefix = formatNumber(treenode.depth);
            lineWidth += stringWidth(prefix, 0,
                                prefix.length() - 1,
                                treenode.kind);
        }
        int k;
        for (k = start; k < end; k++) {

            // In orange and green lines a ';' ends a span, so each item between semicolons gets
            // its own line; the ';' and the spaces after it are left out.
            if (s.charAt(k) == ';' && (treenode.kind == NODE_ORANGE || treenode.kind == NODE_GREEN)) {
                starts = arrgrow(starts, count);
                ends = arrgrow(ends, count);
                count = addSpan(start, k, starts, ends, count);
                start = k + 1;
                while (s.charAt(start) == ' ') {
                    start++;
                    k++;
                }
                lineWidth = 0;
                continue;
            }
            lineWidth += charWidth(s.charAt(k), treenode.kind);
            if (lineWidth >= width) {
                // Example with each character 6 pixels wide, width 45 and text "abcde fgh": the
                // space at 5 sets lastBreak, 'g' at 7 brings the width to 48, and since 5 > 0 + 3
                // and 7 > 6 the span [0, 6) is closed, the next line starts at 6 and its width
                // restarts at 12 for "fg". Without a break point far enough in, the line is cut
                // right before k and k starts the next line.
                if (lastBreak > start + 3 && k > lastBreak + 1) {
                    starts = arrgrow(starts, count);
                    ends = arrgrow(ends, count);
                    count = addSpan(start, lastBreak + 1, starts, ends, count);
                    start = lastBreak + 1;
                    lineWidth = (short) stringWidth(s, start, k + 1, treenode.kind);
                } else {
                    int c = charWidth(s.charAt(k), treenode.kind);
                    starts = arrgrow(starts, count);
                    ends = arrgrow(ends, count);
                    count = addSpan(start, k, starts, ends, count);
                    start = k;
                    lineWidth = c;
                }
            } else if ((s.charAt(k) < 'A' || s.charAt(k) > 'Z') &&
                    (s.charAt(k) < 'a' || s.charAt(k) > 'z') &&
                    s.charAt(k) != '(' && s.charAt(k) != ')') {
                // lastBreak is any character that is not an ASCII letter or parenthesis, so
                // spaces, punctuation and CJK characters all allow a break.
                lastBreak = k;
            }
        }

        // The rest up to end becomes the last span; addSpan skips it when empty.
        starts = arrgrow(starts, count);
        ends = arrgrow(ends, count);
        count = addSpan(start, k, starts, ends, count);
        treenode.lineStarts = new short[count];
        treenode.lineEnds = new short[count];
        for (int j = 0; j < count; j++) {
            treenode.lineStarts[j] = (short) starts[j];
            treenode.lineEnds[j] = (short) ends[j];
        }

        return count;
    }

    /**
     * Returns a copy of twice the length when src_off is past the end, else src itself; callers
     * grow both arrays before every addSpan so the next slot exists.
     */
    private int[] arrgrow(int[] src, int src_off) {
        int dest_len;
        if (src_off >= src.length) {
            dest_len = src.length * 2;
            int dest[] = new int[dest_len];
            System.arraycopy(src, 0, dest, 0, src.length);
            return dest;
        }
        return src;
    }

    /**
     * Stores [i, j) at count only when non-empty and returns the new count; a full array leaves
     * the count unchanged.
     */
    private int addSpan(int i, int j, int starts[], int ends[], int count) {
        if (j > i) {
            if (count >= starts.length) {
                return count;
            }
            starts[count] = i;
            ends[count] = j;
            count++;
        }
        return count;
    }

    /**
     * Unmarked lines are stored whole in lines and do not become segments. Other lines are trimmed
     * of spaces at both ends and dropped if nothing remains.
     */
    private void addSegment(String s, int start, int length, int type) {
        if (type == NODE_NONE) {
            String line = "";
            // start - 1 is the line's first character, because layoutText has already stepped past
            // it.
            int pos = start - 1;
            while (s.charAt(pos) != '\n')
                line += s.charAt(pos++);
            lines.addElement(line);
            return;
        }
        int end = start + length;
        while (s.charAt(start) == ' ') {
            if (++start >= end)
                return;
        }
        while (s.charAt(end - 1) == ' ') {
            if (start >= --end)
                return;
        }
        if (end > start) {
            if (segmentCount >= segments.length)
                growSegments();
            segments[segmentCount] = new IndexEntry();

            segments[segmentCount].startIndex = (short) start;
            segments[segmentCount].endIndex = (short) end;
            segments[segmentCount].kind = type;
            segmentCount++;
        }
    }

    /**
     * Doubles labels, keeping its strings in the first half.
     */
    private boolean growLabels() {
        int length = labels.length;
        String grown[] = new String[length * 2];
        if (grown != null) {
            System.arraycopy(labels, 0, grown, 0, length);
            labels = grown;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the measure by kind: the glyph renderer for bracket lines, symbolFont for green,
     * textFont for light green and deep orange, baseFont otherwise. Outside ASCII, and for '\0',
     * each character is measured as one fixed CJK ideograph, so all wide characters count the
     * same.
     */
    public int charWidth(char c, int kind) {
        if (kind == NODE_BRACKET)
            return GlyphRenderer.glyphs.charWidth(c);
        if (kind == NODE_GREEN)
            return symbolFont.charWidth(c);
        if (kind != NODE_LIGHT_GREEN && kind != NODE_DEEP_ORANGE) {
            if (c > '\0' && c < '\200')
                return baseFont.charWidth(c);
            else
                return baseFont.charWidth('\u4e00');
        }
        if (c > '\0' && c < '\200')
            return textFont.charWidth(c);
        else
            return textFont.charWidth('\u4e00');

    }

    /**
     * end is exclusive. Bracket and orange/green text is measured in one call; other kinds follow
     * charWidth's rule for each character.
     */
    public int stringWidth(String s, int start, int end, int kind) {
        int width = 0;
        if (kind == NODE_BRACKET)
            width = GlyphRenderer.glyphs.charsWidth(s.toCharArray(), start, end - start);
        else if (kind == NODE_ORANGE || kind == NODE_GREEN) {
            width = symbolFont.charsWidth(s.toCharArray(), start, end - start);
        } else {
            // Other kinds sum per character with baseFont, using the same non-ASCII rule as
            // charWidth.
            for (int pos = start; pos < end; pos++)
                if (s.charAt(pos) > 0 && s.charAt(pos) < 128)
                    width += baseFont.charWidth(s.charAt(pos));
                else
                    width += baseFont.charWidth('\u4e00');

        }
        return width;
    }

    /**
     * Doubles segments, keeping the existing entries and filling the new slots with empty
     * IndexEntry objects; a garbage collection is requested first to make room for the larger
     * array.
     */
    private boolean growSegments() {
        int length = segments.length;
        Runtime.getRuntime().gc();
        IndexEntry grown[] = new IndexEntry[length * 2];
        if (grown != null) {
            System.arraycopy(segments, 0, grown, 0, length);
            for (int i = 2 * length - 1; i >= length; i--)
                grown[i] = new IndexEntry();

            segments = grown;
            return true;
        } else {
            return false;
        }
    }

    private int lineTop(int i) {
        return i * lineHeight + Resources.keyImage.getHeight();
    }

    /**
     * True only for A to Z and a to z; layoutText uses it to set layoutMode.
     */
    private boolean isAsciiLetter(char c) {

        if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z'))
            return false;
        else
            return true;

    }

    /**
     * Acts on one key, then always re-renders, even for keys with no case. Selection moves are new
     * selectedIndex values found with lineIndexOf, and expansion changes take effect through the
     * next countVisibleLines.
     */
    public void handleKey(int keyCode) {
        if (keyCode == Resources.KEY_SOFT_RIGHT)
            keyCode = -5;
        switch (keyCode) {

            case Resources.KEY_SELECT:
                // The node is looked up again from selectedIndex, so it matches the current tree.
                selectedNode = nodeAtLine(selectedIndex);
                if (selectedNode == null)
                    return;
                switch (selectedNode.kind) {
                    case NODE_TEXT:
                        TreeNode firstChild = selectedNode;
                        String word = contentList.getValue(
                                firstChild
                                .index)
                                .substring(firstChild.lineStarts[0],
                                           firstChild.lineEnds[
                                        0]);
                        actionHandler.onCommit();
                        break;

                    case NODE_UNDERLINED:
                        firstChild = null;
                        // An underlined line searches with the text of its first child, the skip
                        // line layoutText placed after it, or with its own text when it has none;
                        // only the first span is used.
                        if (selectedNode.firstChild == null)
                            firstChild = selectedNode;
                        else
                            firstChild = selectedNode.firstChild;
                        word = contentList.getValue(
                                firstChild
                                .index)
                                .substring(firstChild.lineStarts[0],
                                           firstChild.lineEnds[
                                        0]);
                        searchHandler.onText(word);
                        break;
                    case NODE_ORANGE:
                    case NODE_GREEN:
                        int i = selectedIndex -
                                lineIndexOf(selectedNode);
                        String lineText = contentList.getValue(
                                selectedNode.index).substring(
                                selectedNode.lineStarts[i],
                                selectedNode.lineEnds[i]);
                        lookupHandler.handleText(lineText);
                        break;
                    case NODE_BRACKET:
                        if (hasVoice)
                            actionHandler.onEdit();
                        break;
                    case NODE_EXPLAIN:
                    case NODE_EXAMPLE:
                    case NODE_SYNONYM:
                    case NODE_ANTONYM:
                    case NODE_LINK:
                    case NODE_HELP:
                    case NODE_HINT_TITLE:
                    case NODE_CONTENT:
                    case NODE_CONTENT_EXPANDED:
                    case NODE_CONTENT_BOX:
                    case NODE_WORD_INPUT:
                    case NODE_MENU:
                        // Selecting a heading toggles it; the selection stays on the heading,
                        // since its children come after its own line.
                        if (selectedNode.expanded)
                            selectedNode.expanded = false;
                        else
                            selectedNode.expanded = true;
                        break;
                }
                break;

            case Resources.KEY_RIGHT:
                TreeNode toExpand = nodeAtLine(selectedIndex);
                // A closed heading is opened first and the selection stays where it is.
                if (isSelectable(toExpand) && !toExpand.expanded) {
                    toExpand.expanded = true;
                    break;
                }
                // Otherwise the selection moves to the first child if it is a heading, else to the
                // next sibling heading, else, if the parent is a heading, to the next sibling of
                // the nearest of three ancestors that has one.
                if (toExpand.firstChild != null &&
                        toExpand.firstChild.kind != NODE_SKIP &&
                        isSelectable(toExpand.firstChild)) {
                    selectedIndex = lineIndexOf(toExpand.firstChild);
                    break;
                }
                if (toExpand.nextSibling != null && isSelectable(toExpand.nextSibling)) {
                    selectedIndex = lineIndexOf(toExpand.nextSibling);
                    break;
                }
                if (toExpand.parent != null && isSelectable(toExpand.parent)) {
                    if (toExpand.parent.nextSibling != null)
                        selectedIndex = lineIndexOf(toExpand.parent.nextSibling);
                    else if (toExpand.parent.parent != null) {
                        if (toExpand.parent.parent.nextSibling != null)
                            selectedIndex = lineIndexOf(
                                    toExpand.parent.parent.nextSibling);
                        else if (toExpand.parent.parent.parent != null &&
                                toExpand.parent.parent.parent.nextSibling != null)
                            selectedIndex = lineIndexOf(
                                    toExpand.parent.parent.parent.nextSibling);
                    }
                }
                break;

            case Resources.KEY_LEFT:
                TreeNode toCollapse = nodeAtLine(selectedIndex);
                // An open heading is closed first.
                if (isSelectable(toCollapse) && toCollapse.expanded) {
                    toCollapse.expanded = false;
                    break;
                }
                // From a line or a closed heading below the top level, the parent is closed and
                // selected.
                if (toCollapse.parent != null && toCollapse.parent != rootNode) {
                    toCollapse.parent.expanded = false;
                    selectedIndex = lineIndexOf(toCollapse.parent);
                    break;
                }
                if (toCollapse.parent == rootNode) {
                    // At the top level the selection goes to the previous heading; the first
                    // heading stays selected, because the walk stops on it.
                    TreeNode previous = rootNode.firstChild;
                    while (previous != null && previous != toCollapse && previous.nextSibling != toCollapse)
                        previous = previous.nextSibling;
                    if (previous != null) {
                        selectedIndex = lineIndexOf(previous);
                        selectedNode = previous;
                    }
                }
                break;

            case Resources.KEY_DOWN:
                // lineCount comes from the last render, which every key ends with, so it matches
                // the tree.
                if (selectedIndex < lineCount - 1)
                    selectedIndex++;
                break;

            case Resources.KEY_UP:
                if (selectedIndex > 0)
                    selectedIndex--;
                else {
                    // At the top line, up leaves long mode and hands control to exitHandler.
                    longMode = false;
                    exitHandler.run();
                }
                break;

            case Resources.KEY_EXTRA_14:
                // Any earlier scroll run is stopped before a new Timer runs the first step 5 ms
                // later; all nodes are opened at the same time.
                if (scrollTimer != null)
                    scrollTimer.cancel();
                scrollTimer = new Timer();
                scrollTimer.schedule(new ScrollTask(this), 5L);
                expandAll(rootNode);
                break;

            case Resources.KEY_EXTRA_13:
                TreeNode topLevel = nodeAtLine(selectedIndex);
                // Closes every node, then climbs from the selected node to its top-level ancestor
                // and selects it; with all closed, its line is its position among the top-level
                // headings.
                for (collapseAll(rootNode); topLevel.parent != null && topLevel.parent != rootNode;
                     topLevel = topLevel.parent)
                    ;
                selectedIndex = lineIndexOf(topLevel);
                break;

        }
        renderBuffer();
    }

    /**
     * True for heading kinds and for container, header and footer; every line kind and any other
     * value gives false. handleKey and ScrollTask move the selection only onto nodes that pass.
     */
    private boolean isSelectable(TreeNode treenode) {
        switch (treenode.kind) {
            default:
                return false;

            case NODE_TEXT:
            case NODE_NONE:
            case NODE_ROOT:
            case NODE_BRACKET:
            case NODE_BLUE:
            case NODE_NUMBERED:
            case NODE_GROUP:
            case NODE_ORANGE:
            case NODE_GREEN:
            case NODE_LIGHT_GREEN:
            case NODE_DEEP_ORANGE:
            case NODE_UNDERLINED:
            case NODE_SKIP:
                return false;
            case NODE_CONTAINER:
            case NODE_HEADER:
            case NODE_FOOTER:
            case NODE_EXPLAIN:
            case NODE_EXAMPLE:
            case NODE_SYNONYM:
            case NODE_ANTONYM:
            case NODE_LINK:
            case NODE_HELP:
            case NODE_HINT_TITLE:
            case NODE_CONTENT:
            case NODE_CONTENT_EXPANDED:
            case NODE_CONTENT_BOX:
            case NODE_WORD_INPUT:
            case NODE_MENU:
                return true;
        }
    }

    /**
     * Re-renders so the selection bar appears or disappears at once.
     */
    public void setLongMode(boolean flag) {
        longMode = flag;
        renderBuffer();
    }

    public boolean isLongMode() {
        return longMode;
    }

    public void setSearchHandler(TextCallback textcallback) {
        searchHandler = textcallback;
    }

    public void setLookupHandler(TextHandler touchtextview) {
        lookupHandler = touchtextview;
    }

    public void setExitHandler(Action action) {
        exitHandler = action;
    }

    public void setTickHandler(Updatable updatable) {
        tickHandler = updatable;
    }

    public void setIndicator(ModeListener modelistener) {
        indicator = modelistener;
    }

    public void setActionHandler(EditListener editlistener) {
        actionHandler = editlistener;
    }

    /**
     * One step of the automatic walk, run on the Timer's own thread; it reads and changes the
     * panel's selection and tree directly.
     */
    private static class ScrollTask extends TimerTask {

        private final TextTreePanel panel;

        private ScrollTask(TextTreePanel outer) {
            panel = outer;
        }

        public void run() {
            TreeNode treenode = panel.nodeAtLine(panel.selectedIndex);
            // The step mirrors the right key: open a closed heading, else go to a heading child,
            // else to the next heading sibling or to an ancestor's next sibling.
            if (panel.isSelectable(treenode) && !treenode.expanded) {
                treenode.expanded = true;
            } else if (treenode.firstChild == null || treenode.firstChild.kind == NODE_SKIP || !panel.isSelectable(treenode.firstChild)) {
                if (treenode.nextSibling != null && panel.isSelectable(treenode.nextSibling))
                    panel.selectedIndex = panel.lineIndexOf(treenode.nextSibling);
                else if (treenode.parent != null && panel.isSelectable(treenode.parent))
                    if (treenode.parent.nextSibling != null)
                        panel.selectedIndex = panel.lineIndexOf(treenode.parent.nextSibling);
                    else if (treenode.parent.parent != null) {
                        if (treenode.parent.parent.nextSibling != null)
                            panel.selectedIndex = panel.lineIndexOf(treenode.parent.parent.nextSibling);
                        else if (treenode.parent.parent.parent != null && treenode.parent.parent.parent.nextSibling != null)
                            panel.selectedIndex = panel.lineIndexOf(treenode.parent.parent.parent.nextSibling);
                    }
            } else {
                panel.selectedIndex = panel.lineIndexOf(treenode.firstChild);
            }
            // Each step renders and asks tickHandler to refresh, so the walk is seen line by line.
            panel.renderBuffer();
            panel.tickHandler.refresh();
            panel.tickCount++;
            // After visibleLines - 1 steps the walk stops, e.g. 7 steps for 8 visible lines;
            // otherwise the used Timer is cancelled and a new one runs the next step 10 ms later.
            if (panel.tickCount >= panel.visibleLines - 1) {
                panel.tickCount = 0;
                panel.scrollTimer.cancel();
            } else {
                panel.scrollTimer.cancel();
                panel.scrollTimer = new Timer();
                panel.scrollTimer.schedule(new ScrollTask(panel), 10L);
            }
        }
    }

}
