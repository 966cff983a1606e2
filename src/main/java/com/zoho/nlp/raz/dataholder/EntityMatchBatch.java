/*
 * Holds entity matches grouped by match stage and hands them out one stage at a time. The order of
 * stages is the declaration order of DBMetaMatchStage. A caller passes the stage of the batch it
 * last used, and the next stage that has an entry is returned. The map is stored as passed in, not
 * copied.
 */
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;

import java.util.HashMap;
import java.util.List;

public class EntityMatchBatch 
{

	private final HashMap<DBMetaMatchStage, List<EntityInfo>> batchedEntityInfo;
	
	public EntityMatchBatch(HashMap<DBMetaMatchStage, List<EntityInfo>> batchedEntityInfo)
	{
		this.batchedEntityInfo = batchedEntityInfo;
	}
	
	
	// Returns the next batch having best matches; returns an empty array of EntityInfo if none of the remaining batches are present
	public EntityInfo[] getNextBestBatch(DBMetaMatchStage prevBestStage)
	{
		// With no previous stage, the scan starts from the first constant. A stage mapped to an
		// empty list also yields an empty array, the same result as having no stages left.
		if(prevBestStage == null)
		{
			for(DBMetaMatchStage dmStage : DBMetaMatchStage.values())
			{
				if(batchedEntityInfo.containsKey(dmStage))
				{
					List<EntityInfo> allBatchEI = batchedEntityInfo.get(dmStage);
					return allBatchEI.toArray(new EntityInfo[allBatchEI.size()]);
				}
			}
		}
		else
		{
			// Example: if the previous stage has ordinal 1, ordinals 2 onward are checked and the
			// first one present in the map wins.
			for(int i=prevBestStage.ordinal()+1; i<DBMetaMatchStage.values().length; i++)
			{
				DBMetaMatchStage dmStage = DBMetaMatchStage.values()[i];
				if(this.batchedEntityInfo.containsKey(dmStage))
				{
					List<EntityInfo> nextBatch = this.batchedEntityInfo.get(dmStage);
					return nextBatch.toArray(new EntityInfo[nextBatch.size()]);
				}
			}
		}
		
		return new EntityInfo[0];
	}
	
}
