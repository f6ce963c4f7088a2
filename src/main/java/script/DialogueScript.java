package script;

/**
 * Dialogue text of hero 0, shown by GameScreen's state 104 from Actor.dialogueStart to
 * Actor.dialogueEnd. Each line starts with a six-character head that is not shown: a line
 * number, then in the sixth place the speaker (长 the commander, 鹰 the hero "猎鹰"). A last
 * character 0-9, # or * is not shown either: once the line is read, play waits for that key.
 */
public final class DialogueScript {
   public static final String[] lines = {
      "00000长猎鹰，恐怖分子占领了这片丛林，人质就关在前方的营地里。",
      "00001鹰明白，我这就出发。",
      "00002长敌人很多，按5键开火，按#键投掷手榴弹，找到机器人可以按2键进入。",
      "00003长现在按5键开火，行动开始！5",
   };
}
