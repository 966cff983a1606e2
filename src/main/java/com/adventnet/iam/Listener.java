/*
 * Pairs a listener id with a statement pattern and provides two event hooks. isListenable accepts
 * every event and listen does nothing, so a subclass that overrides them supplies the real
 * filtering and handling.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class Listener extends VO
{
  String listenerId = null;
  String statementPattern = null;
  
  public Listener()
  {
    
  }
  
  /**
   * Builds its own map and hands it only to initialize; unlike the Map constructor, no map is
   * passed to the VO constructor.
   */
  public Listener(String listenerId, String statementPattern)
  {
    Map<String,Object> map = new HashMap();
    map.put("LISTENER_ID", listenerId);
    map.put("STATEMENT_PATTERN", statementPattern);
    initialize(map);
  }
  
  public Listener(Map<String,Object> map)
  {
    super(map);
    initialize(map);
  }
  
  public void initialize(Map<String,Object> map)
  {
    // Fields are set before VO's initialize, the same order Invitation and LoginRecord use.
    this.listenerId = ((String)map.get("LISTENER_ID"));
    this.statementPattern = ((String)map.get("STATEMENT_PATTERN"));
    
    super.initialize(map);
  }
  
  public String getListenerID()
  {
    return this.listenerId;
  }
  
  public String getStatementPattern()
  {
    return this.statementPattern;
  }
  
  public boolean isListenable(Event event)
  {
    return true;
  }
  
  public void listen(Event event)
  {
    //this will be overrided
  }
}
