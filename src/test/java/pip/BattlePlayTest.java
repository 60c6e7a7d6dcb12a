package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pip.BattlePlay.*;
import static pip.Play.await;
import static pip.Play.press;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Actor;
import unnamed.Combatant;
import unnamed.Game;
import unnamed.ScreenTask;

/**
 * A battle the client fights itself, against the stand-in's wolf: a skill and escape do what the
 * menu says, blows take what the attack rules (atk.fml) compute, and a win brings the world back
 * with the reward notice.
 */
public class BattlePlayTest {

  @Test
  public void skillEscapeAndAWin() throws Exception {
    start("hunter");
    Actor wolf = monster(101);
    Play.hold(access, Canvas.RIGHT, "the wolf", () -> battle());
    Combatant enemy = enemy();
    assertEquals("Волк", enemy.name);

    // The skill costs its 10 MP and strikes 50% harder.
    int mp = Game.player.getStat(24);
    int[] hp = round(() -> {
      choose(SKILL);
      press(access, Canvas.FIRE); // its first skill
      press(access, Canvas.FIRE); // the enemy
    });
    assertEquals("the skill's mp", mp - 10, Game.player.getStat(24));
    assertBlow("the skill", hp[1], enemy.getStat(23), Game.player, enemy, 50);
    assertBlow("the wolf's bite", hp[0], Game.player.getStat(23), enemy, Game.player, 0);

    // Escape fails now and then (50 + 5 x the level difference + 20 x the failures squared, in
    // percent), and ends the battle with result 3 when it works.
    for (int tries = 0; Game.scene == screen; tries++) {
      assertTrue("escaped within 3 tries", tries < 3);
      round(() -> choose(ESCAPE));
    }
    assertEquals("escaped", 3, menu.battleResult);
    Play.awaitSent("the escape", p -> p.command == 34 && p.readByte() == 3);
    await("the world", () -> Game.scene == null);
    assertTrue("the wolf is still there", wolf.active);

    // After the grace that follows an escape, the wolf attacks anew; fought to the end, it goes,
    // and the reward the stand-in sends for it is shown.
    int exp = Game.player.experience;
    long gold = Game.player.gold;
    await("the end of the grace", 2 * Play.WAIT, () -> Game.player.graceTimer == -1);
    Play.hold(access, Canvas.RIGHT, "the wolf again", () -> battle());
    enemy = enemy();
    while (Game.scene == screen) {
      hp = round(() -> fight());
      assertBlow("the blow", hp[1], enemy.getStat(23), Game.player, enemy, 0);
      assertBlow("the bite", hp[0], Game.player.getStat(23), enemy, Game.player, 0);
    }
    assertEquals("won", 1, menu.battleResult);
    Play.awaitSent("the win", p -> p.command == 34 && p.readByte() == 1);
    await("the world and the reward", () -> Game.scene == null && ScreenTask.findTaskByType(4) != null);
    assertFalse("the wolf is gone", wolf.active);
    assertEquals("the experience", exp + 10, Game.player.experience);
    assertEquals("the money", gold + 5, Game.player.gold);
    assertTrue(Play.paintedText().contains("Получено:"));
  }
}
