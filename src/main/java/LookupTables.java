/**
 * Animation data of weapon 6, in SpriteData's shape: indexTable holds 38 sequences of frame
 * numbers into valueTable, whose frames are lists of {sprite, x offset, y offset} entries. The
 * poses are placeholders: each sequence replays the SpriteData row of the same state and facing,
 * stretched to 4 frames below row 20 and to 14 from row 20 on (special 3 holds at frame 8, and
 * weapon 8 lunges at frames 11 to 13).
 */
public class LookupTables
{
  // SpriteData row of each sequence: idle 0-3 and walk 4-7 as in SpriteData, special 1 8-11, hurt
  // 12-15, attack 16-19, rest 20, then combo 3, combo 2, special 3, rest (33) and special 2; the
  // hurt and attack groups face 1, 2, 4 and 3, the other groups of four 2, 4, 1 and 3
  static final byte[] SOURCE =
      {0, 1, 2, 3, 4, 5, 6, 7, 12, 14, 13, 15, 12, 13, 14, 15, 13, 12, 14, 15, 16,
       12, 14, 13, 15, 12, 14, 13, 15, 12, 14, 13, 15, 16, 12, 14, 13, 15};

  public short[][][] valueTable;
  public short[][] indexTable = new short[SOURCE.length][];

  public LookupTables()
  {
    SpriteData pose = new SpriteData();
    valueTable = pose.frameData;
    for (int row = 0; row < SOURCE.length; row++)
    {
      short[] from = pose.animationSequences[SOURCE[row]];
      indexTable[row] = new short[row < 20 ? 4 : 14];
      for (int k = 0; k < indexTable[row].length; k++)
        indexTable[row][k] = from[k * from.length / indexTable[row].length];
    }
  }
}
