/*
 * Tests that run PuzzleMIDlet in MicroEmulator's headless host and drive it through DisplayAccess
 * with key presses and commands, as a user would. They check the sorted command labels, the board
 * painted into an offscreen image, alert and form text, and the records of the "highscore" store.
 * Reflection reaches the MIDlet's tiles, blankPos, random, startTime and pauseTime fields to set
 * up known or timed states that play alone cannot reach. Every press and choose ends in settle(),
 * so each assertion sees the display after the host's event thread has caught up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Each test starts the game afresh in MicroEmulator's headless host, with an empty in-memory
 * record store, and drives it with keys and commands as the device does.
 */
public class PuzzleMIDletTest {
    /**
     * Board cells read left to right, then top to bottom, with 0 for the blank at the top left.
     */
    private static final int[] SOLVED = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Serves both as the mask that strips alpha from pixels and as the colour of empty background.
     */
    private static final int WHITE = 0xFFFFFF;

    private PuzzleMIDlet midlet;
    private DisplayAccess host;

    @Before
    public void start() throws Exception {
        // The system class loader makes the MIDlet's class the same PuzzleMIDlet the test casts to
        // and reflects on.
        Headless.main(new String[] {"--usesystemclassloader", "PuzzleMIDlet"});
        midlet = (PuzzleMIDlet) MIDletBridge.getCurrentMIDlet();
        host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Waits until startApp's setCurrent has taken effect, so getCurrent returns the board
        // canvas.
        settle();
    }

    @Test
    public void startShowsTheNumberedBoardAndItsCommands() {
        // labels() sorts the labels, so this check does not depend on the order the commands were
        // added.
        assertEquals("[Anchor, Exit, Fish, Heart, Highscore, Numbers, Shuffle]", labels());
        assertTrue(shows(SOLVED));
    }

    @Test
    public void directionKeysMoveTheBlankButNotOffTheBoard() throws Exception {
        // UP from the top row is ignored, then DOWN moves the blank to the cell below (tile 4 goes
        // up) and RIGHT moves it on to index 5 (tile 5 goes left).
        press(Canvas.UP);
        assertTrue(shows(SOLVED));
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        assertTrue(shows(4, 1, 2, 3, 5, 0, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
    }

    @Test
    public void themesRebuildTheTilesFromTheirPictureWithTheBlankAtTheTopLeft() throws Exception {
        // Moving the blank first shows that choosing a theme resets the board, not just the
        // pictures.
        press(Canvas.RIGHT);
        choose("Fish");
        // The 176-pixel canvas takes the 80-pixel art, cut into 20-pixel tiles.
        int[] art = pixels(Image.createImage("/fish80.png"));
        int[] board = paint();
        int width = host.getCurrent().getWidth();
        // Pixel (30,10) lies in the second tile of the top row and keeps the art, pixel (10,10) is
        // inside the blank cell, and pixel (100,10) lies past the 80 pixels of art.
        assertEquals(art[30], board[10 * width + 30]);
        assertEquals(WHITE, board[10 * width + 10]);
        assertTrue(outlined(board, 0, 20));
        assertEquals(WHITE, board[10 * width + 100]);
        choose("Numbers");
        assertTrue(shows(SOLVED));
        press(Canvas.RIGHT);
        assertTrue(shows(1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
    }

    @Test
    public void shuffleMixesTheTilesIntoASolvableBoardAndLeavesOnlyExit() throws Exception {
        // tiles is indexed [column][row], so this loop lists them in solved board order, with the
        // blank's entry first.
        Image[][] tiles = (Image[][]) field("tiles").get(midlet);
        List<Image> home = new ArrayList<>();
        for (int j = 0; j < 4; j++)
            for (int i = 0; i < 4; i++)
                home.add(tiles[i][j]);
        // With this seed the swaps alone leave an odd permutation that no sliding can solve.
        field("random").set(midlet, new Random(1));
        choose("Shuffle");
        // After a shuffle only Exit is left, so no other command can run mid-game.
        assertEquals("[Exit]", labels());
        assertFalse(shows(SOLVED));
        // Sliding keeps the parity of the tiles' order equal to that of the blank's distance from
        // the top left.
        int[] blank = (int[]) field("blankPos").get(midlet);
        // Example: after one RIGHT from solved, the blank is at (1,0) and tile 1 now comes before
        // the blank, one inversion, so the sum 1 + 1 = 2 is even.
        int parity = blank[0] + blank[1];
        for (int a = 0; a < 16; a++)
            for (int b = a + 1; b < 16; b++)
                if (home.indexOf(tiles[a % 4][a / 4]) > home.indexOf(tiles[b % 4][b / 4]))
                    parity++;
        assertEquals(0, parity % 2);
    }

    @Test
    public void finishNotBetterThanTheFifthShowsTheTimeOnly() throws Exception {
        // Seeded scores run from 444 to 888, so a 1000-second finish does not reach the list.
        shuffleToLastMove(1000);
        press(Canvas.LEFT);
        assertEquals("Congratulations, Puzzle completed in 1000 seconds", ((Alert) host.getCurrent()).getString());
    }

    @Test
    public void nameForABetterTimeIsStoredAndListed() throws Exception {
        shuffleToLastMove(0);
        press(Canvas.LEFT);
        // OK dismisses the Congratulations alert, which hands on to the name form.
        choose("OK");
        Form form = (Form) host.getCurrent();
        ((TextField) form.get(0)).setString("BOB");
        choose("OK");
        // The same Form object now holds the list, with BOB first and AAA 888 pushed off the five
        // places.
        assertEquals("BOB 0\nAAA 444\nAAA 555\nAAA 666\nAAA 777\n", text(form));
        assertEquals("** Champion BOB 0 sec **", form.getTicker().getString());
        // The stored strings sort by name, not score; the score is right-aligned in four
        // characters.
        assertEquals("[|AAA| 444, |AAA| 555, |AAA| 666, |AAA| 777, |BOB|   0]", stored());
        choose("Back");
        assertTrue(host.getCurrent() instanceof Canvas);
    }

    @Test
    public void highscoreListsTheSeededEntriesBestFirst() throws Exception {
        // The first time seeds the empty store, the second reads the entries back from it.
        for (int i = 0; i < 2; i++) {
            choose("Highscore");
            Form form = (Form) host.getCurrent();
            assertEquals("AAA 444\nAAA 555\nAAA 666\nAAA 777\nAAA 888\n", text(form));
            assertEquals("** Champion AAA 444 sec **", form.getTicker().getString());
            choose("Back");
            // Back returns each time to the board canvas.
            assertTrue(host.getCurrent() instanceof Canvas);
        }
    }

    @Test
    public void timePausedByTheHostIsNotCounted() throws Exception {
        shuffleToLastMove(2000);
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        Field pauseTime = field("pauseTime");
        // Moving pauseTime back 1000 seconds makes the pause look that long, so the finish reports
        // 2000 − 1000 = 1000 seconds.
        pauseTime.setLong(midlet, pauseTime.getLong(midlet) - 1000 * 1000L);
        access.startApp();
        press(Canvas.LEFT);
        assertEquals("Congratulations, Puzzle completed in 1000 seconds", ((Alert) host.getCurrent()).getString());
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        // No settle here: the MIDlet ends, so this polls for up to 100 × 50 ms = 5 seconds for the
        // bridge to drop it.
        host.commandAction(command("Exit"), host.getCurrent());
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(50);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * Shuffles, then lays the tiles one Left from solved as if the game had been started
     * playedSeconds ago; Shuffle is random, so that is the only way to a known last move.
     */
    private void shuffleToLastMove(long playedSeconds) throws Exception {
        // The column arrays are cloned because the MIDlet keeps these same arrays and Shuffle may
        // move the Images inside them.
        Image[][] tiles = (Image[][]) field("tiles").get(midlet);
        Image[][] home = new Image[4][];
        for (int i = 0; i < 4; i++)
            home[i] = tiles[i].clone();
        // Choosing Shuffle puts the MIDlet into its playing state; the board is then overwritten
        // in place below.
        choose("Shuffle");
        for (int i = 0; i < 4; i++)
            System.arraycopy(home[i], 0, tiles[i], 0, 4);
        // Tile 1 goes to the top-left corner and the blank to (1,0), giving 1,0,2,3,… so one LEFT
        // solves the board.
        tiles[0][0] = home[1][0];
        tiles[1][0] = null;
        field("blankPos").set(midlet, new int[] {1, 0});
        Field startTime = field("startTime");
        // Times are in milliseconds, so seconds are scaled by 1000.
        startTime.setLong(midlet, startTime.getLong(midlet) - playedSeconds * 1000);
    }

    private Field field(String name) throws NoSuchFieldException {
        Field field = PuzzleMIDlet.class.getDeclaredField(name);
        // Lets the tests read and write fields that are not public.
        field.setAccessible(true);
        return field;
    }

    /**
     * Waits until the host's event thread has handled all that was sent to it before, and then
     * the setCurrent calls that those events made in turn.
     */
    private void settle() throws InterruptedException {
        // The first round waits for events already queued, the second for the calls those events
        // queued in turn; a 10-second timeout fails the test.
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    private void press(int gameAction) throws InterruptedException {
        // The host expects device key codes, so the game action is mapped through the current
        // canvas.
        int code = ((Canvas) host.getCurrent()).getKeyCode(gameAction);
        host.keyPressed(code);
        // Releasing too sends the canvas a full press and release.
        host.keyReleased(code);
        settle();
    }

    private void choose(String label) throws InterruptedException {
        host.commandAction(command(label), host.getCurrent());
        settle();
    }

    private Command command(String label) {
        Vector commands = host.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.get(i)).getCommand();
            if (command.getLabel().equals(label))
                return command;
        }
        // fail throws, so the null return is only there for the compiler.
        fail("no command " + label + " among " + labels());
        return null;
    }

    private String labels() {
        List<String> labels = new ArrayList<>();
        for (Object command : host.getCurrentUI().getCommandsUI())
            labels.add(((CommandUI) command).getCommand().getLabel());
        Collections.sort(labels);
        return labels.toString();
    }

    private static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
            text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    /** The records of the "highscore" store, each without its leading record id, sorted. */
    private static String stored() throws Exception {
        List<String> records = new ArrayList<>();
        // With false, the store is opened but not created, so a missing store raises an exception.
        RecordStore store = RecordStore.openRecordStore("highscore", false);
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement(); ) {
            String record = new String(e.nextRecord());
            // Everything from the first '|' is kept, dropping the record id, which depends on
            // insertion history.
            records.add(record.substring(record.indexOf('|')));
        }
        store.closeRecordStore();
        Collections.sort(records);
        return records.toString();
    }

    private int[] paint() {
        Canvas canvas = (Canvas) host.getCurrent();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ((PuzzleMIDlet.BoardCanvas) canvas).paint(image.getGraphics());
        return pixels(image);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= WHITE;
        return rgb;
    }

    /**
     * Whether the painted board shows these numbered tiles, left to right then top to bottom, 0
     * standing for the blank with its outline.
     */
    private boolean shows(int... numbers) {
        int width = host.getCurrent().getWidth();
        // Cells are a quarter of the shorter side; for example, a 176-pixel shorter side gives
        // 44-pixel cells.
        int tile = Math.min(width, host.getCurrent().getHeight()) / 4;
        int[] board = paint();
        for (int cell = 0; cell < 16; cell++) {
            // A fresh mutable image is white, so the expected cell is the number drawn at its top
            // left in the default font, or plain white for the blank.
            Image expected = Image.createImage(tile, tile);
            if (numbers[cell] != 0)
                expected.getGraphics().drawString(String.valueOf(numbers[cell]), 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] want = pixels(expected);
            // Index of the cell's top-left pixel; for example, cell 5 with 44-pixel cells is row
            // 1, column 1, so 44·width + 44.
            int corner = cell / 4 * tile * width + cell % 4 * tile;
            // The one-pixel border of each cell is skipped, so edges and the blank's outline don't
            // affect the match.
            for (int x = 1; x < tile - 1; x++)
                for (int y = 1; y < tile - 1; y++)
                    if (board[corner + y * width + x] != want[y * tile + x])
                        return false;
            // The blank must also show its outline, or a plain white cell would pass.
            if (numbers[cell] == 0 && !outlined(board, corner, tile))
                return false;
        }
        return true;
    }

    /** Whether the top edge of the cell whose corner is at that pixel has the blank's outline. */
    private static boolean outlined(int[] board, int corner, int tile) {
        // The first non-white pixel on the inner part of the top edge counts as the outline; an
        // all-white edge returns false.
        for (int x = 1; x < tile - 1; x++)
            if (board[corner + x] != WHITE)
                return true;
        return false;
    }
}
