/*
 * Checks how much health applyPlayerAttack takes from a unit for each player action, and that NPCs
 * and dying units take none. It also checks that zero health does not yet end the run and what a
 * boss's hit costs the player. All tests share the one run started before the class, so each puts
 * back what it changed.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Damage and death rules: applyPlayerAttack, the monsters' hits and the death threshold. */
public class DamageRulesTest extends GameTestBase {
	@BeforeClass
	public static void play() {
		startNewGame();
	}

	/** Health the unit loses to one pass of applyPlayerAttack, set on the player in that action, maybe in a warning square. */
	static int hit(Unit target, int action, boolean warned) {
		PlayerAvatar player = GameCanvas.player;
		int[] lost = new int[1];
		onEventThread(() -> {
			int x = target.posX, y = target.posY, health = target.health;
			// The target is moved 10 pixels up and left of the player so that the attack can reach
			// it; its old position is restored afterwards so later tests find it where the map put
			// it.
			target.posX = player.posX - 10;
			target.posY = player.posY - 10;
			// The first warning square is put on the target's tile (pixels divided by 16), so
			// showWarnings alone decides whether that square's damage applies.
			GameCanvas.warnX[0] = target.posX / 16;
			GameCanvas.warnY[0] = target.posY / 16;
			GameCanvas.showWarnings = warned;
			player.animState = (byte) action;
			game.applyPlayerAttack();
			// Resetting the action and the warnings right away limits them to this one pass of
			// applyPlayerAttack.
			player.animState = 0;
			GameCanvas.showWarnings = false;
			lost[0] = health - target.health;
			target.posX = x;
			target.posY = y;
		});
		return lost[0];
	}

	@Test
	public void aHitDealsHalfTheAttackLessArmourAndMoreInSkills() {
		Unit boss = unit(15); // armour 4, the player's attack 45
		// With attack 45, half is 22 after integer division, and armour 4 leaves 18; actions 11,
		// 12 and 13 add 5, 10 and 15 before the armour is taken off.
		assertEquals(22 - 4, hit(boss, 4, false));
		assertEquals(22 + 5 - 4, hit(boss, 11, false));
		assertEquals(22 + 10 - 4, hit(boss, 12, false));
		assertEquals(22 + 15 - 4, hit(boss, 13, false));
		assertEquals("no attack, no hit", 0, hit(boss, 0, false));
		assertEquals("a warning square's 5", 5 - 4, hit(boss, 0, true));
	}

	@Test
	public void npcsAndDyingMonstersTakeNoHits() {
		assertEquals(0, hit(unit(9), 4, false));
		Unit monster = unit(2);
		// A monster in state 7 is treated as dying, so even a warning square must leave its health
		// alone.
		monster.state = 7;
		assertEquals(0, hit(monster, 4, true));
	}

	@Test
	public void zeroHealthIsNotYetDeath() {
		// Health is set to 0 and watched for 300 ms: the state must stay in play and the end
		// script must not start.
		GameCanvas.player.health = 0;
		sleep(300);
		assertEquals(GameCanvas.STATE_PLAY, GameCanvas.state);
		assertNotEquals("/end.s", game.currentScript);
		GameCanvas.player.health = 100;
	}

	@Test
	public void aBossHitsForFiveAndOneRage() {
		PlayerAvatar player = GameCanvas.player;
		int health = player.health, rage = player.rage;
		onEventThread(() -> game.executeCommand("<4,u,3,4,false")); // below the player
		Unit boss = (Unit) GameCanvas.sprites.lastElement();
		waitFor("a hit", () -> player.health < health);
		int lost = health - player.health;
		// More than one hit may land before the check, so the loss only has to be a multiple of 5,
		// and rage rises by one per 5 lost; for example, 10 lost gives 2 rage.
		assertEquals("5 a hit, lost " + lost, 0, lost % 5);
		assertEquals(rage + lost / 5, player.rage);
		// The boss is removed by its id and health is restored so the other tests in this shared
		// run are not hit.
		onEventThread(() -> game.removeSprite(boss.unitId));
		player.health = 100;
	}
}
