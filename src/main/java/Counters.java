/**
 * The play cursor, shared across the program; each field starts at zero.
 */
public class Counters {

	public static int cursorX;
	public static int cursorY;
	public static int cursorIndex;
}
