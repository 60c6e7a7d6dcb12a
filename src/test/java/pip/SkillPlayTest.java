package pip;

import static pip.BattlePlay.SKILL;
import static pip.BattlePlay.access;
import static pip.BattlePlay.battle;
import static pip.BattlePlay.choose;
import static pip.Play.awaitPainted;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The battle's skill list shows the profile's skills and, a row held a moment, their texts one after another. */
public class SkillPlayTest {

  @Test
  public void theBattlesSkillListShowsTheSkillsAndTheirTexts() throws Exception {
    BattlePlay.start("learner");
    Play.hold(access, Canvas.RIGHT, "the wolf", () -> battle());
    choose(SKILL);
    awaitPainted("Мощный удар(1Level)");
    awaitPainted("Исцеление(1Level)");
    awaitPainted("Мощный удар:");
    Play.press(access, Canvas.DOWN);
    awaitPainted("Исцеление:");
  }
}
