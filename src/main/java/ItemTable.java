/*
 * Loads item definitions from a text resource into a static table and serves per-item stats, icons
 * and description text. loadItems must run before the static methods, since they index the items
 * and itemIcons arrays it creates. Lookups go through an ItemRef's index, and icons load on first
 * draw and then stay cached.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemTable {
  static ItemData[] items;
  static String currentName;
  static int currentType;
  static int[] currentAttributes;
  static Vector itemList = new Vector();
  static Image[] itemIcons = null;

  void loadItems() {
    String str = GameScreen2.app.readResourceText("/option/itemValue.txt");
    int start = 0;
    int end = 0;
    int pos = str.indexOf("@typeCount");
    pos = str.indexOf("=", pos) + 1;
    end = str.indexOf("|", pos);
    // Both arrays get the count read from @typeCount, so icon slots line up with item slots.
    items = new ItemData[Integer.parseInt(str.substring(pos, end).toString())];
    itemIcons = new Image[Integer.parseInt(str.substring(pos, end).toString())];
    for (int i = 0; i < items.length; i++) {
      pos = str.indexOf("@name", pos);
      pos = str.indexOf("=", pos) + 1;
      end = str.indexOf("|", pos);
      String name = str.substring(pos, end);
      pos = str.indexOf("@type", pos);
      pos = str.indexOf("=", pos) + 1;
      end = str.indexOf("|", pos);
      currentType = Integer.parseInt(str.substring(pos, end).toString());
      pos = str.indexOf("@id", pos);
      pos = str.indexOf("=", pos) + 1;
      end = str.indexOf("|", pos);
      int id = Integer.parseInt(str.substring(pos, end).toString());
      pos = str.indexOf("@level", pos);
      pos = str.indexOf("=", pos) + 1;
      end = str.indexOf("|", pos);
      int level = Integer.parseInt(str.substring(pos, end).toString());
      pos = str.indexOf("@imgID", pos);
      pos = str.indexOf("=", pos) + 1;
      end = str.indexOf("|", pos);
      int imgID = Integer.parseInt(str.substring(pos, end).toString());
      pos = str.indexOf("@att=", pos);
      pos = str.indexOf("=", pos) + 1;
      // A fresh array for each item, so every ItemData keeps its own stats even though
      // currentAttributes is reused.
      currentAttributes = new int[3];
      // @att holds three numbers: the first two end at a comma and the last at the bar, so
      // "@att=4,0,12|" yields {4, 0, 12}.
      for (int j = 0; j < 3; j++) {
        if (j == 2) {
          end = str.indexOf("|", pos);
        } else {
          end = str.indexOf(",", pos);
        }
        currentAttributes[j] = Integer.parseInt(str.substring(pos, end).toString());
        pos = end + 1;
      }
      pos = str.indexOf("@intor", pos);
      pos = str.indexOf("=", pos) + 1;
      end = str.indexOf("|", pos);
      String intro = str.substring(pos, end);
      items[i] = new ItemData();
      items[i].name = name;
      items[i].level = level;
      items[i].type = currentType;
      items[i].imageId = imgID;
      items[i].intro = intro;
      items[i].id = id;
      items[i].stats = currentAttributes;
    }
  }

  public static int[] getAttributes(ItemRef lt) {
    return getItemData(lt).stats;
  }

  public static int getImageId(ItemRef lt) {
    return getItemData(lt).imageId;
  }

  /**
   * Loads the icon on first use from /others/q plus the image id plus .png, so id 7 gives
   * /others/q7.png, and caches it under the ref's index. Anchor 0 is treated as top-left in MIDP.
   */
  public static void drawItemIcon(Graphics g, ItemRef lt, int x, int y) {
    if (itemIcons[lt.index] == null) {
      itemIcons[lt.index] = SmsSender.loadImage(String.valueOf(new StringBuffer("/others/q").append(getImageId(lt)).append(".png")));
    }
    g.drawImage(itemIcons[lt.index], x, y, 0);
  }

  public static ItemRef createItemRef(int itemId, int count) {
    return new ItemRef(itemId, count);
  }

  public static void addItem(ItemRef lt) {
    itemList.addElement(lt);
  }

  public static ItemData getItemData(ItemRef lt) {
    return items[lt.index];
  }

  /**
   * Builds the tagged text: '#', the name, '#', a level label and value, '*', then stat lines by
   * type. Types 0 and 1 list all three stats under different first labels, type 2 omits stat 0,
   * and any other type adds none. For example, name N, level 5, type 2 and stats {1,2,3} give
   * #N##L/5*$L/2*L/3, where L stands for each label.
   */
  public static String buildDescription(ItemRef lt) {
    StringBuffer buffer = new StringBuffer("#");
    ItemData item = getItemData(lt);
    buffer.append(item.name);
    buffer.append("#");
    buffer.append("#\u88c5\u5907\u7b49\u7ea7\u9650\u5236 \uff1a/");
    buffer.append(item.level);
    buffer.append("*");
    switch (item.type) {
      case 0:
        for (int i = 0; i < item.stats.length; i++) {
          switch (i) {
            case 0:
              buffer.append("#\u6b66\u529b:/");
              buffer.append(item.stats[0]);
              break;
            case 1:
              buffer.append("$\u4f53\u529b:/");
              buffer.append(item.stats[1]);
              break;
            case 2:
              buffer.append("*\u6012\u6c14:/");
              buffer.append(item.stats[2]);
              break;
          }
        }
        break;
      case 1:
        for (int i = 0; i < currentAttributes.length; i++) {
          switch (i) {
            case 0:
              buffer.append("#\u9632\u5fa1:/");
              buffer.append(item.stats[0]);
              break;
            case 1:
              buffer.append("$\u4f53\u529b:/");
              buffer.append(item.stats[1]);
              break;
            case 2:
              buffer.append("*\u6012\u6c14:/");
              buffer.append(item.stats[2]);
              break;
          }
        }
        break;
      case 2:
        for (int i = 0; i < currentAttributes.length; i++) {
          switch (i) {
            case 1:
              buffer.append("$\u4f53\u529b:/");
              buffer.append(item.stats[1]);
              break;
            case 2:
              buffer.append("*\u6012\u6c14:/");
              buffer.append(item.stats[2]);
              break;
          }
        }
        break;
    }
    return buffer.toString();
  }
}
