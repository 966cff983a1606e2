// Stand-in for the persistence framework's query range (com.adventnet.ds.query.Range): the rows from
// a 1-based start index, at most a number of them (0 or less: no limit).
package com.adventnet.ds.query;

public class Range implements Cloneable {

	private final int startIndex;
	private final int numOfObjects;

	public Range(int startIndex, int numOfObjects) {
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfObjects() {
		return numOfObjects;
	}

	@Override
	public String toString() {
		return "[" + startIndex + ", " + numOfObjects + "]";
	}
}
