/*
 * Keeps the five best (lowest) completion times in the RMS store "highscore" and seeds it with
 * five AAA entries on first use. One constructor lists the sorted table with a champion ticker and
 * a Back command handled by the caller's listener. The other takes a new time and, when it beats
 * the fifth entry, offers a three-character name field. OK on that field inserts the entry, sorts,
 * writes all five records back, then turns the form into the listing and hands commands back to
 * the caller.
 */
package game.highscore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Highscore form that is displayed when hitting the highscore button during game
 *
 * Stores the five highscores in the rms record store
 */
public class HighscoreForm extends Form implements CommandListener {
    HighscoreEntry[] entries;
    /**
     * Record ids in load order; saveRecords writes the sorted entries into these same ids by
     * position.
     */
    int[] recordIds = new int[5];
    CommandListener listener;
    Command backCommand;
    Command okCommand;
    TextField nameField;
    int score;
    
    public HighscoreForm(CommandListener commandListener){
        super("highscore");
        listener = commandListener;
        this.setCommandListener(commandListener);
        backCommand = new Command("Back",Command.CANCEL,1);
        this.addCommand(backCommand);
        entries = loadRecords();
        sortEntries();
        for (int i=0; i<5; i++) {
            this.append(entries[i].getName() + " " + entries[i].getScore() + "\n");
        }
        this.setTicker(new Ticker("** Champion "+entries[0].getName()+ " " +entries[0].getScore()+" sec **"));

    }
    
    /**
     * If the time does not beat the fifth entry, the form gets no items or commands and the caller
     * shows only the alert.
     */
    public HighscoreForm(CommandListener commandListener, int newScore){
        super("highscore");
        listener = commandListener;
        this.score = newScore;
        entries = loadRecords();
        sortEntries();
        
        // The new time must be strictly lower; a time equal to the fifth entry does not qualify.
        if (entries[4].getScore()>newScore) {
            nameField = new TextField("Name","",3,TextField.ANY);
            okCommand = new Command("OK", Command.OK, 1);
            this.append(nameField);
            this.addCommand(okCommand);
            this.setCommandListener(this);
        }
    }

    /**
     * Walks the ranks carrying each displaced entry downward, with slot 4 as scratch; e.g.
     * inserting 25 into 10,20,30,40,50 gives 10,20,25,30,40 and drops 50.
     */
    public void insertEntry(HighscoreEntry entry) {
        for(int i=0; i<5; i++) {
            if (entry.getScore()<entries[i].getScore()) {
                entries[4] = entries[i];
                entries[i] = entry;
                entry = entries[4];
            }
        }
        
    }

    public int getLowestScore(){
        return entries[4].getScore();
    }

    /**
     * Exchange sort, ascending by score, so entries[0] is the fastest time and entries[4] the
     * slowest kept.
     */
    private HighscoreEntry[] sortEntries() {
    	for (int i=0; i<4; i++) {
            for (int ii=i; ii<5; ii++) {
                if (entries[i].getScore()>entries[ii].getScore()) {
                    HighscoreEntry tmpEntry = entries[i];
                    entries[i] = entries[ii];
                    entries[ii] = tmpEntry;
                }
            }
    	}
        return entries;
    }

    private void saveRecords(){
        try {
            // Opened without create, so it relies on loadRecords having made the store; setRecord
            // overwrites the five existing ids instead of adding records.
            RecordStore rs = RecordStore.openRecordStore("highscore", false);
            for (int i=0; i<5; i++) {
                entries[i].setRecordId(recordIds[i]);
                    byte[] data = entries[i].toString().getBytes();
                    rs.setRecord(recordIds[i], data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private HighscoreEntry[] loadRecords() {
        HighscoreEntry[] entries = new HighscoreEntry[5];
        try {
            RecordStore rs = RecordStore.openRecordStore("highscore", true);
            if (rs.getNumRecords()==0) {
                for (int i=0; i<5; i++) {
                    // Seed times are 444, 555, 666, 777 and 888 seconds.
                    entries[i] = new HighscoreEntry("AAA", (i+4)*111);
                    // getNextRecordID gives the id that the following addRecord assigns, so the
                    // stored text carries its own id.
                    entries[i].setRecordId(rs.getNextRecordID());
                    byte[] data = entries[i].toString().getBytes();
                    recordIds[i] = rs.addRecord(data, 0, data.length);
                }
            } else {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                System.out.println("number of records ="+rs.getNumRecords());
                int i=0;
                // Each stored text carries its id, which fills recordIds in enumeration order.
                while (re.hasNextElement()) {
                    entries[i] = new HighscoreEntry(new String(re.nextRecord()));
                    recordIds[i] = entries[i].getRecordId();
                    i++;
                }
                re.destroy();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entries;
    }

    public void commandAction(Command c, Displayable d) {
        // Only OK reaches here, since this form is its own listener only while the name field is
        // shown.
        insertEntry(new HighscoreEntry(nameField.getString(), score));
        sortEntries();
        saveRecords();
        for (int i=0; i<this.size(); i++)
            this.delete(i);
        this.removeCommand(okCommand);
        okCommand = null;
        nameField = null;
        // The caller's listener takes over again, so the new Back command returns to the board.
        this.setCommandListener(listener);
        backCommand = new Command("Back",Command.CANCEL,1);
        this.addCommand(backCommand);
        for (int i=0; i<5; i++) {
            this.append(entries[i].getName() + " " + entries[i].getScore() + "\n");
        }
        this.setTicker(new Ticker("** Champion "+entries[0].getName()+ " " +entries[0].getScore()+" sec **"));
    }
    
}
