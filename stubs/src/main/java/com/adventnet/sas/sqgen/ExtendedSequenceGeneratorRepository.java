// Stand-in for the user-space data store's generator registry (com.adventnet.sas.sqgen.ExtendedSequenceGeneratorRepository):
// the id generator of the user space the current thread works in (SASThreadLocal).
package com.adventnet.sas.sqgen;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.sas.ds.SASThreadLocal;

public class ExtendedSequenceGeneratorRepository {

	public static SequenceGenerator getSequenceGenerator() {
		ExtendedSequenceGenerator gen = new ExtendedSequenceGenerator();
		gen.init(SASThreadLocal.getUserId());
		return gen;
	}
}
