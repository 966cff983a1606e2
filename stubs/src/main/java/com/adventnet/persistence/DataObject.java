// Smallest stand-in for the persistence API's DataObject (com.adventnet.persistence, owned by the
// resource part): the launcher's BIService only receives it from its host, with no member called.
package com.adventnet.persistence;

public interface DataObject {
}
