/*
 * On a first run SG1 must hold the defaults with the save flag at 0. After a new game finishes
 * loading, the store still holds one record, and its last byte has become 1.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsStoreTest extends GameTestBase {
	@Test
	public void firstRunStoresTheDefaultsAndSavesRewriteTheOneRecord() throws Exception {
		assertArrayEquals("music, weather, effects on; no save", new byte[] {1, 1, 1, 0}, record("SG1"));
		assertTrue(GameCanvas.weatherOn);
		startNewGame(); // the end of loading saves
		RecordStore rs = RecordStore.openRecordStore("SG1", false);
		assertEquals(1, rs.getNumRecords());
		assertArrayEquals("a save exists", new byte[] {1, 1, 1, 1}, rs.getRecord(1));
		rs.closeRecordStore();
	}
}
