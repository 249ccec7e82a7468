/*
 * Holds a mutable grid coordinate compared by value; a hash of x + 1024*y is cached and recomputed
 * by every constructor and setter, so hashCode stays consistent with equals.
 */
package at.siemens.games.soccer.model;

public class Position {

	private int x;
	private int y;
	private int hash;
	
	private static final int MULTIPLIER = 1024;
	
	public Position(int x, int y) {
		this.x = x;
		this.y = y;
		updateHash();		
	}
	
	public Position(Position other) {
		this(other.x, other.y);
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}	
	
	public void setX(int x) {
		this.x = x;
		updateHash();
	}
	
	public void setY(int y) {
		this.y = y;
		updateHash();
	}
	
	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
		updateHash();
	}	
	
	public void copyFrom(Position other) {
	    x = other.x;
	    y = other.y;
	    updateHash();
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof Position)) {
			return false;
		}
		return (x == ((Position)o).x) && (y == ((Position)o).y);
	}
	
	public int hashCode() {
		return hash;
	}
	
	private void updateHash() {
		// For example (3,2) hashes to 2051; equal positions always share a hash since it depends
		// only on x and y.
		hash = x + MULTIPLIER * y;
	}
	
	public String toString() {
	    // Formats as "(x/y)", for example "(3/2)".
	    return new StringBuffer().append("(").append(x)
					.append("/").append(y).append(")").toString();
	}
	
}
