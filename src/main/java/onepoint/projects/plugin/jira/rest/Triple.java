/*
 * Holds three values of independent types, set once by the constructor and then only read;
 * getEventList returns its start id, remaining count and event list in one.
 */
package onepoint.projects.plugin.jira.rest;

/**
 * <p>Title: Triple</p>
 * <p>Description: A simple utility class</p>
 */
public class Triple<R, S, T> {
	private R left;
	private S middle;
    private T right;

    public Triple(R left, S middle, T right) {
        this.left = left;
		this.middle = middle;
        this.right = right;
    }
    
	public R getLeft() {
		return left;
	}

	public S getMiddle() {
        return middle;
    }

    public T getRight() {
        return right;
    }
}
