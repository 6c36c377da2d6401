/*
 * Builds and runs the game's menu front end: it loads fonts and menu images, assembles the
 * ItemPage screens and their WrapperWidget buttons, reacts to scene entry and button input, and
 * paints the title, menus and soft-key labels. A new match is set up by walking a chain of pages
 * (start, difficulty, frames, shot clock, game select, name entry), and each choice is written
 * into static fields of Board and ShotInfo before the next page is pushed. Dialogs raised through
 * showMenu report back as numeric commands to onMenuCommand. Optional operator "more games"
 * settings are read from JAD properties and can add a menu item, a prompt, a message screen or a
 * URL launch. Unlock state and a five-slot name and score table are serialised by writeState and
 * read back by readState.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

/**
 * Most state is static and shared, and instance is set by the constructor. initResources must run
 * before any menu is shown, because it creates the fonts, images, button arrays and page contents
 * that every other method reads.
 */
public final class GameMidlet extends GameScreen {

    /**
     * Operator link modes: 0 is off, 1 and 2 add a more-games menu item (1 quits after a
     * successful launch, 2 keeps running), and 3 shows a logo or a message screen.
     */
    public static final int GMODE_NO_OPERATOR = 0;
    public static final int GMODE_OPERATOR_NO_LOGO = 1;
    public static final int GMODE_OPERATOR_LOGO = 2;
    public static final int GMODE_LOGO_MESSAGE = 3;
    /**
     * Save-slot identifiers kept in selectedGame and passed to GameApp's save methods.
     */
    public static final int MENUCHOSE_CONTINUE = 0;
    public static final int MENUCHOSE_NEW = 1;
    public static final int MENUCHOSE_NEWGAME = 2;
    public static final int MENUCHOSE_MINIGAME = 3;
    public static final int MENUCHOSE_PRACTICE = 4;
    /**
     * Number of name and score slots in the saved table, and the length of the three parallel
     * arrays.
     */
    public static final int SAVE_GAMES = 5;

    /**
     * Set by each constructor call, so it refers to the most recently built instance.
     */
    public static GameMidlet instance;
    private static boolean menuReset;
    /**
     * Added to mainMenu only by readOperatorProps, and only when both the operator menu text and
     * the URL are non-empty. onSceneInput checks it before any per-scene handling.
     */
    public static WrapperWidget moreGamesButton = new WrapperWidget(true);
    // operator settings read from the JAD
    public static int operatorMode;
    /**
     * Set by readOperatorSettings from Operator-URL, or from GameUrl when that is absent. When it
     * is null, showOperatorMessage prints an empty address.
     */
    public static String operatorUrl;
    public static String operatorPrompt;
    public static String operatorLogo;
    public static String operatorMessage;
    public static String operatorMenu;
    /**
     * Characters at which showOperatorMessage may break a long URL; findSeparator returns the
     * nearest of them.
     */
    public String[] urlSeparators = {"/", "?", "."};
    /**
     * Values used here are 0 for a new match, 1 for continuing, 2 for practice and 4 for the mini
     * game. selectGameForPlayState maps them onto the MENUCHOSE constants.
     */
    public static int playState;
    /**
     * Holds one of the MENUCHOSE constants, or -1 while the main menu is showing. It picks which
     * save slot hasSavedGame, loadSavedGame and deleteSavedGame act on.
     */
    public static int selectedGame;
    public static boolean messageActive;
    public static boolean levelsLocked;
    public static MenuList menuScreen;
    public MenuItem softKeyRow;
    public static RivalSelectScreen rivalScreen;
    public static NameEntryScreen saveScreen;
    public static ItemPage mainMenu;
    public static ItemPage recordsMenu;
    public static ItemPage pageMenu;
    public static ItemPage optionsMenu;
    public static ItemPage helpMenu;
    public static ItemPage startMenu;
    public static ItemPage gameSelectMenu;
    public static ItemPage difficultyMenu;
    public static ItemPage shotClockMenu;
    public static ItemPage frameMenu;
    public static ItemPage cancelMenu;
    public static MenuList warningMenu;
    private static GameView controlsView;
    private static GameView gameHelpView;
    private static GameView statsView;
    private static GameView aboutView;
    public static Menu splashScreen;
    public static WrapperWidget startButton;
    private static WrapperWidget optionsButton;
    private static WrapperWidget helpButton;
    private static WrapperWidget quitButton;
    public static WrapperWidget gameModeButton;
    public static WrapperWidget quickMatchButton;
    public static WrapperWidget multiplayerButton;
    public static WrapperWidget practiceButton;
    public static WrapperWidget gameSelectButton;
    public static WrapperWidget[] gameSelectButtons;
    public static WrapperWidget continueButton;
    public static WrapperWidget continueButtonAlt;
    public static WrapperWidget newGameButton;
    public static WrapperWidget difficultyButton;
    public static WrapperWidget[] difficultyButtons;
    public static WrapperWidget shotClockButton;
    public static WrapperWidget[] shotClockButtons;
    public static WrapperWidget framesButton;
    public static WrapperWidget[] framesButtons;
    public static WrapperWidget practiceMenuButton;
    public static WrapperWidget breakBuildingButton;
    public static WrapperWidget practiceButtonAlt;
    public static WrapperWidget recordsButton;
    public static WrapperWidget statisticsButton;
    private static WrapperWidget gameOptionsButton;
    private static WrapperWidget cheatResetButton;
    private static WrapperWidget cheatUnlockButton;
    private static WrapperWidget helpMenuButton;
    private static WrapperWidget controlsButton;
    private static WrapperWidget aboutButton;
    /**
     * When true, GameView and Menu scenes are entered with menuMode 2 instead of 1, and
     * paintButtons labels the left soft key OK instead of SELECT.
     */
    public static boolean okIsConfirm;
    /**
     * Read only while cancelMenu is current, where it swaps the right soft-key label between
     * CANCEL and BACK.
     */
    public static boolean cancelMode;
    private static int chalkTimer;
    private static int chalkFrame;
    private static AnimatedPortrait titleSprite;
    /**
     * Holds four title sprites. paint draws them only when slot 0 is non-null, drawing slots 2, 1
     * and 0 first and slot 3 last. releaseResources clears slots 0 to 2.
     */
    private static AnimatedPortrait[] sprites;
    public static ResourceArchive menuResources;
    public static ResourceArchive menuBarResources;
    public static ImageStrip barImage;
    public static ImageStrip stickImage;
    public static ImageStrip titleImage;
    public static ImageStrip chalkImage;
    public static ImageStrip leftTriImage;
    public static ImageStrip rightTriImage;
    /**
     * Copied into every ItemPage's baseMode when that page is entered.
     */
    public int gameBaseMode = 1;
    /**
     * These three arrays are parallel and indexed by slot, each SAVE_GAMES long. Only the first
     * savedCount entries are live, and recordScore and writeState rely on the three staying in
     * step.
     */
    public static String[] savedNames;
    public static int[] savedScores;
    public static int[] savedCounts;
    public static int savedCount;
    /**
     * lockLevels copies this value back into unlockMask, so the cheat reset restores exactly this
     * starting mask.
     */
    public static final int[] defaultUnlock = new int[] {3584};
    /**
     * Kept as a single-element array so writeState and readState can loop over its length.
     * unlockAllLevels replaces its value with one set bit per rival.
     */
    public static int[] unlockMask = new int[] {3584};
    /**
     * Advanced by frame time and kept within 0 to 1000 ms. paint shows the PRESS ANY KEY prompt
     * only while the timer is above 500, which makes the prompt blink half a second on and half a
     * second off.
     */
    private static int blinkTimer;

    static {
        // The game starts with no operator link, no game chosen and levels locked.
        // readOperatorProps may change the operator mode once the JAD has been read.
        menuReset = false;
        operatorMode = GMODE_NO_OPERATOR;
        operatorUrl = null;
        operatorPrompt = null;
        operatorLogo = null;
        operatorMessage = null;
        operatorMenu = null;
        playState = 0;
        selectedGame = -1;
        messageActive = false;
        levelsLocked = true;
        // Row 0 later holds the title sprite, row 2 the current scene and row 3 the soft-key row,
        // as placed by initResources and onSceneEnter.
        menuScreen = new MenuList(4);
        mainMenu = new ItemPage();
        recordsMenu = new ItemPage();
        pageMenu = new ItemPage();
        optionsMenu = new ItemPage();
        helpMenu = new ItemPage();
        startMenu = new ItemPage();
        gameSelectMenu = new ItemPage();
        difficultyMenu = new ItemPage();
        shotClockMenu = new ItemPage();
        frameMenu = new ItemPage();
        cancelMenu = new ItemPage();
        warningMenu = new MenuList(3);
        controlsView = new GameView();
        gameHelpView = new GameView();
        statsView = new GameView();
        aboutView = new GameView();
        splashScreen = new Menu();
        startButton = new WrapperWidget(true);
        optionsButton = new WrapperWidget(true);
        helpButton = new WrapperWidget(true);
        quitButton = new WrapperWidget(true);
        gameModeButton = new WrapperWidget(false);
        quickMatchButton = new WrapperWidget(true);
        multiplayerButton = new WrapperWidget(true);
        practiceButton = new WrapperWidget(true);
        gameSelectButton = new WrapperWidget(false);
        // Only the array slots are created here. initResources fills them before initMenuLabels
        // sets their labels.
        gameSelectButtons = new WrapperWidget[3];
        continueButton = new WrapperWidget(false);
        continueButtonAlt = new WrapperWidget(true);
        newGameButton = new WrapperWidget(true);
        difficultyButton = new WrapperWidget(false);
        difficultyButtons = new WrapperWidget[3];
        shotClockButton = new WrapperWidget(false);
        shotClockButtons = new WrapperWidget[4];
        framesButton = new WrapperWidget(false);
        framesButtons = new WrapperWidget[3];
        practiceMenuButton = new WrapperWidget(false);
        breakBuildingButton = new WrapperWidget(true);
        practiceButtonAlt = new WrapperWidget(true);
        recordsButton = new WrapperWidget(false);
        statisticsButton = new WrapperWidget(true);
        gameOptionsButton = new WrapperWidget(false);
        cheatResetButton = new WrapperWidget(true);
        cheatUnlockButton = new WrapperWidget(true);
        helpMenuButton = new WrapperWidget(false);
        controlsButton = new WrapperWidget(controlsView);
        aboutButton = new WrapperWidget(aboutView);
        okIsConfirm = false;
        cancelMode = false;
        chalkTimer = 0;
        chalkFrame = 0;
        sprites = new AnimatedPortrait[4];
        // Five empty slots matching SAVE_GAMES; savedCount 0 means none of them is in use yet.
        savedNames = new String[] {"______", "______", "______", "______", "______"};
        savedScores = new int[SAVE_GAMES];
        savedCounts = new int[SAVE_GAMES];
        savedCount = 0;
        blinkTimer = 0;
    }


    /**
     * Acts on the more-games item. In modes 1 and 2 it either asks for confirmation with the
     * operator prompt or connects at once through command 25. In mode 3 it shows the operator
     * message with the URL, and in mode 0 it does nothing.
     */
    private void openMoreGames() {
        if (operatorMode == GMODE_OPERATOR_NO_LOGO || operatorMode == GMODE_OPERATOR_LOGO) {
            if (operatorPrompt != null && operatorPrompt.length() != 0) {
                // onMenuCommand treats command 25 as connect and command 3 as doing nothing, so
                // answering no just closes the dialog. The empty title is then replaced by the
                // prompt text.
                showMenu("", 25, 3, true);
                GameScreen.menu.clear();
                GameScreen.menu.append(GameScreen.textFont, operatorPrompt);
                GameScreen.menu.layout();
            } else {
                onMenuCommand(25);
            }
        } else if (operatorMode == GMODE_LOGO_MESSAGE) {
            showOperatorMessage(false);
        }
    }

    /**
     * Hands operatorUrl to the platform. In mode 1 a successful request quits the game through
     * command 2, while mode 2 leaves the game running. A failed request falls back to the operator
     * message when there is one, and any exception quits.
     */
    private void connectToOperator() {
        try {
            System.out.println("Attempting to connect to: " + operatorUrl);
            if (openUrl(operatorUrl)) {
                // if operator doesn't use logo then exit game
                if (operatorMode == GMODE_OPERATOR_NO_LOGO) {
                    System.out.println("Connected OK, quitting...");
                    onMenuCommand(2);
                }
            } else {
                if (operatorMessage != null && operatorMessage.length() != 0) {
                    // failed to open the URL but there is an operator message to show
                    System.out.println("Failed to connect, showing error message...");
                    showOperatorMessage(false);
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception reading app property: " + ex);
            onMenuCommand(2);
        }
    }

    /**
     * Works out operatorMode from the JAD: Operator-Mode wins when present, and otherwise a
     * GameLinkEnabled value containing true selects mode 2. For any mode other than 0 it loads the
     * texts and URL. It then either loads the logo (mode 3) or adds the more-games item (modes 1
     * and 2), falling back to mode 0 when the needed text is missing.
     */
    private void readOperatorProps() {
        String modeProperty = Application.midlet.getAppProperty("Operator-Mode");
        if (modeProperty != null) {
            // The digits are tested with indexOf in the order 0, 1, 2, 3, so the first digit in
            // that order found anywhere in the value wins. A value of "21" gives mode 1, and a
            // value with none of these digits leaves operatorMode unchanged.
            if (modeProperty.indexOf("0") != -1) {
                operatorMode = GMODE_NO_OPERATOR;
            } else if (modeProperty.indexOf("1") != -1) {
                operatorMode = GMODE_OPERATOR_NO_LOGO;
            } else if (modeProperty.indexOf("2") != -1) {
                operatorMode = GMODE_OPERATOR_LOGO;
            } else if (modeProperty.indexOf("3") != -1) {
                operatorMode = GMODE_LOGO_MESSAGE;
            }
        } else {
            modeProperty = Application.midlet.getAppProperty("GameLinkEnabled");
            if (modeProperty != null) {
                // Only these three spellings are recognised; any other value, or a missing
                // property, keeps mode 0.
                if (modeProperty.indexOf("TRUE") != -1 || modeProperty.indexOf("True") != -1 || modeProperty.indexOf("true") != -1) {
                    operatorMode = GMODE_OPERATOR_LOGO;
                }
            }
        }
        if (operatorMode != GMODE_NO_OPERATOR) {
            readOperatorSettings();
            operatorLogo = getOperatorProperty("Operator-Logo");
            if (operatorLogo == null) {
                // Default logo file name used when the JAD names none.
                operatorLogo = "gmg.png";
            }
            if (operatorMode == GMODE_LOGO_MESSAGE) {
                // Memory is freed before the logo is decoded. A null background afterwards means
                // the image could not be loaded, and clearing operatorLogo then makes
                // showMoreGamesMessage fall back to the text message.
                Application.freeMemory();
                setBackground("/" + operatorLogo);
                if (background == null) {
                    operatorLogo = null;
                }
            }
            if (operatorMode == GMODE_OPERATOR_NO_LOGO || operatorMode == GMODE_OPERATOR_LOGO) {
                if (operatorMenu != null && operatorUrl != null && operatorMenu.length() != 0 && operatorUrl.length() != 0) {
                    moreGamesButton.child = new Label(textFont, operatorMenu);
                    // The item lands between the ABOUT and QUIT entries, because initResources
                    // calls this method after adding aboutButton and before adding quitButton.
                    mainMenu.add(moreGamesButton);
                }
                else {
                    // no menu item or url
                    System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                    operatorMode = GMODE_NO_OPERATOR;
                }
            }
        }
    }

    /**
     * Returns the smallest index, strictly after index, at which any entry of urlSeparators
     * occurs, or -1 when none does. For "AB/C.D" searched from index 0, it finds the slash at 2,
     * no question mark and the dot at 4, so it returns 2. Searched from index 2, it returns 4.
     */
    private int findSeparator(String line, int index) {
        int result = -1;

        for (int i = 0; i < urlSeparators.length; i++) {
            int found = line.indexOf(urlSeparators[i], index + 1);
            // Keeps the nearest hit so far; a result of -1 means nothing has been found yet.
            if (found != -1 && (found < result || result == -1)) {
                result = found;
            }
        }
        return result;
    }

    /**
     * Replaces each backslash, u and four hex digits with the character those digits name, and
     * copies everything else unchanged. For example, A followed by a backslash, u and 0042, then
     * C, becomes ABC. A backslash too close to the end to leave six characters is copied as is.
     * Non-hex digits make Integer.parseInt throw, which getOperatorProperty turns into null.
     */
    private String decodeUnicodeEscapes(String str) {
        int i = 0;
        int n = str.length();
        StringBuffer buf = new StringBuffer();

        while (i < n) {
            char c = str.charAt(i);

            if (c == '\\' && i + 6 <= n && str.charAt(i + 1) == 'u') {
                String code = str.substring(i + 2, i + 6);
                int codeInt = Integer.parseInt(code, 16);
                buf.append((char) codeInt);
                i += 6;
            }
            else {
                buf.append(c);
                i += 1;
            }
        }

        return buf.toString();
    }

    /**
     * Looks up key with the "-en" suffix, then with "-gn", then the bare key, and takes the first
     * non-null value with its escapes decoded. Any exception, including a bad escape, yields null.
     */
    private String getOperatorProperty(String key) {
        String propVal = null;
        try {
            propVal = Application.midlet.getAppProperty(key + "-" + "en");
            if (propVal == null) {
                propVal = Application.midlet.getAppProperty(key + "-gn");
            }
            if (propVal == null) {
                // fall back to the plain key
                propVal = Application.midlet.getAppProperty(key);
            }
            if (propVal == null) {
                return null;
            }
            else {
                return decodeUnicodeEscapes(propVal);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads the operator URL, prompt, message and menu text, uppercasing each one that is present.
     * GameUrl and GameLinkName serve as fallbacks for the URL and the menu text. The method runs
     * from initMenuLabels for every operator mode, and again from readOperatorProps.
     */
    private void readOperatorSettings() {
        try {
            operatorUrl = getOperatorProperty("Operator-URL");
            if (operatorUrl == null) operatorUrl = getOperatorProperty("GameUrl");

            operatorPrompt = getOperatorProperty("Operator-Prompt");
            if (operatorPrompt != null) operatorPrompt = operatorPrompt.toUpperCase();

            operatorMessage = getOperatorProperty("Operator-Message");
            if (operatorMessage != null) operatorMessage = operatorMessage.toUpperCase();

            operatorMenu = getOperatorProperty("Operator-Menu");
            if (operatorMenu == null) operatorMenu = getOperatorProperty("GameLinkName");
            if (operatorMenu != null) operatorMenu = operatorMenu.toUpperCase();

            // The label is refreshed only once readOperatorProps has given the button one, so a
            // repeated call picks up the newly read text.
            if (moreGamesButton.child != null) moreGamesButton.child = new Label(textFont, operatorMenu);

        } catch (Exception ex) {
            // Reading failures are reported through Application.error instead of propagating.
            Application.error(4);
        }
    }

    /**
     * Shows operatorMessage followed by the uppercased URL, broken into pieces that fit the screen
     * width less a margin of scale(16). thenMainMenu picks command 26, which returns to the main
     * menu, or command 3, which does nothing.
     */
    private void showOperatorMessage(boolean thenMainMenu) {
        try {
            String urlStr = operatorUrl == null ? "" : operatorUrl.toUpperCase();
            String line = urlStr;
            String result = "";

            // break the URL at separators so that each line fits the screen
            while (line != null) {
                // Each pass steps through the separators while the prefix before each one still
                // fits, leaving prev at the last one that fits. Take "AAAA/BBBB.CCCC" where only
                // "AAAA" fits: prev stays at 4, the line is cut after the slash, "AAAA/ " is
                // added, and "BBBB.CCCC" is processed next.
                int s = findSeparator(line, 0);
                int prev = -1;
                while (s != -1 && menuFont.stringWidth(line.substring(0, s)) < Display.screenWidth - Display.scale(16)) {
                    prev = s;
                    s = findSeparator(line, s);
                }
                // A cut happens only when the whole line is too wide and some separator fits.
                // Otherwise the rest, however long, is appended as one piece and the loop ends.
                if (prev != -1 && menuFont.stringWidth(line) > (Display.screenWidth - Display.scale(16))) {
                    result += line.substring(0, prev + 1) + " ";
                    line  = line.substring(prev + 1, line.length());
                }
                else {
                    result += line;
                    line = null;
                }
            }
            showMenu(operatorMessage + "\n\n" + result, (thenMainMenu ? 26 : 3), -1, true);
        } catch (Exception ex) { }
    }

    /**
     * Shows the operator message in place of the main menu, but only in mode 3 and only when no
     * logo is available. It returns true when it did so, and commands 17 and 18 then skip
     * onStackEmpty.
     */
    private boolean showMoreGamesMessage() {
        if (operatorMode == GMODE_LOGO_MESSAGE) {
            if (operatorLogo == null || operatorLogo.length() == 0) {
                if (operatorMessage != null && operatorMessage.length() != 0) {
                    System.out.println("GetMoreGames: showing screen");
                    showOperatorMessage(true);
                    return true;
                }
                else {
                    // no logo and no message text
                    System.out.println("GetMoreGames: error reading Operator-Message from JAD");
                    // With neither a logo nor a message there is nothing to show, so the operator
                    // feature is turned off.
                    operatorMode = GMODE_NO_OPERATOR;
                }
            }
        }
        System.out.println("GetMoreGames: Message not active");
        System.out.println("gmgMode=" + operatorMode + " gmgLogo=" + operatorLogo);
        return false;
    }

    /**
     * MIDP platformRequest throws ConnectionNotFoundException when the device cannot handle the
     * URL, and any exception gives false. A normal return gives true whatever boolean the platform
     * returns.
     */
    public final static boolean openUrl(String url) {
        try {
            Application.midlet.platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException e) {
            System.out.println(e.toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return false;
    }

    /**
     * The index order matches difficultyButtons, and onSceneInput stores the chosen index directly
     * in Board.difficulty. Other indexes give an empty string.
     */
    public final static String getDifficultyName(int index) {
        switch (index) {
            case 0: {
                return "EASY";
            }
            case 1: {
                return "NORMAL";
            }
            case 2: {
                return "HARD";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * The index order matches shotClockButtons and Board.timeLimitSetting, with index 3 meaning no
     * clock.
     */
    public final static String getShotClockName(int index) {
        switch (index) {
            case 0: {
                return "25 SECONDS";
            }
            case 1: {
                return "35 SECONDS";
            }
            case 2: {
                return "50 SECONDS";
            }
            case 3: {
                return "OFF";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Index i labels the value 2*i+1 that onSceneInput passes to ShotInfo.setFramesToWin: 0 gives
     * 1, 1 gives 3 and 2 gives 5.
     */
    public final static String getFrameName(int index) {
        switch (index) {
            case 0: {
                return "SINGLE FRAME";
            }
            case 1: {
                return "BEST OF 3";
            }
            case 2: {
                return "BEST OF 5";
            }
            default: {
                return "";
            }
        }
    }

    public GameMidlet() {
        instance = this;
    }

    /**
     * Resets and starts a match with the settings already in Board and ShotInfo, then switches
     * GameApp to state 2, where paint draws the game scene. When continuing (playState 1) the
     * timeout flag is kept, and hints are kept in that case or in game mode 2.
     */
    public final void startNewGame() {
        if (playState != 1) {
            ShotInfo.timedOut = false;
        }

        if (playState != 1 && Board.gameMode != 2) {
            ShotInfo.hintsOn = false;
        }

        ShotInfo.resetGame();
        ShotInfo.setGameType(ShotInfo.gameType);
        // Only score sets 1 and 0 are cleared here; the cheat reset in onSceneInput also clears
        // set 2.
        ShotInfo.clearScores(1);
        ShotInfo.clearScores(0);
        GameApp.setState(2);
    }

    /**
     * Must run once before menus are used. It loads fonts and images, builds the layout grid, the
     * rival and name-entry screens and all buttons, then fills each ItemPage. Later steps depend
     * on earlier ones; for example, softKeyRow needs textFont and iconSet.
     */
    public final void initResources() {
        ImageStrip image;
        ResourceArchive fontResources = new ResourceArchive("/smallfont.is", true);
        menuFont = new Font(fontResources, "smallfont");
        fontResources = new ResourceArchive("/mediumfont.is", true);
        image = fontResources.getImage("mediumfont");

        if (image != null) {
            smallFont = new Font(fontResources, "mediumfont");
            smallFont.spacingX = 0;
            smallFont.spacingY = 0;
        } else {
            // Without the medium font image the menu font is reused. smallFont and menuFont are
            // then one object, so the later colour and spacing writes to menuFont also apply to
            // smallFont.
            smallFont = menuFont;
        }

        smallFont.colour = 0;
        menuFont.colour = 1;
        menuFont.spacingX = -1;
        menuFont.spacingY = -1;
        // Copied after menuFont's spacing is set, so textFont inherits spacing -1 while taking its
        // own colour.
        textFont = new Font(menuFont);
        textFont.colour = -1;
        menuFont.colour = -1;
        menuBarResources = new ResourceArchive("/menubars.is", false);
        barImage = menuBarResources.getImage("bar");
        titleImage = ImageStrip.load("/menu-title_00.png");
        menuResources = new ResourceArchive("/menu.is", false);
        iconSet = menuResources.getImage("button-icon");
        stickImage = menuResources.getImage("stick");
        leftTriImage = menuResources.getImage("left-tri");
        rightTriImage = menuResources.getImage("right-tri");
        chalkImage = menuResources.getImage("chalk");
        new AnimatedPortrait(leftTriImage, 0);
        new AnimatedPortrait(rightTriImage, 0);
        // Frees memory before the title image is wrapped and the remaining objects are built.
        Application.freeMemory();

        titleSprite = new AnimatedPortrait(titleImage, 0);
        softKeyRow = new MenuItem();
        // Tall enough for a line of text plus icon frame 2, which paintButtons draws in this row.
        softKeyRow.bounds.height = Fixed.sum(textFont.lineHeight(), iconSet.frameHeight(2));
        menuScreen.owner = this;
        menuScreen.setRow(0, 1, -1, 0);
        menuScreen.setRow(1, 1, 1, 0);
        menuScreen.setRow(2, 1, 6, 0);
        menuScreen.setRow(3, 1, -1, 0);
        // Row 0 gets the title sprite and row 3 the soft-key row; onSceneEnter fills row 2 for
        // each scene.
        menuScreen.place(0, 0, titleSprite, 1, 3);
        menuScreen.place(3, 0, softKeyRow, 1, 0);

        try {
            // A failure here is printed and leaves the screen null, so the rest of the menu is
            // still built.
            rivalScreen = new RivalSelectScreen();
            rivalScreen.bounds.y = 0;
            // Both full-screen pages end menuOffset above the bottom, leaving room for the
            // soft-key labels.
            rivalScreen.bounds.height = (short) (Display.screenHeight - menuOffset);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            saveScreen = new NameEntryScreen();
            saveScreen.setup();
            saveScreen.bounds.y = 0;
            saveScreen.bounds.height = (short) (Display.screenHeight - menuOffset);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // These arrays must be filled before initMenuLabels, which sets a label on every element.
        for (int i = 0; i < 3; i++) {
            gameSelectButtons[i] = new WrapperWidget(true);
        }

        for (int j = 0; j < 3; j++) {
            difficultyButtons[j] = new WrapperWidget(true);
        }

        for (int k = 0; k < 4; k++) {
            shotClockButtons[k] = new WrapperWidget(true);
        }

        for (int l = 0; l < 3; l++) {
            framesButtons[l] = new WrapperWidget(true);
        }

        initMenuLabels();
        mainMenu.add(startButton);
        mainMenu.add(helpButton);
        mainMenu.add(aboutButton);
        try {
            // Guarded so a bad JAD value cannot stop the remaining pages from being filled.
            // quitButton is added afterwards so it stays last.
            readOperatorProps();
        } catch (Exception ex) {
            System.out.println("Exception in setupGetMoreGames()");
        }

        mainMenu.add(quitButton);
        startMenu.add(newGameButton);
        startMenu.add(continueButton);
        startMenu.add(gameModeButton);
        startMenu.add(quickMatchButton);
        startMenu.add(multiplayerButton);
        // Each choice page gets its header button first, followed by its options in index order.
        gameSelectMenu.add(gameSelectButton);

        for (int i = 0; i < 3; i++) {
            gameSelectMenu.add(gameSelectButtons[i]);
        }

        difficultyMenu.add(difficultyButton);

        for (int i = 0; i < 3; i++) {
            difficultyMenu.add(difficultyButtons[i]);
        }

        shotClockMenu.add(shotClockButton);

        for (int i = 0; i < 4; i++) {
            shotClockMenu.add(shotClockButtons[i]);
        }

        frameMenu.add(framesButton);

        for (int i = 0; i < 3; i++) {
            frameMenu.add(framesButtons[i]);
        }

        recordsMenu.add(recordsButton);
        recordsMenu.add(statisticsButton);
        optionsMenu.add(gameOptionsButton);

        optionsMenu.add(cheatUnlockButton);
        optionsMenu.add(cheatResetButton);
        helpMenu.add(helpMenuButton);
        helpMenu.add(controlsButton);
    }

    /**
     * Gives every button its text, so the fonts must exist first. readOperatorSettings runs before
     * the labels are set so that the operator strings are current. Option labels come from
     * ShotInfo.setupLabel and the get*Name helpers, by index.
     */
    public final void initMenuLabels() {
        readOperatorSettings();
        continueButton.child = new Label(menuFont, "-CONTINUE-");
        continueButtonAlt.child = new Label(menuFont, "-CONTINUE-");

        newGameButton.child = new Label(menuFont, "NEW GAME");
        startButton.child = new Label(menuFont, "START");
        optionsButton.child = new Label(menuFont, "OPTIONS");
        helpButton.child = new Label(menuFont, "HELP");
        quitButton.child = new Label(menuFont, "QUIT");
        gameModeButton.child = new Label(smallFont, "GAME MODE");
        quickMatchButton.child = new Label(menuFont, "QUICK MATCH");
        multiplayerButton.child = new Label(menuFont, "MULTIPLAYER");
        practiceButton.child = new Label(menuFont, "PRACTICE");
        gameSelectButton.child = new Label(smallFont, "GAME SELECT");

        for (int i = 0; i < 3; i++) {
            gameSelectButtons[i].child = new Label(textFont, ShotInfo.setupLabel(0, i));
        }
        difficultyButton.child = new Label(menuFont, "DIFF_DUMMY");

        for (int j = 0; j < 3; j++) {
            difficultyButtons[j].child = new Label(textFont, getDifficultyName(j));
        }

        shotClockButton.child = new Label(smallFont, "SHOT CLOCK");

        for (int k = 0; k < 4; k++) {
            shotClockButtons[k].child = new Label(textFont, getShotClockName(k));
        }

        framesButton.child = new Label(menuFont, "NUMBER OF FRAMES");

        for (int l = 0; l < 3; l++) {
            framesButtons[l].child = new Label(textFont, getFrameName(l));
        }

        practiceMenuButton.child = new Label(smallFont, "PRACTICE");
        breakBuildingButton.child = new Label(menuFont, "$menu.game.practice.breakbuilding$");

        recordsButton.child = new Label(smallFont, "RECORDS");
        statisticsButton.child = new Label(textFont, "STATISTICS");
        gameOptionsButton.child = new Label(smallFont, "OPTIONS");
        cheatResetButton.child = new Label(menuFont, "CHEAT: RESET HISCORES");
        cheatUnlockButton.child = new Label(menuFont, "CHEAT: UNLOCK ALL");
        helpMenuButton.child = new Label(smallFont, "HELP");

        controlsButton.child = new Label(menuFont, "CONTROLS");
        aboutButton.child = new Label(menuFont, "ABOUT");
        // All four text views use the same page alignment value.
        controlsView.page.align = 1;
        gameHelpView.page.align = 1;
        statsView.page.align = 1;
        aboutView.page.align = 1;
    }

    /**
     * Rebuilt by onSceneEnter on every entry to aboutView. The page is cleared first so the text
     * is not appended twice, and the version comes from the MIDlet-Version attribute.
     */
    public final void showAbout() {
        Application.refresh();
        aboutView.page.clear();
        aboutView.page.append(GameScreen.smallFont, "\nABOUT\n");
        aboutView.page.append(menuFont, "\nRONNIE O'SULLIVAN'S WORLD SNOOKER 2010\nV" + Application.midlet.getAppProperty("MIDlet-Version") + "\n\n\n");
        aboutView.page.append(menuFont, "PUBLISHED AND DEVELOPED BY EXAMPLE GAMES Limited.\n\n");
        aboutView.page.append(menuFont, "WWW.EXAMPLEGAMES.EXAMPLE\n\n\n\n");
        aboutView.page.append(menuFont, "Copyright 2010 Example Games Limited. All rights reserved. \n\n");
        aboutView.page.append(menuFont, "Ronnie O'Sullivan's World Snooker 2010 is officially endorsed by Ronnie O'Sullivan and his name, likeness and image have been used under license from Ronnie O'Sullivan.\n\n");
        aboutView.page.append(menuFont, "Steve Davis and his name, likeness, image are used under license for Steve Davis.\n\n");
        aboutView.page.append(menuFont, "PREMIER LEAGUE SNOOKER TOURNAMENT NAME, LOGOS AND TRADEMARKS USED UNDER LICENCE FROM MATCHROOM.\n\n");
    }

    /**
     * Rebuilt in the same way on each entry to controlsView, listing the key bindings for the
     * table view and the shot modes.
     */
    public final void showControls() {
        Application.refresh();
        controlsView.page.clear();
        controlsView.page.append(GameScreen.smallFont, "\nCONTROLS\n");
        controlsView.page.append(menuFont, "\n\nTOP DOWN VIEW MODE\n===============\n\nSCROLL TABLE UP:\nLEFT OR 4\n\nSCROLL TABLE DOWN:\nRIGHT OR 6\n\nSWITCH TO SHOOT MODE:\nFIRE, 5 OR LEFT SOFT KEY\n\nGAME MENU:\nRIGHT SOFT KEY\n \n\n");
        controlsView.page.append(menuFont, "\n\nAIM/SPIN/POWER MODES\n================\n\nSWITCH TO VIEW MODE:\nLEFT SOFT KEY\n\nNEXT MODE:\nFIRE OR 5\n\nPREVIOUS MODE:\nRIGHT SOFT KEY\n\nAIM MODE\n======\n\nAIM CUE RIGHT:\nRIGHT OR 6\n\nAIM CUE LEFT:\nLEFT OR 4\n\nINCREASE AIMING SPEED:\nUP OR 2\n\nDECREASE AIMING SPEED:\nDOWN OR 8\n\nSPIN MODE\n=======\n\nCHANGE SPIN:\nNAVIGATION KEYS OR 2, 4, 6, AND 8\n\nPOWER MODE\n=========\n\nINCREASE POWER:\nUP OR 2\n\nDECREASE POWER:\nDOWN OR 8\n\nTAKE SHOT:\nFIRE OR 5\n \n\n");
    }

    /**
     * The cheat entries are visible only when Display.skipIntro was set on the title screen by
     * updateTitle.
     */
    private void updateCheatItems() {
        cheatResetButton.hidden = !Display.skipIntro;
        cheatUnlockButton.hidden = !Display.skipIntro;
    }

    /**
     * Replaces the label text before difficultyMenu is pushed. The cast relies on initMenuLabels
     * having given difficultyButton a Label.
     */
    private void setDifficultyLabel() {
        Label difficultyLabel = (Label) difficultyButton.child;
        difficultyLabel.setText("DIFFICULTY");
    }

    /**
     * Restores startMenu to its opening look on each entry: the mode choices are visible, NEW GAME
     * and CONTINUE are hidden, and the first item is selected before layout.
     */
    private void resetMenuState() {
        menuReset = false;
        gameModeButton.hidden = false;
        quickMatchButton.hidden = false;
        multiplayerButton.hidden = false;
        practiceButton.hidden = false;
        newGameButton.hidden = true;
        continueButton.hidden = true;
        startMenu.selectedIndex = 0;
        startMenu.layout();
    }

    /**
     * Loads the title picture, using the menu title image when title.png is missing. If both fail,
     * background stays null and updateTitle goes straight to the menu.
     */
    public final void showTitle() {
        Application.freeMemory();
        Application.refresh();
        background = null;
        Application.reset();
        setBackground("/title.png");
        if (background == null) {
            setBackground("/menu-title_00.png");
        }

        menuState = -1;
        menuMode = 4;
    }

    /**
     * Drops the current scene's data, the title image, title sprites 0 to 2 and the background to
     * free heap; restoreResources reverses this.
     */
    public final void releaseResources() {
        Application.collectGarbage();
        if (currentScene != null) {
            currentScene.unload();
        }
        titleImage.release();
        for (int i = 0; i < 3; i++) {
            sprites[i] = null;
        }

        background = null;
        Application.collectGarbage();
        Application.collectGarbage();
    }

    /**
     * Reloads what releaseResources dropped, starting by setting the menu background, then
     * requests a repaint.
     */
    public final void restoreResources() {
        Application.collectGarbage();
        drawMenuBackground();
        menuResources.reload();
        if (titleImage != null) {
            titleImage.reload();
        }
        Application.collectGarbage();
        Display.repaint();
    }

    public final void drawMenuBackground() {
        setBackground("/menu_bg.png");
    }

    /**
     * Used when the scene stack runs out, and by commands 17, 18 and 26, to land on the main menu.
     */
    public final void onStackEmpty() {
        replaceScene(mainMenu);
        menuState = 0;
    }

    public static final void lockLevels() {
        unlockMask[0] = defaultUnlock[0];
        levelsLocked = true;
    }

    /**
     * Sets one bit per rival name. With 5 names, (1 << 5) - 1 gives 31, which is bits 0 to 4.
     */
    public static final void unlockAllLevels() {
        unlockMask[0] = (1 << RivalSelectScreen.rivalNames.length) - 1;
        levelsLocked = false;
    }

    /**
     * Lays out menuScreen for the entered scene and sets menuMode, whose bits paintButtons reads:
     * 1 shows BACK, 2 shows OK or SELECT, and 4 lets a key press go back in onMenuCommandTick. The
     * checks run in order and later ones override earlier ones. aboutView, being a GameView, first
     * gets 1 or 2 from okIsConfirm and is then forced to 1.
     */
    public final void onSceneEnter(Scene scene) {
        // Only scenes other than the game scene are placed in row 2 of menuScreen.
        if (scene != GameApp.gameScene) {
            menuScreen.place(2, 0, scene, 1, 0);
            if (scene instanceof ItemPage) {
                ItemPage pageScene = (ItemPage) scene;
                pageScene.baseMode = gameBaseMode;
            }
            if (scene == rivalScreen) {
                // Rows 0 and 1 are sized according to the kind of scene: the rival screen gets 0
                // for both, Menu and GameView scenes get -1 and 0, and all other scenes get -1 and
                // 1.
                menuScreen.setRowSize(0, 0, 0);
                menuScreen.setRowSize(1, 0, 0);
            } else if (scene instanceof Menu || scene instanceof GameView) {
                menuScreen.setRowSize(0, -1, 0);
                menuScreen.setRowSize(1, 0, 0);
            } else {
                menuScreen.setRowSize(0, -1, 0);
                menuScreen.setRowSize(1, 1, 0);
            }
            menuScreen.update();
        }
        if (scene instanceof ItemPage) {
            ItemPage itemPage = (ItemPage) scene;
            // Clearing the selection means paintPage draws no chalk cursor until an item is
            // chosen.
            itemPage.selectedIndex = -1;
            itemPage.reset();

            if (itemPage == mainMenu) {
                menuMode = 2;
            } else {
                menuMode = 3;
            }
        }
        if (scene instanceof GameView || scene instanceof Menu) {
            if (okIsConfirm) {
                menuMode = 2;
            } else {
                menuMode = 1;
            }
        }
        if (scene == aboutView || scene == controlsView || scene == statsView || scene == warningMenu || scene == gameHelpView) {
            menuMode = 1;
        }
        if (scene == aboutView) {
            showAbout();
        }
        if (scene == controlsView) {
            showControls();
        }
        if (scene == menu) {
            // Gives 2 for a notice with no command and 3 when the dialog carries a command.
            menuMode = 2 | (menuCommand == -1 ? 0 : 1);
        }
        if (scene == rivalScreen) {
            if (playState == 1) {
                menuMode = 2;
            } else {
                // Mode 4 makes paintButtons draw both OK and BACK on this screen. The key-press
                // back in onMenuCommandTick skips the rival screen.
                menuMode = 4;
            }
        }
        if (scene == saveScreen) {
            menuMode = 2;
        }
        if (scene == mainMenu) {
            // Back at the top level, no game is selected.
            selectedGame = -1;
            optionsButton.hidden = !Display.skipIntro;
        }
        if (scene == startMenu) {
            resetMenuState();
        }
    }

    /**
     * Ends the current frame through ShotInfo; command 5 calls this before deleting a save.
     */
    public static final void forfeitFrame() {
        ShotInfo.endFrame(1);
    }

    /**
     * Sets up a single-player practice match, selected as MENUCHOSE_PRACTICE. If a save exists it
     * asks first: command 4 continues the save, and command 5 deletes it and calls this method
     * again, which then starts a new game once no save remains.
     */
    public final void startPracticeGame() {
        Board.cpuMode = 0;
        ShotInfo.gameType = 2;
        Board.gameMode = 1;
        Board.playerPortrait = 12;
        playState = 2;
        selectedGame = MENUCHOSE_PRACTICE;
        if (GameApp.hasSavedGame(selectedGame)) {
            needsLayout = true;
            showMenu("Would you like to continue from your current save game? \n\nWARNING! Selecting NO will delete your current saved game and lose any progress. ", 4, 5, false);
        } else {
            startNewGame();
        }
    }

    /**
     * Routes a pressed button by the page it belongs to: the chosen values go into Board and
     * ShotInfo, and the next page in the chain is pushed. Quick match goes through difficulty,
     * frames, shot clock, game select and then name entry; multiplayer skips difficulty.
     */
    public final void onSceneInput(Scene scene, WrapperWidget button) {
        if (button == moreGamesButton) {
            openMoreGames();
        }
        if (scene == mainMenu) {
            if (button == startButton) {
                pushScene(startMenu, true);
            }
            if (button == helpButton) {
                pushScene(controlsView, true);
            }
            if (button == optionsButton) {
                updateCheatItems();
                pushScene(optionsMenu, true);
            }
            if (button == quitButton) {
                showMenu("Are you sure you want to quit? ", 2, 3, false);
            }
        }

        if (scene == difficultyMenu) {
            int index = -1;
            // A press on the header button leaves index at -1, so nothing happens.
            for (int i = 0; i < 3; i++) {
                if (button == difficultyButtons[i]) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                Board.difficulty = index;
                pushScene(frameMenu, true);
            }
        }

        if (scene == shotClockMenu) {
            int index = -1;
            for (int i = 0; i < 4; i++) {
                if (button == shotClockButtons[i]) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                Board.timeLimitSetting = index;
                pushScene(gameSelectMenu, true);
            }
        }

        if (scene == frameMenu) {
            int index = -1;
            for (int i = 0; i < 3; i++) {
                if (button == framesButtons[i]) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                // Index 0, 1 or 2 becomes the value 1, 3 or 5, matching the SINGLE FRAME, BEST OF
                // 3 and BEST OF 5 labels.
                ShotInfo.setFramesToWin(2 * index + 1);
                pushScene(shotClockMenu, true);
            }
        }

        if (scene == startMenu) {
            if (button == newGameButton) {
                pushScene(startMenu, true);
            }
            if (button == quickMatchButton) {
                Board.cpuMode = 1;
                playState = 0;
                Board.gameMode = 0;
                selectedGame = MENUCHOSE_NEW;
                // An existing save for this slot is offered first, and onMenuCommand handles
                // commands 4 and 5 as the yes and no replies.
                if (GameApp.hasSavedGame(selectedGame)) {
                    needsLayout = true;
                    showMenu("Would you like to continue from your current save game? \n\nWARNING! Selecting NO will delete your current saved game and lose any progress. ", 4, 5, false);
                } else {
                    setDifficultyLabel();
                    pushScene(difficultyMenu, true);
                }
            }
            if (button == multiplayerButton) {
                Board.cpuMode = 0;
                playState = 0;
                Board.gameMode = 0;
                selectedGame = MENUCHOSE_NEWGAME;
                // Both sides are human here, so the AI level is zeroed before the frames page.
                Board.aiLevel = 0;
                if (GameApp.hasSavedGame(selectedGame)) {
                    needsLayout = true;
                    showMenu("Would you like to continue from your current save game? \n\nWARNING! Selecting NO will delete your current saved game and lose any progress. ", 4, 5, false);
                } else {
                    pushScene(frameMenu, true);
                }
            }
            if (button == practiceButton) {
                startPracticeGame();
            }
        }

        if (scene == gameSelectMenu) {
            int i;
            // The loop stops at the pressed option, and leaves i at 3 when the header was pressed.
            for (i = 0; i < 3 && button != gameSelectButtons[i]; i++) {
                ;
            }

            if (i != 3) {
                Board.gameMode = 0;
                ShotInfo.gameType = i;
                // The game type is the option index, and the name-entry screen follows.
                pushScene(saveScreen, true);
            }
        }

        if (scene == optionsMenu) {
            if (button == cheatUnlockButton) {
                unlockAllLevels();
                showMenu("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
                // Returns at once, so no later handling runs after the notice.
                return;
            }
            if (button == cheatResetButton) {
                lockLevels();
                // Clears all three score sets as well as relocking the levels.
                ShotInfo.clearScores(2);
                ShotInfo.clearScores(1);
                ShotInfo.clearScores(0);
                showMenu("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
            }
        }
    }

    /**
     * Loads the save for selectedGame, then starts play only when ShotInfo.canSave allows it and
     * the loaded state is not playState 4 combined with Board.gameMode 2.
     */
    private void continueSavedGame() {
        GameApp.loadSavedGame(selectedGame);
        if (playState != 4 || Board.gameMode != 2) {
            if (ShotInfo.canSave()) {
                GameApp.setState(2);
            }
        }
    }

    /**
     * Scrolls a text view only when its text is taller than the view. The step is derived from
     * Display.viewScrollSpeed and then divided into Application.frameDelta, so it follows frame
     * time. Key 1 and key 8 scroll in opposite directions, and the scroller shows the negated
     * offset.
     */
    private void updateView(GameView view) {
        if (view.page.textBounds.height > view.bounds.height) {
            int step = Fixed.div(8388608, Display.viewScrollSpeed);
            step = Fixed.div(Application.frameDelta, step);
            if (Display.isKeyHeld(1)) {
                view.page.scroll(step);
            } else if (Display.isKeyHeld(8)) {
                view.page.scroll(-step);
            }
            view.scroller.setProgress(-view.page.scrollOffset);
        }
    }

    /**
     * Per-frame menu logic. In state 0 it runs the title screen; otherwise it advances the blink
     * timer, handles key-press back navigation and scrolls views. The base class tick always runs
     * last.
     */
    public final void onMenuCommandTick() {
        if (GameApp.state == 0) {
            updateTitle();
        } else {
            blinkTimer += Application.frameMillis;

            if (blinkTimer > 1000) {
                blinkTimer -= 1000;
            }

            // back buttons
            if ((menuMode & 4) != 0 && currentScene != rivalScreen && Display.isKeyPressed(1048575)) {
                // Only scenes entered with menuMode bit 4 go back on a key press, and the rival
                // screen is excluded.
                goBack(true);
            }

            if (currentScene instanceof GameView) {
                updateView((GameView) currentScene);
            }
        }
        super.onMenuCommandTick();
    }

    /**
     * Keeps selectedGame in step with playState after a command: 0 gives NEW or NEWGAME depending
     * on cpuMode, 1 gives CONTINUE, 4 gives MINIGAME and 2 gives PRACTICE. Any other value leaves
     * selectedGame unchanged.
     */
    private void selectGameForPlayState() {
        if (playState == 0) {
            if (Board.cpuMode == 1) {
                selectedGame = MENUCHOSE_NEW;
            } else {
                selectedGame = MENUCHOSE_NEWGAME;
            }
        } else if (playState == 1) {
            selectedGame = MENUCHOSE_CONTINUE;
        } else if (playState == 4) {
            selectedGame = MENUCHOSE_MINIGAME;
        } else if (playState == 2) {
            selectedGame = MENUCHOSE_PRACTICE;
        }
    }

    /**
     * Handles the numeric commands raised by dialogs and showMenu replies. Command 3 and any
     * unlisted number do nothing.
     */
    public final void onMenuCommand(int command) {
        switch (command) {
            case 2: {
                Application.quit();
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                continueSavedGame();
                break;
            }
            case 5: {
                // Command 5 is the no reply to the continue-save question. The frame is forfeited,
                // the save is deleted, and setup restarts at the page that the question
                // interrupted.
                ItemPage nextPage = null;

                switch (selectedGame) {
                    case MENUCHOSE_NEW: {
                        setDifficultyLabel();
                        nextPage = difficultyMenu;
                        break;
                    }
                    case MENUCHOSE_NEWGAME: {
                        nextPage = frameMenu;
                        break;
                    }
                    case MENUCHOSE_PRACTICE: {
                        nextPage = startMenu;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                forfeitFrame();
                GameApp.deleteSavedGame(selectedGame);
                // Practice restarts directly, and CONTINUE pushes no page.
                if (selectedGame == MENUCHOSE_PRACTICE) {
                    startPracticeGame();
                } else if (selectedGame != MENUCHOSE_CONTINUE) {
                    pushScene(nextPage, true);
                }

                selectGameForPlayState();
                break;
            }
            case 10: {
                goBack(true);
                break;
            }
            case 11: {
                startNewGame();
                break;
            }
            case 12: {
                GameApp.enterMenu();
                break;
            }
            case 17: {
                // Commands 17 and 18 differ only in the messageActive flag. Both show the operator
                // message when one applies and otherwise return to the main menu.
                messageActive = true;
                Application.refresh();

                if (!showMoreGamesMessage()) {
                    onStackEmpty();
                }
                break;
            }
            case 18: {
                messageActive = false;
                if (!showMoreGamesMessage()) {
                    onStackEmpty();
                }
                break;
            }
            case 19: {
                GameApp.endGame();
                GameApp.openMenu(mainMenu);
                break;
            }
            case 23: {
                GameApp.setState(2);
                if (Board.cpuMode == 0) {
                    // In a two-human game the active player's result is announced; against the
                    // CPU, player 0's result is always announced.
                    ShotInfo.gameScene.announceResult(Board.activePlayer);
                } else {
                    ShotInfo.gameScene.announceResult(0);
                }
                ShotInfo.menuShowing = false;
                selectGameForPlayState();
                break;
            }
            case 24: {
                GameApp.setState(2);
                ShotInfo.menuShowing = false;
                selectGameForPlayState();
                break;
            }
            case 25: {
                connectToOperator();
                break;
            }
            case 26: {
                onStackEmpty();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * While a title background is shown, waits for a key press and then enters the menu, also
     * setting Display.skipIntro when the second key test passes too. Without a background it
     * enters the menu at once.
     */
    public final void updateTitle() {
        if (background != null) {
            blinkTimer += Application.frameMillis;
            if (blinkTimer > 1000) {
                blinkTimer -= 1000;
            }
            if (Display.isKeyPressed(1048575)) {
                background = null;
                if (Display.isKeyPressed(16384)) {
                    Display.skipIntro = true;
                }
                GameApp.enterMenu();
                Display.repaint();
            }
        } else {
            GameApp.enterMenu();
        }
    }

    /**
     * Falls back to the gradient when no background image has loaded.
     */
    public final void paintImage(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            paintGradient(g);
        }
    }

    /**
     * Paints according to GameApp.state. State 1 is the menu (background, chalk cursor for an
     * ItemPage, layout grid and soft keys), state 0 is the title with sprites and a blinking
     * prompt, and state 2 is the game scene. In state 1 nothing is drawn until barImage has
     * loaded.
     */
    public final void paint(Graphics g) {
        if (GameApp.state == 1 && barImage != null) {
            paintImage(g);

            // Of the scenes listed here, only an ItemPage gets extra drawing, namely the cursor.
            if (((currentScene != null && currentScene instanceof ItemPage)
                    || currentScene == aboutView
                    || currentScene == controlsView
                    || currentScene == gameHelpView
                    || currentScene == statsView
                    || currentScene == warningMenu
                    || currentScene == splashScreen)) {
                if (currentScene instanceof ItemPage) {
                    paintPage(g, (ItemPage) currentScene);
                }
            }
            menuScreen.paint(g);
            paintButtons(g);
        } else if (GameApp.state == 0) {
            super.paint(g);

            if (sprites[0] != null) {
                for (int i = 0; i < 3; i++) {
                    // Sprites are drawn in the order 2, 1, 0 and then 3, so sprite 3 ends on top.
                    sprites[2 - i].paint(g);
                }

                sprites[3].paint(g);
            }

            if (blinkTimer > 500) {
                short lineHeight = GameScreen.textFont.lineHeight();
                short textWidth = GameScreen.textFont.stringWidth("PRESS ANY KEY");
                // The prompt is centred horizontally on the bottom text line.
                GameScreen.textFont.drawText(g, "PRESS ANY KEY", (Display.screenWidth - textWidth) / 2, Display.screenHeight - lineHeight, Display.screenRect);
            }

        } else if (GameApp.state == 2) {
            currentScene.paint(g);
        }
    }

    /**
     * Fills the screen one row at a time, blending two fixed colours according to each row's
     * position. A dirty clip is first reset to an area larger than the screen so that every row
     * draws.
     */
    public final void paintGradient(Graphics g) {
        if (ImageStrip.clipDirty) {
            g.setClip(0, 0, Display.screenWidth * 2, Display.screenHeight * 2);
            ImageStrip.clipDirty = false;
        }
        for (int y = 0; y < Display.screenHeight; y++) {
            int factor = Fixed.div(y << 16, Display.screenHeight << 16);
            g.setColor(DrawUtil.blendColor(factor, 666411, 438924));
            g.fillRect(0, y, Display.screenWidth, 1);
        }
    }

    public final void paintPage(Graphics g, ItemPage page) {
        // No cursor is drawn while the selection is -1, the value set on scene entry.
        if (page.selectedIndex >= 0)
            paintCursor(g, (MenuItem) page.items.elementAt(page.selectedIndex));
    }

    /**
     * Advances the chalk animation one frame each time the accumulated frame delta passes 65536
     * divided by the frame count (16384 with 4 frames), wrapping back to frame 0. The chalk is
     * drawn left of the item with a small gap and centred on it vertically: a chalk 20 high beside
     * an item 12 high sits 4 above the item's top.
     */
    public final void paintCursor(Graphics g, MenuItem item) {
        chalkTimer += Application.frameDelta;
        if (chalkTimer > 65536 / chalkImage.frameCount) {
            chalkTimer -= 65536 / chalkImage.frameCount;
            chalkFrame = (chalkFrame + 1) % chalkImage.frameCount;
        }
        int x = item.bounds.x - chalkImage.frameWidth(0) - Display.scale(1);
        int y = item.bounds.y - (chalkImage.frameHeight(0) - item.bounds.height) / 2;
        chalkImage.paintFrame(g, chalkFrame, x, y);
    }

    /**
     * Draws the soft-key labels for the current scene and the stick icon centred between them.
     * Icon 2 is used for pages and short views, and icon 3 for views whose text is taller than the
     * view.
     */
    public final void paintButtons(Graphics g) {
        int icon = -1;
        short buttonY = softKeyRow.bounds.y;

        if (currentScene != null && currentScene instanceof ItemPage) {
            ItemPage itemPage = (ItemPage) currentScene;
            if (itemPage == optionsMenu) {
                icon = 2;
            } else {
                icon = 2;
            }
        }
        if (currentScene != null && currentScene instanceof GameView) {
            GameView view = (GameView) currentScene;
            if (view.page.textBounds.height > view.bounds.height) {
                icon = 3;
            } else {
                icon = 2;
            }
        }

        if (currentScene == menu) {
            if (menuCommand == -1) {
                drawAlignedText(g, 0, "OK", buttonY, menuOffset, 0, 0);
            } else {

                // OK
                drawAlignedText(g, 0, "YES", buttonY, menuOffset, 0, 0);
                // CANCEL
                drawAlignedText(g, 1, "NO", buttonY, menuOffset, 0, 1);

            }
        } else if (currentScene == rivalScreen) {
            if (menuMode == 4) {
                drawAlignedText(g, 0, "OK", buttonY, menuOffset, 0, 0);
                drawAlignedText(g, 1, "BACK", buttonY, menuOffset, 0, 2);
            } else {
                if ((menuMode & 2) != 0) {
                    // OK
                    drawAlignedText(g, 0, "OK", buttonY, menuOffset, 0, 0);
                }
                if ((menuMode & 1) != 0) {
                    // BACK
                    drawAlignedText(g, 1, "BACK", buttonY, menuOffset, 0, 2);
                }
                if (icon == -1) {
                    icon = 2;
                }
            }
        } else if (currentScene == saveScreen) {
            drawAlignedText(g, 0, "SAVE", buttonY, menuOffset, 0, 0);
            drawAlignedText(g, 1, "CLEAR", buttonY, menuOffset, 0, 1);

        } else if (currentScene == cancelMenu) {
            if (cancelMode) {
                // OK
                drawAlignedText(g, 0, "OK", buttonY, menuOffset, 0, 0);
                // CANCEL
                drawAlignedText(g, 1, "CANCEL", buttonY, menuOffset, 0, 2);
            } else {
                // OK
                drawAlignedText(g, 0, "OK", buttonY, menuOffset, 0, 0);
                // BACK
                drawAlignedText(g, 1, "BACK", buttonY, menuOffset, 0, 2);
            }
        } else {

            if ((menuMode & 1) != 0) {
                // BACK
                drawAlignedText(g, 1, "BACK", buttonY, menuOffset, 0, 2);
            }
            // SELECT or OK appears only when menuMode bit 2 is set and the icon is none or 2, so a
            // scrollable view shows BACK alone.
            if ((menuMode & 2) != 0 && (icon == -1 || icon == 2)) {
                if (okIsConfirm) {
                    drawAlignedText(g, 0, "OK", buttonY, menuOffset, 0, 0);
                } else {
                    drawAlignedText(g, 0, "SELECT", buttonY, menuOffset, 0, 0);
                }
            }
        }

        if (icon != -1 && stickImage != null) {
            int buttonHeight = Display.screenHeight - (buttonY);
            // Centres the icon in the strip from buttonY to the bottom of the screen. With a
            // 320-high screen, buttonY 290 and an icon 20 high, imgY is 295; it is then passed
            // through Fixed.clamp against the screen height less the icon height.
            int imgY = buttonY + (buttonHeight - stickImage.frameHeight(icon)) / 2;
            imgY = Fixed.clamp(imgY, Display.screenHeight - stickImage.frameHeight(icon));
            stickImage.paintFrame(g, icon, (Display.screenWidth - stickImage.frameWidth(icon)) / 2, imgY);
        }

    }

    /**
     * Returns the first live slot whose saved name matches the start of playerName, ignoring case,
     * or -1 if there is none. A saved "BOB" therefore matches "bobby".
     */
    public final int indexOfSavedName(String playerName) {
        for (int i = 0; i < savedCount; i++) {
            boolean match = playerName.regionMatches(true, 0, savedNames[i], 0, savedNames[i].length());
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * While fewer than SAVE_GAMES slots are used, returns the next free slot. Otherwise returns
     * the slot with the lowest score, taking the first one on a tie. With scores 50, 20, 80, 20
     * and 60, it returns slot 1.
     */
    public final int findWorstSlot() {
        if (savedCount < SAVE_GAMES) {
            return savedCount;
        }
        int worstIndex = -1;
        int lowestScore = 99999999;
        // find the one with the lowest score so it can be replaced
        for (int i = 0; i < savedCount; i++) {
            if (savedScores[i] < lowestScore) {
                worstIndex = i;
                lowestScore = savedScores[i];
            }
        }
        return worstIndex;
    }

    /**
     * Adds to an existing player's totals, or writes a new player into a free or lowest-scoring
     * slot and grows savedCount, which Fixed.clamp caps against SAVE_GAMES.
     */
    public final void recordScore(String playerName, int points, int shots) {
        int playerIndex = indexOfSavedName(playerName);

        if (playerIndex == -1) {
            int slot = findWorstSlot();
            savedScores[slot] = points;
            savedCounts[slot] = shots;
            savedNames[slot] = playerName;
            savedCount = Fixed.clamp(savedCount + 1, SAVE_GAMES);
        } else {
            savedScores[playerIndex] += points;
            savedCounts[playerIndex] += shots;
        }
    }

    /**
     * Writes, in order: the unlock mask, levelsLocked, seven ints of score set 2, both player
     * names, savedCount, and then the name, score and count for each live slot. readState must
     * read the same sequence. Errors are printed, and whatever was not yet written is skipped.
     */
    public final void writeState(DataOutputStream stream) {
        try {
            for (int i = 0; i < unlockMask.length; i++) {
                stream.writeInt(unlockMask[i]);
            }

            stream.writeBoolean(levelsLocked);
            for (int i = 0; i < 7; i++) {
                stream.writeInt(ShotInfo.scores[2][i]);
            }

            stream.writeUTF(NameEntryScreen.playerNames[0]);
            stream.writeUTF(NameEntryScreen.playerNames[1]);
            stream.writeInt(savedCount);
            for (int i = 0; i < savedCount; i++) {
                stream.writeUTF(savedNames[i]);
                stream.writeInt(savedScores[i]);
                stream.writeInt(savedCounts[i]);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads back the sequence that writeState produced, field for field. A failure part way
     * through is printed and swallowed, leaving the fields not yet read as they were.
     */
    public final void readState(DataInputStream stream) throws IOException {
        try {
            for (int i = 0; i < unlockMask.length; i++) {
                unlockMask[i] = stream.readInt();
            }

            levelsLocked = stream.readBoolean();
            for (int i = 0; i < 7; i++) {
                ShotInfo.scores[2][i] = stream.readInt();
            }

            NameEntryScreen.playerNames[0] = stream.readUTF();
            NameEntryScreen.playerNames[1] = stream.readUTF();
            savedCount = stream.readInt();
            for (int i = 0; i < savedCount; i++) {
                savedNames[i] = stream.readUTF();
                savedScores[i] = stream.readInt();
                savedCounts[i] = stream.readInt();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
