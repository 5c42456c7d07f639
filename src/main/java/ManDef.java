/**
 * Multi-purpose record whose constructors each fill a different subset of fields. Every
 * constructor except the no-argument one stores its last argument, flag, in level. The (id, value,
 * flag) form stores value in slotValue when flag is 11 and in otherValue otherwise.
 */
public class ManDef {
  String name;
  String info;
  String headPath;
  String smallHeadPath;
  int mapManId;
  String[] labels;
  int[] values;
  int[][] table;
  int firstValue;
  int secondValue;
  int type;
  int level;
  int id;
  int slotValue;
  int otherValue;
  int imageId;
  int count;
  boolean flag;

  public ManDef() {
  }

  public ManDef(int[][] table, int flag) {
    this.table = table;
    this.level = flag;
  }

  public ManDef(int v1, int v2, int slot, int flag) {
    firstValue = v1;
    secondValue = v2;
    level = flag;
    slotValue = slot;
  }

  public ManDef(int id, int flag) {
    this.id = id;
    this.level = flag;
  }

  public ManDef(int id, int v1, int v2, int t, int flag) {
    this.id = id;
    firstValue = v1;
    secondValue = v2;
    type = t;
    level = flag;
  }

  public ManDef(String name, int id, int flag) {
    this.id = id;
    this.name = name;
    this.level = flag;
  }

  public ManDef(int id, int value, int flag) {
    this.id = id;
    if (flag == 11)
      slotValue = value;
    else
      otherValue = value;
    this.level = flag;
  }

  public ManDef(int flag) {
    this.level = flag;
  }
}
