/*
 * Keys 1 to 3 (codes 49 to 51) start skills 11, 12 or 13 when rage and weapon level allow, and
 * each skill leaves rage at 0. Otherwise they give plain attack 4. While skill 1 runs, input is
 * locked and the arrows cannot turn the player.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpecialAttackTest extends GameTestBase {
	static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51;

	@Test
	public void keysOneToThreeSpendRageOnTheSkillOrElseAttackPlainly() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
		assertEquals("rage 100 is short of 200: a plain attack", 4, pressSeeing(KEY_2));
		assertEquals(100, player.rage);
		// Rage 100 is enough for skill 1; skill 2 is tested later with 200, and skill 3 also needs
		// weapon level 5.
		assertEquals("skill 1", 11, pressSeeing(KEY_1));
		assertEquals(0, player.rage);
		byte facing = player.direction;
		waitFor("skill 1's first frame", () -> GameCanvas.inputLocked);
		hold(LEFT, 60);
		assertEquals("the arrows do nothing while skill 1 runs", facing, player.direction);
		waitFor("skill 1's end", () -> player.animState == 0);
		hold(LEFT, 60);
		assertEquals("then they act again", 2, player.direction);

		player.rage = 300;
		assertEquals("weapon level 1 is short of 5: a plain attack", 4, pressSeeing(KEY_3));
		player.weaponLevel[0] = 5;
		assertEquals("skill 3", 13, pressSeeing(KEY_3));
		assertNotNull("its fire", GameCanvas.fireFrames);
		assertEquals(0, player.rage);
		player.rage = 200;
		assertEquals("skill 2", 12, pressSeeing(KEY_2));
		assertNotNull("its whirl", GameCanvas.skillFrames);
		assertEquals(0, player.rage);
		waitFor("the skill's end", () -> player.animState == 0);
	}
}
