/**
 * Interface fields are implicitly public static final, so implementers use CODE_0 to CODE_2
 * unqualified.
 */
public interface StateCodes {
  byte CODE_0 = 0;
  byte CODE_1 = 1;
  byte CODE_2 = 2;
}
