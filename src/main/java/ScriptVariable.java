/**
 * A script variable: made by command 7, set by 8, read by the conditions of 9.
 */
public class ScriptVariable {
	String name;
	int value;
}
