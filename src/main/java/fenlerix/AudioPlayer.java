/*
 * Loads one voice clip by name from an index and data resource into a static byte array, then
 * plays it as AMR audio. play returns false until a load has succeeded, and before starting it
 * closes any player that is still open, so only one clip sounds at a time.
 */
package fenlerix;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioPlayer {
	private static Player player = null;
	private static byte[] audioData = null;

	public static boolean loadAudio(String clipName) {
		String iIdxFilePath = new String("/res/audio/cide.vix");
		DictDataLoader dataLoader = new DictDataLoader();
		// The final argument 3 is passed through unchanged; a null result leaves audioData null,
		// so play refuses.
		audioData = dataLoader.loadVoiceData(clipName, dataLoader.loadIndex(iIdxFilePath), 3);
		if (audioData == null) {
			return false;
		}
		return true;
	}

	public static boolean play() {
		if (audioData == null) {
			return false;
		}
		ByteArrayInputStream is = new ByteArrayInputStream(audioData);
		try {
			if (is != null) {
				if (player != null && player.getState() != Player.CLOSED) {
					player.close();
					player = null;
				}
				player = Manager.createPlayer(is, "audio/amr");
				player.realize();
				player.prefetch();
				player.start();
				// Exceptions from player setup are only printed, so play still returns true.
				is.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
