import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays one sound. start() is overridden to play directly, so threaded play goes through
 * playAsync. Nothing plays while saveData[0] is 0.
 */
public class SoundPlayer2 extends Thread {

	public Player player;
	public boolean looping = false;
	/** ループ待ち */
	public boolean loopPending = true;
	/** WAV形式 */
	public static final String WAV_TYPE = "audio/x-wav";
	/** MIDI形式 */
	public static final String MIDI_TYPE = "audio/midi";
	Thread thread;

	/** 音声プレイヤーを作る */
	public SoundPlayer2(String filename, String type) {
		// プレイヤーを作る
		player = createPlayer(filename, type);
	}

	/** プレイヤーを作る */
	private Player createPlayer(String name, String mime) {
		// Returns null when loading fails, which is why every method checks for null.
		Player player = null;
		try {
			// プレイヤーを作る
			player = Manager.createPlayer(
				GameCanvas.commonPak.openStream(name),
				mime
			);
			// 収録
			player.realize();
		} catch (MediaException me) {
			return player;
		} catch (IOException ioe) {
			return player;
		}
		return player;
	}

	/** 再生 */
	public void start() {
		// 設定のチェック
		if (GameCanvas.saveData[0] == 0) {
			// 音なし
			return;
		}
		if (player == null) {
			return;
		}
		try {
			// 再生
			player.start();
		} catch (MediaException me) {
			return;
		}
	}

	private void playWithLoop(boolean looping) {
		// 設定のチェック
		if (GameCanvas.saveData[0] == 0) {
			// 音なし
			return;
		}
		if (player == null) {
			return;
		}
		try {
			// ループ再生
			if (looping && loopPending) {
				// Loops forever. The loop count is set only on the first looping play.
				player.setLoopCount(-1);
				loopPending = false;
			}
			// 再生
			player.start();
		} catch (MediaException me) {}
	}

	public void run() {
		playWithLoop(looping);
	}

	public void playAsync(boolean _looping) {
		looping = _looping;
		// スレッドを作る
		thread = new Thread(this);
		// スレッドを始める
		thread.start();
	}

	/** 止める */
	public void stopPlayback() {
		if (player == null) {
			return;
		}
		try {
			// 止める
			player.stop();
			// Releases resources, which a later start acquires again.
			player.deallocate();
			// 他のスレッドを実行
			Thread.yield();
		} catch (MediaException me) {}
	}

	/** プレイヤーを閉じる */
	public void closePlayer() {
		if (player == null) {
			return;
		}
		// 解放してから閉じる
		player.deallocate();
		player.close();
	}
}
