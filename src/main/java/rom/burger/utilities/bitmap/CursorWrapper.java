/*
 * Declares an empty public class with no fields or methods.
 */
package rom.burger.utilities.bitmap;

public class CursorWrapper {
}
