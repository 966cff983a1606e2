/*
 * Keeps one rank holder per Byte rank stage in the inherited rankMap. Setting a holder for an
 * existing stage merges the two through updateRank. updateRank also merges two whole collectors
 * stage by stage, and getRank reports the mean rank across stages.
 */
package com.zoho.nlp.ranking;

import com.zoho.nlp.ranking.datamodel.RankHolderInterface;

import java.util.Map;

public class NLPRankCollector extends RankCollector<NLPRankCollector> {
	
	public Map<Byte, RankHolderInterface> getRankMap(){
		return rankMap;
	}
    public void setRankHolder(RankHolderInterface rankHolder,Byte rankStage){
    	RankHolderInterface finalRankHolder = rankHolder;
    	if(rankMap.containsKey(rankStage)){
    		// An existing holder for the stage absorbs the new one instead of being overwritten.
    		finalRankHolder = rankMap.get(rankStage).updateRank(rankHolder);
    	}
    	rankMap.put(rankStage, finalRankHolder);
    }
    public RankHolderInterface getRankHolder(Byte rankStage){
    	if(rankMap.containsKey(rankStage)){
    		return rankMap.get(rankStage);
    	}
    	return null;
    }
    /**
     * Builds a new collector: stages in this one are merged with the other's holder for that
     * stage, which may be null, then stages only the other has are copied over unchanged.
     */
    public NLPRankCollector updateRank(Object obj){
    	NLPRankCollector tempRankCollector = new NLPRankCollector(); 
        try
        {
        	if(obj instanceof NLPRankCollector){
        		NLPRankCollector rankCollector = (NLPRankCollector)obj;
            	
            	for(Map.Entry<Byte,RankHolderInterface> rankHolderMap : rankMap.entrySet()){
            			RankHolderInterface rankHolder = rankHolderMap.getValue();
            			Byte rankStage = rankHolderMap.getKey();
            			rankHolder = rankHolder.updateRank(rankCollector.getRankMap().get(rankStage));
            			tempRankCollector.setRankHolder(rankHolder,rankStage);
            	}
            	
            	for(Map.Entry<Byte,RankHolderInterface> rankHolderMap : rankCollector.getRankMap().entrySet()){
        			RankHolderInterface rankHolder = rankHolderMap.getValue();
        			Byte rankStage = rankHolderMap.getKey();
        			if(!tempRankCollector.getRankMap().containsKey(rankStage)){
        				tempRankCollector.setRankHolder(rankHolder,rankStage); 
        			}
        		}
        	}
        	else {
        		// Returns this very instance, not a copy, when the argument is not an
        		// NLPRankCollector or merging fails.
        		tempRankCollector = this;
        	}
        	            
        }
        catch(Exception exp){
        	tempRankCollector = this;
        }
        return tempRankCollector;
    }
    /**
     * Plain mean of stage ranks, e.g. 0.6 and 0.8 give 0.7; no stages gives 0.
     */
    public Double getRank(){
    	double rank = 0d;
    	int count = 0;
    	for(Map.Entry<Byte,RankHolderInterface> rankStageVSHolder : rankMap.entrySet()){
			rank += rankStageVSHolder.getValue().getRank();
			count++;
    	}
    	if(count == 0){
    		return 0d;
    	}
    	return rank/count;
    }
    
    @Override
	public String toString()
	{
		StringBuilder string = new StringBuilder();
		// Prints one separator-bracketed section per stage; a null holder leaves that section's
		// body empty.
		for(Map.Entry<Byte,RankHolderInterface> rankStageVsHolder : rankMap.entrySet()){
			string.append("NLPRankCollectorRankStage ").append(rankStageVsHolder.getKey()).append("\n");
			string.append("______________________________________").append("\n");
			if(rankStageVsHolder.getValue() != null){
				string.append(rankStageVsHolder.getValue().toString());
			}
			string.append("______________________________________").append("\n");
		}
		return string.toString();
	}
}
