/**
 * Static counters shared across the program; each starts at zero.
 */
public class Counters {

	public static int first;
	public static int second;
	public static int third;
}
