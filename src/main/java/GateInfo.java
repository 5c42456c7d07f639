/**
 * Plain record pairing a gate number with its name and description text.
 */
public class GateInfo
{
    int number;
    String name;
    String description;
}
