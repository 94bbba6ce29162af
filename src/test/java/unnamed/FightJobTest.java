package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A career fight started from the menu and played by keys. A punch lowers the rival's
 * health and raises power on the HUD, guard and dodge take their keys, the timer runs, the player
 * is knocked down and gets up by pressing in time, the rival goes down, and the fight ends in
 * result screen 60, whose OK goes on to the next fight of the table.
 */
public class FightJobTest {
    @Test
    public void fightPlayedByKeysEndsInResult() throws Exception {
        Emulator.start("600");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        Emulator.keys("SOFT1", 50);
        Emulator.keys("SOFT1", 24);
        Emulator.fight();
        PhysicsStep rival = GameWorld.player;
        int clock = GameWorld.timeRemaining;

        assertTrue("UP punches", action("UP", 1, 2));
        for (int i = 0; i < 50 && rival.hp == 100; i++) Thread.sleep(20);
        assertTrue("the punch lowers the rival's health", rival.hp < 100);
        assertTrue("and raises power", Fighter.power > 0);
        Thread.sleep(200);
        assertEquals("health bar", rival.hp, HudPainter.lastRight);
        assertEquals("power track", Fighter.power, HudPainter.displayedPower);
        assertTrue("DOWN guards while held", action("DOWN", 8, 8));
        assertTrue("LEFT dodges", action("LEFT", 6, 6));
        Thread.sleep(1000);
        assertTrue("the timer runs", GameWorld.timeRemaining < clock && HudPainter.displayedSeconds < 180);

        // Left alone, the player is knocked down; FIRE while the count's gauge is lit gets him up.
        // Knocked out (state 4), the player takes the falling action 15 or 16 before the count.
        boolean falls = false;
        long end = System.currentTimeMillis() + 60000;
        while (GameWorld.state != 7 && System.currentTimeMillis() < end) {
            falls |= GameWorld.state == 4 && (Fighter.action == 15 || Fighter.action == 16);
            Thread.sleep(20);
        }
        assertEquals("the player is down", 7, GameWorld.state);
        assertTrue("the knockout's fall was set up", falls);
        getUp();
        assertTrue("up again", Emulator.waitWorldState(1, 15000));
        assertFalse(Fighter.player.knockedOut);
        assertTrue(Fighter.player.hp > 0);

        // Punching on until the fight ends; the rival goes down at least once.
        boolean rivalDown = false;
        end = System.currentTimeMillis() + 120000;
        while (Emulator.game.currentScreen == 24 && System.currentTimeMillis() < end) {
            if (GameWorld.state == 6) rivalDown = true;
            if (GameWorld.state == 7) getUp();
            if (GameWorld.state == 1 && Fighter.action == 0) Emulator.key("UP");
            Thread.sleep(20);
        }
        assertTrue("rival knocked down", rivalDown);
        assertEquals("result", 60, Emulator.game.currentScreen);
        assertTrue("won", GameWorld.bonusPhase);
        assertEquals(0, GameWorld.stepIndex);
        Emulator.keys("SOFT1", 24);                            // Yes: the next fight of the table
        assertTrue(Emulator.waitWorldState(3, 15000));
        assertEquals(1, GameWorld.stepIndex);
    }

    /** Presses key until the player takes action a or b (a hit reaction drops keys); false if never. */
    private static boolean action(String key, int a, int b) throws Exception {
        for (int tries = 0; tries < 10; tries++) {
            for (int i = 0; i < 100 && Fighter.action != 0; i++) Thread.sleep(10);
            Emulator.holdKey(key, true);
            boolean seen = false;
            for (int i = 0; i < 30 && !seen; i++) {
                seen = Fighter.action == a || Fighter.action == b;
                Thread.sleep(10);
            }
            Emulator.holdKey(key, false);
            if (seen) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** In the player's count, presses FIRE once per count while the gauge is lit (800 to 1500). */
    private static void getUp() throws Exception {
        int pressed = -1;
        long end = System.currentTimeMillis() + 30000;
        while (GameWorld.state == 7 && System.currentTimeMillis() < end) {
            if (WorldState.level != pressed && WorldState.gauge >= 950 && WorldState.gauge <= 1350) {
                pressed = WorldState.level;
                Emulator.key("SELECT");
            }
            Thread.sleep(5);
        }
    }
}
