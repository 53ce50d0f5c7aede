/*
 * Holds one highscore record's name, score in seconds and record-store id, and converts it to and
 * from the text id|name|score that HighscoreForm stores.
 */
package game.highscore;

/**
 * Class to keep a record of highscore entries
 */
class HighscoreEntry {
	private String name;
	private int score;
	private int recordId;
	
	public HighscoreEntry() {	}
	
	public HighscoreEntry(String name, int score) {
		super();
		this.name = name;
		this.score = score;
	}
	
	/**
	 * Example: "3|ABC|  42" gives id 3, name ABC and score 42.
	 */
	public HighscoreEntry(String str) {
		int pipe1 = str.indexOf('|');
		int pipe2 = str.lastIndexOf('|');
		name = str.substring(pipe1+1,pipe2);
		score = Integer.parseInt(str.substring(pipe2+1).trim());
		recordId = Integer.parseInt(str.substring(0,pipe1));
	}

	public String getName() {
		return name;
	}
	
	public int getScore() {
		return score;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}
	
	/**
	 * Scores under 1000 are padded to four characters, e.g. 7 becomes three spaces then 7.
	 */
	public String toString() {
		String paddedScore="";
		if (getScore()<10) 
			paddedScore="   "+getScore();
		else if (getScore()<100)
			paddedScore="  "+getScore();
		else if (getScore()<1000)
			paddedScore=" "+getScore();

		return recordId+"|"+getName()+"|"+paddedScore;
	}
}
