/**
 * Plain data holder with no behaviour.
 */
public class ProductEntry
{
    int number;
    String name;
    String description;
}
