// Stand-in for the persistence framework's value generation of a column (com.adventnet.db.persistence.metadata):
// the generator that fills the column (an id sequence) when a row is added.
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {

	private final String generatorName;

	public UniqueValueGeneration(String generatorName) {
		this.generatorName = generatorName;
	}

	public String getGeneratorName() {
		return generatorName;
	}
}
