// Stand-in for the service host's bean initialisation hook (com.adventnet.mfw.bean.Initializable):
// a bean that the host initialises with its configuration rows once it is created.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.DataObject;

public interface Initializable {

	void initialize(DataObject config) throws Exception;
}
