/**
 * Shared key and bit constants. Key codes above 127 wrap when cast to byte, so KEY_UP holds -1 and
 * KEY_SOFT_LEFT holds -6. The digit, star and pound keys hold the character's own code instead,
 * such as 53 for '5'.
 */
public class ActionFlags {
  public static final byte KEY_SOFT_LEFT = (byte) 250;
  public static final byte KEY_SOFT_RIGHT = (byte) 249;
  public static final byte KEY_SEND = (byte) 246;
  public static final byte KEY_END = (byte) 245;
  public static final byte KEY_FIRE = (byte) 251;
  public static final byte KEY_UP = (byte) 255;
  public static final byte KEY_DOWN = (byte) 254;
  public static final byte KEY_LEFT = (byte) 253;
  public static final byte KEY_RIGHT = (byte) 252;


  /**
   * These keep package access, unlike the public navigation codes above.
   */
  static final byte KEY_NUM5 = (byte) ('5');
  static final byte KEY_NUM0 = (byte) ('0');
  static final byte KEY_NUM1 = (byte) ('1');
  static final byte KEY_NUM2 = (byte) ('2');
  static final byte KEY_NUM3 = (byte) ('3');
  static final byte KEY_NUM4 = (byte) ('4');
  static final byte KEY_NUM6 = (byte) ('6');
  static final byte KEY_NUM7 = (byte) ('7');
  static final byte KEY_NUM8 = (byte) ('8');
  static final byte KEY_NUM9 = (byte) ('9');
  static final byte KEY_STAR = (byte) ('*');
  static final byte KEY_POUND = (byte) ('#');

  /**
   * Each BIT_n equals 1 << n, a single-bit mask: OR masks together to build a set of flags and AND
   * with a mask to test one, so BIT_0 | BIT_3 is 9.
   */
  public static final int BIT_0 = 1;
  public static final int BIT_1 = 2;
  public static final int BIT_2 = 4;
  public static final int BIT_3 = 8;
  public static final int BIT_4 = 16;
  public static final int BIT_5 = 32;
  public static final int BIT_6 = 64;
  public static final int BIT_7 = 128;
  public static final int BIT_8 = 256;
  public static final int BIT_9 = 512;
  public static final int BIT_10 = 1024;
  public static final int BIT_11 = 2048;
  public static final int BIT_12 = 4096;
  public static final int BIT_13 = 8192;
  public static final int BIT_14 = 16384;
  public static final int BIT_15 = 32768;
  public static final int BIT_16 = 65536;
  public static final int BIT_17 = 131072;
  public static final int BIT_18 = 262144;
}
