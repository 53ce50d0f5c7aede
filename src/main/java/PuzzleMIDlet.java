/*
 * Runs a 4x4 sliding-tile puzzle on a MIDP device. tiles is a grid indexed [column][row] whose one
 * null cell is the blank, and blankPos mirrors that cell. Commands pick a tile set (numbered tiles
 * drawn at run time, or tiles cut from a bundled image), shuffle the board or open the highscore
 * form. BoardCanvas turns arrow keys into moveBlank calls and paints from the same fields. Each
 * tile set records its tiles' hash codes per cell so isSolved can check the grid after every move,
 * and a solved shuffled game leads to a timed alert and possibly a HighscoreForm.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.highscore.HighscoreForm;

/**
 * The sliding puzzle game main
 *
 */
public class PuzzleMIDlet extends MIDlet implements CommandListener {
    private Display display;
    /**
     * Wall-clock milliseconds stored by pauseApp, read by startApp on resume.
     */
    private long pauseTime;
    private long startTime = 0;
    /**
     * Board edge in pixels, reset by each loader: numbers use the shorter canvas side rounded down
     * to a multiple of 4, images use 52 or 80.
     */
    private int boardSize = 80;
    private int tileSize = boardSize/4;
    private Image[][] tiles = new Image[4][4];
    /**
     * Hash code of the tile that belongs in each cell, taken when a tile set is built; isSolved
     * compares the grid against these.
     */
    private int[][] tileHashes = new int[4][4];
    private Random random;
    private BoardCanvas boardCanvas;
    /**
     * Column and row of the blank, kept in step with the null entry of tiles.
     */
    private int[] blankPos = {0,0};
    /**
     * Shuffle has type OK, so commandAction must test for it before its OK branch.
     */
    private Command shuffleCommand = new Command("Shuffle",Command.OK,1);
    private HighscoreForm highscoreScreen;
    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    /**
     * Numbers shares type ITEM with the three image commands, so commandAction tests it first and
     * sends the rest to loadImageTiles by lowercased label, e.g. Fish to /fish80.png.
     */
    private Command numbersCommand = new Command("Numbers", Command.ITEM, 3);
    private Command anchorCommand = new Command("Anchor", Command.ITEM, 3);
    private Command fishCommand = new Command("Fish", Command.ITEM, 3);
    private Command heartCommand = new Command("Heart", Command.ITEM, 3);
    private Command highscoreCommand = new Command("Highscore",Command.SCREEN,4);
    
    /**
     * On first start builds the UI; on resume of a shuffled game pushes startTime forward by the
     * paused span, so the time spent paused is not counted.
     */
    public void startApp() {
        // display doubles as the first-start flag, since initialize is the only place it is set.
        if (display==null) {
            initialize();
        } else if (display!=null && startTime!=0){
            // Example: paused at 10000 ms and resumed at 13000 ms moves startTime 3000 ms later.
            startTime = startTime + ((new Date()).getTime() - pauseTime);
        }
    }
    
    private void initialize() {
        display = Display.getDisplay(this);
        random = new Random();
        // The canvas must exist before loadNumberTiles, which sizes the board from its width and
        // height.
        boardCanvas = new BoardCanvas(this);
        loadNumberTiles();
        boardCanvas.setCommandListener(this);
        boardCanvas.addCommand(exitCommand);
        boardCanvas.addCommand(shuffleCommand);
        boardCanvas.addCommand(numbersCommand);
        boardCanvas.addCommand(anchorCommand);
        boardCanvas.addCommand(fishCommand);
        boardCanvas.addCommand(heartCommand);
        boardCanvas.addCommand(highscoreCommand);
        display.setCurrent(boardCanvas);
    }
    
    public void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }
    
    /**
     * Also called by BoardCanvas when key 7 is pressed; it only stores the time.
     */
    public void pauseApp() {
        pauseTime = (new Date()).getTime();
    }
    
    public void destroyApp(boolean unconditional) {
        
    }
    
    /**
     * Serves both the board canvas and the highscore forms, whose Back (CANCEL) command arrives
     * here too, so the order of the tests decides which command lands where.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.equals(exitCommand)) {
            exitApp();
        } else if (c.equals(shuffleCommand)) {
            shuffle();
        } else if (c.equals(numbersCommand)) {
            loadNumberTiles();
        } else if (c.getCommandType()==Command.ITEM) {
            loadImageTiles(c.getLabel().toLowerCase());
        } else if (c.equals(highscoreCommand) || c.getCommandType()==Command.OK) {
            // Each visit builds a fresh form, which rereads the stored scores.
            highscoreScreen = new HighscoreForm(this);
            display.setCurrent(highscoreScreen);
        } else if (c.getCommandType()==Command.CANCEL) {
            // Back on the form returns to the board and drops the form.
            display.setCurrent(boardCanvas);
            highscoreScreen=null;
        }
    }
    
    /**
     * startTime is the game's start timestamp; a non-zero value is what lets moveBlank report a
     * completion.
     */
    private void shuffle() {
        startTime = (new Date()).getTime();
        // A board that sliding can solve keeps the parity of its order equal to that of the blank's
        // distance from the top left; each swap of two cells flips the first.
        boolean odd = (blankPos[0]+blankPos[1])%2==1;
        // Each cell is swapped with a random cell whose row and column come from the absolute
        // remainder by 3, e.g. nextInt() giving -7 yields 1.
        for (int i=0;i<=3;i++) {
            for (int j=0;j<=3;j++) {
                int ri = Math.abs(random.nextInt()%3);
                int rj = Math.abs(random.nextInt()%3);
                if (ri!=i || rj!=j)
                    odd = !odd;
                Image t = tiles[i][j];
                tiles[i][j] = tiles[ri][rj];
                tiles[ri][rj] = t;
                // After each swap, whichever of the two cells now holds null becomes blankPos.
                if (tiles[ri][rj]==null) {
                    blankPos[0]=ri;
                    blankPos[1]=rj;
                } else if (tiles[i][j]==null) {
                    blankPos[0]=i;
                    blankPos[1]=j;
                }
            }
        }
        // Where the parities differ, swapping two tiles of a column without the blank mends them.
        if (odd != ((blankPos[0]+blankPos[1])%2==1)) {
            // The column after the blank's, wrapping at 4, e.g. a blank in column 3 gives column
            // 0.
            int c = (blankPos[0]+1)%4;
            Image t = tiles[c][0];
            tiles[c][0] = tiles[c][1];
            tiles[c][1] = t;
        }
        // While a game runs, Exit is the only command left on the canvas.
        boardCanvas.removeCommand(shuffleCommand);
        boardCanvas.removeCommand(numbersCommand);
        boardCanvas.removeCommand(anchorCommand);
        boardCanvas.removeCommand(fishCommand);
        boardCanvas.removeCommand(heartCommand);
        boardCanvas.removeCommand(highscoreCommand);
        boardCanvas.repaint();
    }
    
    private void loadNumberTiles() {
        // Example: a 176x208 canvas gives boardSize 176 and tileSize 44.
        if (boardCanvas.getWidth()<boardCanvas.getHeight()) {
            boardSize = (boardCanvas.getWidth()/4)*4;
        } else {
            boardSize = (boardCanvas.getHeight()/4)*4;
        }
        tileSize = boardSize/4;
        
        try {
            for (int i=0; i<=3; i++) {
                for (int j=0; j<=3; j++) {
                    tiles[i][j] = Image.createImage(tileSize,tileSize);
                    // Label i+j*4 numbers the cells row by row from 0, so column 1, row 2 shows 9.
                    tiles[i][j].getGraphics().drawString(String.valueOf(i+j*4), 0,0,Graphics.TOP|Graphics.LEFT);
                    tileHashes[i][j] = tiles[i][j].hashCode();
                }
            }
            // The top-left cell is the blank; blankPos is put back there to match.
            tiles[0][0] = null;
            blankPos = new int[] {0,0};
        } catch (Exception e) {
            e.printStackTrace();
        }
        boardCanvas.repaint();
    }
    
    /**
     * Cuts the 16 tiles from a resource named after the command label and board size, e.g.
     * /anchor52.png when the canvas is under 80 pixels either way.
     */
    private void loadImageTiles(String tileType) {
        try {
            if (boardCanvas.getWidth()<80 || boardCanvas.getHeight()<80) {
                boardSize = 52;
            } else {
                boardSize = 80;
            }
            Image image = Image.createImage("/"+tileType+boardSize+".png");
            tileSize = boardSize/4;
            
            for (int i=0; i<=3; i++) {
                for (int j=0; j<=3; j++) {
                    tiles[i][j] = Image.createImage(tileSize,tileSize);
                    // Anchoring the image's bottom-right corner at ((4-i)*tileSize,
                    // (4-j)*tileSize) shifts it so this tile shows column i, row j; with tileSize
                    // 20, tile (1,2) draws the image from (-20,-40).
                    tiles[i][j].getGraphics().drawImage(image,
                        (4-i)*tileSize,
                        (4-j)*tileSize,
                        Graphics.BOTTOM|Graphics.RIGHT);
                    tileHashes[i][j] = tiles[i][j].hashCode();
                }
            }
            tiles[0][0] = null;
            blankPos = new int[] {0,0};
        } catch (IOException e) {
            e.printStackTrace();
        }
        boardCanvas.repaint();
    }
    
    /**
     * Slides the blank one cell in the key's direction by swapping it with the neighbouring tile;
     * UP lowers the row index and LEFT the column index.
     */
    public void moveBlank(int direction) {
        int[] newBlankPos = new int[2];
        
        switch (direction) {
            case Canvas.UP:
                newBlankPos[0]=blankPos[0];
                newBlankPos[1]=blankPos[1]-1;
                break;
            case Canvas.DOWN:
                newBlankPos[0]=blankPos[0];
                newBlankPos[1]=blankPos[1]+1;
                break;
            case Canvas.LEFT:
                newBlankPos[0]=blankPos[0]-1;
                newBlankPos[1]=blankPos[1];
                break;
            case Canvas.RIGHT:
                newBlankPos[0]=blankPos[0]+1;
                newBlankPos[1]=blankPos[1];
                break;
        }
        
        // A step off the board, such as UP from row 0, is ignored with no repaint.
        if (isValidPosition(newBlankPos)) {
            tiles[blankPos[0]][blankPos[1]] = tiles[newBlankPos[0]][newBlankPos[1]];
            tiles[newBlankPos[0]][newBlankPos[1]] = null;
            blankPos = newBlankPos;
            // Before any shuffle startTime is 0, so sliding tiles back into place gives no alert.
            if (isSolved() && startTime!=0)
                showCompletion();
            boardCanvas.repaint();
        }
    }
    
    /**
     * solved stays true only if no tile's hash differs from the one recorded for its cell; the
     * blank cell is skipped.
     */
    private boolean isSolved() {
        boolean solved = true;
        for (int i=0;i<=3;i++) {
            for (int j=0;j<=3;j++) {
                if (tiles[i][j]!=null && tiles[i][j].hashCode() != tileHashes[i][j])
                    solved=false;
            }
        }
        return solved;
    }
    
    /**
     * Both coordinates must lie in 0..3.
     */
    private boolean isValidPosition(int[] targetPos) {
        return targetPos[0]>=0 && targetPos[0]<=3 &&
                targetPos[1]>=0 && targetPos[1]<=3;
    }
    
    private void showCompletion() {
        // Truncated to whole seconds, e.g. 65400 ms gives 65.
        long duration = ((new Date()).getTime()-startTime)/1000;
        Alert alert = new Alert("Completed","Congratulations, Puzzle completed in "+duration+" seconds",null,AlertType.CONFIRMATION);
        alert.setTimeout(10000);

        // Building the form with the time reads the stored scores that getLowestScore then
        // compares against.
        highscoreScreen = new HighscoreForm(this, (int)duration);
        System.out.println("completed at "+duration+" sec");
        // Only a time strictly better than the fifth entry opens the name form, once the alert is
        // dismissed or times out; otherwise the alert stays.
        if (highscoreScreen.getLowestScore()>duration)
            display.setCurrent(alert, highscoreScreen);
        else {
            display.setCurrent(alert);
            highscoreScreen=null;
        }
    }
    
  /**
   * Paints the board from the MIDlet's fields and forwards arrow game actions to moveBlank.
   */
  static class BoardCanvas extends Canvas {
        private final PuzzleMIDlet owner;
        
        public BoardCanvas(PuzzleMIDlet puzzleMIDlet) {
            owner = puzzleMIDlet;
        }
        
        protected void keyPressed(int keyCode) {
            int gameAction = getGameAction(keyCode);
            
            // Game actions are tested first, so a key that the device maps to a direction moves
            // the blank instead of reaching the key 7 test.
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN ||
                gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                owner.moveBlank(gameAction);
            } else if (keyCode == Canvas.KEY_NUM7) {
                owner.pauseApp();
            } else {
                System.out.println("keycode="+keyCode);
            }
        }
        
        protected void paint(Graphics g) {
            // The whole canvas is cleared to white first, since only non-null tiles are drawn.
            g.setColor(255,255,255);
            g.fillRect(0,0,getWidth(),getHeight());
            
            for (int i=0;i<=3;i++) {
                for (int j=0;j<=3;j++) {
                    // Cell (i, j) is drawn at x = i*tileSize, y = j*tileSize, so the first index
                    // is the column.
                    if (owner.tiles[i][j]!=null)
                        g.drawImage(owner.tiles[i][j], i*owner.tileSize,j*owner.tileSize, Graphics.TOP | Graphics.LEFT);
                }
            }
            
            g.setColor(0,0,0);
            // A dotted black outline marks the blank cell.
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(owner.blankPos[0]*owner.tileSize, owner.blankPos[1]*owner.tileSize, owner.tileSize, owner.tileSize);
        }
        
    }

}
