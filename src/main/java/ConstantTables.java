/**
 * Animation data of weapon 8, in SpriteData's shape (see LookupTables). Its rows are those of
 * weapon 6; PlayerAvatar picks row 20 of them for weapon 8's rest.
 */
public class ConstantTables
{
  public short[][][] valueTable;
  public short[][] indexTable;

  public ConstantTables()
  {
    LookupTables weapon6 = new LookupTables();
    valueTable = weapon6.valueTable;
    indexTable = weapon6.indexTable;
  }
}
