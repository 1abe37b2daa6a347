/*
 * Keeps the game's persistent data in memory and mirrors it into the record store "main_game",
 * addressing its records by the fixed IDs 1 to 5. The constructor either creates all five records
 * with defaults when the store is empty, or reads back best times, saved game, settings and player
 * name and e-mail. High scores are read later, and only on demand, by loadHighScores. Each save
 * method serializes its fields, overwrites one record with setRecord and closes the store again,
 * and every store error is printed and swallowed.
 */
package TelvaDex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/*
 * Records in "main_game": 1 best times, 2 saved game, 3 high scores,
 * 4 Turbo cup and Extra effect settings, 5 player name and e-mail.
 */
public final class HighScoreStore
{
	/**
	 * Number of best-time slots; it sizes times and record 1, which holds exactly this many ints.
	 */
	int slotCount = 30;
	/**
	 * Best time per slot, with -1 meaning the slot has no recorded time.
	 */
	int[] times;
	int lastOpenLevel;
	int currentLevel;

	/**
	 * Saved-game state, written to record 2 only by saveGameState(true) and read back by the
	 * constructor in the same order.
	 */
	int savedBallX;
	int savedBallY;
	int savedBallVelX;
	int savedBallVelY;
	boolean keyTaken;
	long playTime;
	String playerName = null;
	String playerEmail = null;

	boolean turboCupOn = false;
	boolean extraEffectOn = true;

	/**
	 * Ten high-score entries; null means not yet loaded, which is what lets loadHighScores read
	 * record 3.
	 */
	String names[] = null;
	int scores[] = null;


	/**
	 * Nulling both arrays makes the next loadHighScores reread record 3, and makes saveHighScores
	 * do nothing until then.
	 */
	public final void clearHighScores()
	{
		this.scores = null;
		this.names = null;
	}

	/**
	 * Fills ten entries from text of the form name,score; repeated. For "Ann,120; Bob,95;" the
	 * comma gives Ann, the semicolon gives 120, and the rest is trimmed to "Bob,95;" and parsed
	 * the same way, leaving slots 2 to 9 as Nobody with -1. Parsing stops where a comma or
	 * semicolon is missing or sits at position 0, and a half-read name there is overwritten by the
	 * padding.
	 */
	public final boolean parseHighScores(String string)
	{
		this.names = new String[10];
		this.scores = new int[10];
		int i = 0;
		boolean more = true;
		for (;;)
		{
			if ((string.length() <= 0) || (i >= 10) || (!more)) {
				break;
			}
			int j;
			if ((j = string.indexOf(",")) > 0)
			{
				this.names[i] = string.substring(0, j);
				string = string.substring(j + 1).trim();
			}
			else
			{
				more = false;
			}
			int k;
			if (more && (k = string.indexOf(";")) > 0)
			{
				// Non-numeric score text makes Integer.valueOf throw NumberFormatException out of
				// this method, leaving the arrays partly filled.
				this.scores[i] = Integer.valueOf(string.substring(0, k));
				i++;
				string = string.substring(k + 1).trim();
			}
			else
			{
				more = false;
			}
		}
		for (int j = i; j < 10; j++)
		{
			this.names[j] = "Nobody";
			this.scores[j] = -1;
		}
		return true;
	}

	/**
	 * Writes each entry as a length byte, the name as two-byte chars and a four-byte score, the
	 * layout loadHighScores reads back. A name's length must fit a signed byte, up to 127, because
	 * it is read back with readByte.
	 */
	public final void saveHighScores()
	{
		RecordStore store = null;
		if (this.names == null) {
			return;
		}
		if (this.scores == null) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			store = RecordStore.openRecordStore("main_game", true);
			try
			{
				for (int i = 0; i < 10; i++) {
					// Entries left null by a partial load are stored as Nobody with -1.
					if (this.names[i] == null)
					{
						String name = "Nobody";
						out.writeByte(name.length());
						out.writeChars(name);
						out.writeInt(-1);
					}
					else
					{
						out.writeByte(this.names[i].length());
						out.writeChars(this.names[i]);
						out.writeInt(this.scores[i]);
					}
				}
				byte[] data = bytes.toByteArray();
				// setRecord needs record 3 to exist already; the constructor creates it on first
				// run.
				store.setRecord(3, data, 0, data.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Record 4 is two booleans: Turbo cup on, then Extra effect on.
	 */
	public final void saveSettings()
	{
		RecordStore store = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			store = RecordStore.openRecordStore("main_game", true);
			try
			{
				out.writeBoolean(this.turboCupOn);
				out.writeBoolean(this.extraEffectOn);

				byte[] data = bytes.toByteArray();
				store.setRecord(4, data, 0, data.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public final void loadHighScores()
	{
		// Reads only when neither array exists, so a parsed or already loaded list is not
		// replaced; call clearHighScores first to force a reread.
		if ((this.names != null) || (this.scores != null)) {
			return;
		}
		this.names = new String[10];
		this.scores = new int[10];
		RecordStore store = null;
		DataInputStream in = null;
		try
		{
			store = RecordStore.openRecordStore("main_game", true);
			try
			{
				byte[] data = store.getRecord(3);
				in = new DataInputStream(new ByteArrayInputStream(data));
				// If reading fails midway, later entries keep null names and 0 scores.
				for (int i = 0; i < 10; i++)
				{
					char[] chars = new char[in.readByte()];
					for (int j = 0; j < chars.length; j++) {
						chars[j] = in.readChar();
					}
					this.names[i] = new String(chars);
					// long names are cut for display
					if (this.names[i].length() > 15) {
						// A 20-char name becomes its first 14 chars plus "...", 17 chars in all;
						// names of up to 15 chars stay whole.
						this.names[i] = this.names[i].substring(0, 14) + "...";
					}
					this.scores[i] = in.readInt();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	public HighScoreStore()
	{
		this.times = new int[this.slotCount];

		this.lastOpenLevel = 0;
		this.currentLevel = 0;

		RecordStore store = null;
		DataInputStream in = null;
		try
		{
			store = RecordStore.openRecordStore("main_game", true);
			// An empty store is treated as the first run. addRecord on a new store hands out IDs 1
			// to 5 in call order, which is what lines up the fixed record numbers used elsewhere.
			if (store.getNumRecords() == 0)
			{
				// first run: create all records with default values
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				try
				{
					for (int i = 0; i < this.slotCount; i++)
					{
						this.times[i] = -1;
						out.writeInt(this.times[i]);
					}
					byte[] data = bytes.toByteArray();
					store.addRecord(data, 0, data.length);
					bytes.reset();

					// A lone false flag, the same bytes saveGameState(false) writes, meaning no
					// saved game.
					out.writeBoolean(false);
					data = bytes.toByteArray();
					store.addRecord(data, 0, data.length);
					bytes.reset();

					String name = "Nobody";
					for (int i = 0; i < 10; i++)
					{
						out.writeByte(name.length());
						out.writeChars(name);
						out.writeInt(-1);
					}
					data = bytes.toByteArray();
					store.addRecord(data, 0, data.length);
					bytes.reset();


					out.writeBoolean(this.turboCupOn);
					out.writeBoolean(this.extraEffectOn);
					data = bytes.toByteArray();
					store.addRecord(data, 0, data.length);
					bytes.reset();


					// Two zero lengths mean no player name and no e-mail.
					out.writeByte(0);
					out.writeByte(0);
					data = bytes.toByteArray();
					store.addRecord(data, 0, data.length);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						out.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				try
				{
					byte[] timesData = store.getRecord(1);
					in = new DataInputStream(new ByteArrayInputStream(timesData));
					for (int j = 0; j < this.slotCount; j++)
					{
						this.times[j] = in.readInt();
						if (this.times[j] >= 0)
						{
							// Resumes one past the last played slot, capped at the last slot.
							// Example: times 50,-1,40,-1,... give lastOpenLevel 3.
							this.lastOpenLevel = (j + 1);
							if (this.lastOpenLevel >= this.slotCount) {
								this.lastOpenLevel = (this.slotCount - 1);
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				in = null;
				try
				{
					byte[] gameData = store.getRecord(2);
					in = new DataInputStream(new ByteArrayInputStream(gameData));
					// When the flag is false the saved-game fields keep their defaults and
					// hasSavedGame stays false.
					if (in.readBoolean())
					{
						this.hasSavedGame = true;
						this.currentLevel = in.readInt();
						this.savedBallX = in.readInt();
						this.savedBallY = in.readInt();
						this.savedBallVelX = in.readInt();
						this.savedBallVelY = in.readInt();
						this.keyTaken = in.readBoolean();
						this.playTime = in.readLong();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				in = null;
				try
				{
					byte[] settingsData = store.getRecord(4);
					in = new DataInputStream(new ByteArrayInputStream(settingsData));
					this.turboCupOn = in.readBoolean();
					this.extraEffectOn = in.readBoolean();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				in = null;
				try
				{
					byte[] namesData = store.getRecord(5);
					in = new DataInputStream(new ByteArrayInputStream(namesData));
					int k;
					// A leading length of 0 means no name. Otherwise the name is followed by the
					// e-mail's length and chars.
					if ((k = in.readByte()) != 0)
					{
						char[] nameChars = new char[k];
						for (int i = 0; i < nameChars.length; i++) {
							nameChars[i] = in.readChar();
						}
						this.playerName = new String(nameChars);

						// The e-mail length is read only after a non-zero name length, matching
						// what saveNames writes.
						char[] emailChars = new char[in.readByte()];
						for (int i = 0; i < emailChars.length; i++) {
							emailChars[i] = in.readChar();
						}
						this.playerEmail = new String(emailChars);
					}
					else {
						// An empty stored name cannot be told apart from no name, so it also loads
						// as null.
						this.playerEmail = null;this.playerName = null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Averages only the leading run of recorded slots: times 50, 70, -1, 40 give (50+70)/2 = 60 by
	 * integer division, and the 40 is ignored. Returns -1 when slot 0 has no time.
	 */
	public final int averageTime()
	{
		int total = 0;
		int count = 0;
		// averages the recorded times up to the first unplayed slot
		for (int k = 0; k < this.slotCount && this.times[k] != -1; k++)
		{
			total += this.times[k];

			count++;
		}
		if (count == 0) {
			return -1;
		}
		return total / count;
	}

	/**
	 * Writes record 5 in the layout the constructor reads: name length and chars, then e-mail
	 * length and chars, or two zero bytes for no name.
	 */
	public final void saveNames()
	{
		RecordStore store = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			store = RecordStore.openRecordStore("main_game", true);
			try
			{
				// A non-null playerName needs a non-null playerEmail, or record 5 is not rewritten.
				if (this.playerName != null)
				{
					out.writeByte(this.playerName.length());
					out.writeChars(this.playerName);
					out.writeByte(this.playerEmail.length());
					out.writeChars(this.playerEmail);
				}
				else
				{
					out.writeByte(0);
					out.writeByte(0);
				}
				byte[] data = bytes.toByteArray();
				store.setRecord(5, data, 0, data.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the lower time for the current level, then clears the saved game. currentLevel must be within
	 * 0..slotCount-1.
	 */
	public final void recordTime(int time)
	{
		// The -1 check is needed because an unplayed slot's -1 is lower than any real time. A time
		// of 80 replaces a stored 95, but a stored 60 stays.
		if ((time < this.times[this.currentLevel]) || (this.times[this.currentLevel] == -1)) {
			this.times[this.currentLevel] = time;
		}
		// Times are saved and the saved game is cleared even when the time was not better.
		saveTimes();
		saveGameState(false);
		// Moves lastOpenLevel to the next slot only when that slot has no time yet; on the last
		// slot it is left unchanged.
		if ((this.currentLevel < this.slotCount - 1) &&
				(this.times[(this.currentLevel + 1)] == -1)) {
			this.lastOpenLevel = (this.currentLevel + 1);
		}
		if (this.lastOpenLevel > this.slotCount - 1) {
			this.lastOpenLevel = (this.slotCount - 1);
		}
	}

	/**
	 * A false argument writes only the flag, which is how recordTime clears the saved game. A true
	 * one appends level, ball position and velocity, key flag and play time in the order the
	 * constructor reads them.
	 */
	public final void saveGameState(boolean saved)
	{
		RecordStore store = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			store = RecordStore.openRecordStore("main_game", true);
			try
			{
				out.writeBoolean(saved);
				if (saved)
				{
					out.writeInt(this.currentLevel);
					out.writeInt(this.savedBallX);
					out.writeInt(this.savedBallY);
					out.writeInt(this.savedBallVelX);
					out.writeInt(this.savedBallVelY);
					out.writeBoolean(this.keyTaken);
					out.writeLong(this.playTime);
				}
				byte[] data = bytes.toByteArray();
				store.setRecord(2, data, 0, data.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rewrites all slotCount times into record 1, four bytes each, so the constructor's read loop
	 * finds the same count.
	 */
	public final void saveTimes()
	{
		RecordStore store = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			store = RecordStore.openRecordStore("main_game", true);
			try
			{
				for (int i = 0; i < this.slotCount; i++) {
					out.writeInt(this.times[i]);
				}
				byte[] data = bytes.toByteArray();
				store.setRecord(1, data, 0, data.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this default does not undo the
	 * constructor setting it true.
	 */
	boolean hasSavedGame = false;

}
