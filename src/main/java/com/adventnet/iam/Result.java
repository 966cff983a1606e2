/*
 * Wraps one VO as a single row of named values: getObject, getLong and getString look a key up in
 * that VO's data map and return null when no VO is set, while getColumnNames lists that map's
 * keys.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Result extends VO{
    
    VO valueObject=null;
    ArrayList<String> columnNames=null;
    
    public Result()
    {
    }
    
    public Result(Map<String,Object> m)
    {
        valueObject=new VO(m);
    }
    
    public void initialize(Map<String,Object> m) 
    {
        // Takes the first VO from the list stored under the class-name key, whereas the map
        // constructor wraps the whole map itself and never calls this.
        valueObject=((List<VO>)m.get("com.adventnet.iam.VO")).get(0);
    }
    
    public Object getObject(String keyName)
    {
        if(valueObject==null)
        {
            return null;
        }
        return valueObject.getData().get(keyName);
    }
    
    public Long getLong(String keyname)
    {
        return (Long)getObject(keyname);
    }
    public String getString(String keyname)
    {
        return (String)getObject(keyname);
    }
    @Override
    public Map<String,Object> getData()
    {
        HashMap<String, Object> m=new HashMap<String, Object>();
        m.put("VALUE_OBJECT",valueObject);
        return m;
    }
    
    public ArrayList<String> getColumnNames()
    {
        if(valueObject==null)
        {
            return null;
        }
        if(columnNames!=null)
        {
            return columnNames;
        }
        // Built on the first call and cached, so keys added later, or a VO set by initialize
        // afterwards, are not reflected.
        columnNames=new ArrayList<String>();
        Set<String> s=valueObject.getData().keySet();
        for (String columName : s) {
            columnNames.add(columName);
        }
        return columnNames;
    }
}
