/*
 * Scores one mapper combination, a set of entities mapped onto metadata, and is run as a Callable
 * whose call() returns a ModuleScoreHolder. getAggScore splits the combination's entity infos into
 * dimension, measure and criteria groups. getEntitiesRank then scores each entity from its
 * data-model match probability, function ranks, data-match rank, match stage and table or column
 * priority, and combines these with relational distance and table count. getAggScore adds 2 points
 * per entity and subtracts 0.2 per illegal entity. Along the way the holder also receives the
 * combination's overall match stage and its count of user-selected entities. scoreLog collects a
 * text trace across these calls and is logged at FINE.
 */
package com.zoho.nlp.raz.interpretation.ranking;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.ranking.datamodel.MapperCombinationMatchStage;
import com.zoho.nlp.ranking.datamodel.ModuleScoreHolder;
import com.zoho.nlp.raz.dataholder.ranking.FunctionRank;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * Each instance keeps its own holder and scoreLog, which getAggScore and getEntitiesRank fill. A
 * second call appends to the same log and overwrites the holder's fields.
 */
public class RankingEngineCallable implements Callable{

    private final MapperCombination mapperCombination;
    private ModuleScoreHolder moduleScoreHolder;
    /**
     * Divisor for the averages in getEntitiesRank. It is supplied by the caller and not derived
     * from the lengths of the entity arrays.
     */
    private final Integer numberOfEntities;
    /**
     * Trace text appended by getAggScore and getEntitiesRank and never cleared. It grows with
     * every call on the same instance.
     */
    String scoreLog;
    private final static Logger LOGGER = Logger.getLogger(RankingEngineCallable.class.getName());

    public RankingEngineCallable(MapperCombination mapperCombination, Integer numberOfEntities) {

        this.mapperCombination = mapperCombination;
        this.moduleScoreHolder = new ModuleScoreHolder();
        this.numberOfEntities = numberOfEntities;
        this.scoreLog = "";
    }

    
    /**
     * The raw Callable type makes this return Object. The value is the holder from getAggScore, or
     * null if scoring failed.
     */
    @Override
    public Object call() throws Exception {
        
        return getAggScore();
        
    }
    
    /**
     * Total = aggregate entity score + 2 × entity count − 0.2 × illegal entities. For example, an
     * aggregate of 1.5 with 3 entities and 1 illegal entity gives 1.5 + 6 − 0.2 = 7.3. Any
     * exception here returns null, so callers must handle a null holder.
     */
    public ModuleScoreHolder getAggScore() {

        try {
            // Entities are taken by type. Entity infos outside these three types add to no score
            // and no count.
            RAZEntityInfo[] dimensionEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(), RAZQDEntityType.DIMENSION);
            RAZEntityInfo[] measureEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(), RAZQDEntityType.MEASURE);
            RAZEntityInfo[] criteriaEntityInformationArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination.getEntityInfoArr(), RAZQDEntityType.CRITERIA);
            double relationalDistance = mapperCombination.getDistance();
            double involvedTblsCount = mapperCombination.getInvolvedTblsCount();
            // getEntitiesRank catches its own exceptions and returns 0, so a failure inside it
            // still leaves the count and illegal terms in the total.
            double aggEntitiesScore = getAggEntitiesScore(dimensionEntityInformationArr, measureEntityInformationArr, criteriaEntityInformationArr, relationalDistance, involvedTblsCount);
            double noOfEntitiesScore = getNoOfEntitiesScore(dimensionEntityInformationArr, measureEntityInformationArr, criteriaEntityInformationArr);
            int illegalEntitiesCount = getIllegalEntitesCount(dimensionEntityInformationArr, measureEntityInformationArr, criteriaEntityInformationArr);
            // Each illegal entity costs 0.2, a small deduction next to the 2 points each entity
            // adds.
            double totalScore = aggEntitiesScore + noOfEntitiesScore + (illegalEntitiesCount * -0.2);
            moduleScoreHolder.setTotalScore(totalScore);
            scoreLog += "Aggregate Score : " + aggEntitiesScore;
            scoreLog += "Entities count score: " + noOfEntitiesScore;
            scoreLog += "Overall score: " + totalScore;
            // The {0} placeholder receives the whole accumulated trace, including the per-entity
            // lines appended in getEntitiesRank.
            LOGGER.log(Level.FINE, "overall score : {0}\n", scoreLog);
            return moduleScoreHolder;
        } catch (Exception e) {
            // Any failure, including a cast or null lookup in the illegal-entity scan, yields null
            // instead of a partially filled holder.
            LOGGER.log(Level.WARNING, "Expection occuring while ranking mapper combination");
            return null;
        }
    }

    /**
     * Adds 2 points per entity across all three groups. For example, 2 dimensions, 1 measure and
     * no criteria give 3 × 2 = 6.
     */
    private double getNoOfEntitiesScore(EntityInfo[] dimensionEntityInformationArr, EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr) {

        int noOfEntities = getNofOfEntities(dimensionEntityInformationArr, measureEntityInformationArr, criteriaEntityInformationArr);
        double noOfEntitiesScore = noOfEntities * 2;
        return noOfEntitiesScore;
    }

    private int getNofOfEntities(EntityInfo[] dimensionEntityInformationArr, EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr) {
        
        return dimensionEntityInformationArr.length + measureEntityInformationArr.length + criteriaEntityInformationArr.length;
    }

    /**
     * Gathers the three groups into one list, in the order dimension, measure, criteria, and
     * delegates to the list-based getEntitiesRank. That method shares its direct-match counter,
     * duplicate set and match stage across all groups.
     */
    private double getAggEntitiesScore(RAZEntityInfo[] dimensionEntityInformationArr, RAZEntityInfo[] measureEntityInformationArr,
            RAZEntityInfo[] criteriaEntityInformationArr, double relationalDistance, double involvedTblsCount) {
        
        double entitiesScore = 0.0;

        ArrayList<RAZEntityInfo[]> allMetaDataInformationArrList = new ArrayList<>();
        allMetaDataInformationArrList.add(dimensionEntityInformationArr);
        allMetaDataInformationArrList.add(measureEntityInformationArr);
        allMetaDataInformationArrList.add(criteriaEntityInformationArr);

        entitiesScore = getEntitiesRank(allMetaDataInformationArrList, relationalDistance, involvedTblsCount);
        return entitiesScore;
    }

    /**
     * Sums the per-group ranks and divides by the total entity count. With all three arrays empty
     * this is 0.0 / 0, which gives NaN.
     */
    private double getAggEntitiesScore(EntityInfo[] dimensionEntityInformationArr, EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr) {
        double entitiesScore = 0.0;
        entitiesScore += getEntitiesRank(dimensionEntityInformationArr);
        entitiesScore += getEntitiesRank(measureEntityInformationArr);
        entitiesScore += getEntitiesRank(criteriaEntityInformationArr);
        entitiesScore = entitiesScore / (dimensionEntityInformationArr.length + measureEntityInformationArr.length + criteriaEntityInformationArr.length);
        return entitiesScore;
    }
    
    /**
     * Maps distance d to 0.3 / (d + 1). For example, d = 0 gives 0.3 and d = 2 gives 0.1.
     */
    private double getRelationalDistanceScore(double relationalDistance) {
        
        double relationalDistScore = 0.0;
        relationalDistScore = 1.0 / (relationalDistance + 1);
        relationalDistScore = relationalDistScore * 0.3;
        return relationalDistScore;
    }
    
    /**
     * The order of the groups does not matter here, since the three counts are simply added.
     */
    private int getIllegalEntitesCount(EntityInfo[] dimensionEntityInformationArr,
            EntityInfo[] measureEntityInformationArr, EntityInfo[] criteriaEntityInformationArr) {

        int illegalEntities = 0;

        illegalEntities += getIllegalEntitiesCount(dimensionEntityInformationArr);
        illegalEntities += getIllegalEntitiesCount(criteriaEntityInformationArr);
        illegalEntities += getIllegalEntitiesCount(measureEntityInformationArr);

        return illegalEntities;
    }

    /**
     * An entity counts as illegal only when all of these hold: it has a column ID, its column
     * property is LOOKUP or PRIMARY, no ranked function named "count" or "dc" is applied, and its
     * data-model match stage is not DIRECT, STEMMED or MISC.
     */
    private int getIllegalEntitiesCount(EntityInfo[] entityInformationArr) {

        int illegalEntitiesCount = 0;

        for (EntityInfo entityInformation : entityInformationArr) {

            MetaDataInfo metaDataInformation = entityInformation.getMetaDataInformation();
            Long columnID = metaDataInformation.getColumnID();
            
            // The cast assumes the Function rank stage always holds a FunctionRank.
            FunctionRank functionRankHolder = (FunctionRank) metaDataInformation.getRank(RankStage.Function);
            //TODO:Function rank check
            List<RankedFunction> rankedFunctionList = functionRankHolder.getFunctionRank();
            Boolean isCountFunctionApplied = false;
            // A null function list is treated as no count function, so the entity can still be
            // illegal.
            if (rankedFunctionList != null) {
                for (int j = 0; j < rankedFunctionList.size(); j++) {

                    RankedFunction rankedFunction = rankedFunctionList.get(j);
                    // The names are compared exactly and case-sensitively, and null entries are
                    // skipped. Any count or dc entry exempts the entity.
                    if (rankedFunction != null && (rankedFunction.getFunction().equals("count") || rankedFunction.getFunction().equals("dc"))) {

                        isCountFunctionApplied = true;
                    }
                }
            }

            if (!isCountFunctionApplied && columnID != null && (metaDataInformation.getColumnProperty() == ColumnProperty.LOOKUP || metaDataInformation.getColumnProperty() == ColumnProperty.PRIMARY)) {

                RankHolder dataModelHolder = metaDataInformation.getRank(RankStage.DataModel);
                // A missing data-model rank is treated as MISC, so such an entity is never counted
                // as illegal.
                DBMetaMatchStage dataModelStage = dataModelHolder == null ? DBMetaMatchStage.MISC : ((DBMetaRank)dataModelHolder).getMetaMatchStage();
                if(!dataModelStage.equals(DBMetaMatchStage.DIRECT) && !dataModelStage.equals(DBMetaMatchStage.STEMMED) && !dataModelStage.equals(DBMetaMatchStage.MISC)){
                illegalEntitiesCount++;
                
            }
            }

        }
        return illegalEntitiesCount;
    }

    

    /**
     * Each entity adds 0.2 × its data-model probability plus its function score, and the group sum
     * is then multiplied by directMatchCount. That counter starts at 1, so a group with no DIRECT
     * matches keeps its sum unchanged, while 2 DIRECT matches triple it. Here the data-model rank
     * is cast directly, without the MISC default used in the list-based overload.
     */
    private double getEntitiesRank(EntityInfo[] entityInformationArr) {

        double entitiesScore = 0.0;
        int directMatchCount = 1;
        for (EntityInfo entityInformation : entityInformationArr) {

            DBMetaRank dmRank = (DBMetaRank) entityInformation.getMetaDataInformation().getRank(RankStage.DataModel);
            double columnDetailsProb = entityInformation.getMetaDataInformation().getDoubleValueOfDataModelRank();
            
            if(dmRank.getMetaMatchStage().equals(DBMetaMatchStage.DIRECT)){
                directMatchCount++;
            }


            double columnDetailsScore = RankingEngineUtil.getMetaDataInformationScore(columnDetailsProb);

            double functionScore = RankingEngineUtil.getFunctionScore(entityInformation);

            double entityScore = getEntityScore(columnDetailsScore, functionScore);

            entitiesScore = getEntitiesSocre(entityScore, entitiesScore);

        }

        entitiesScore = getRefinedEntiesScore(entitiesScore, directMatchCount);
        return entitiesScore;

    }
    
    /**
     * Main scoring pass over all groups. It scores each entity, sums the groups, applies the
     * direct-match multiplier, then averages and penalises by distance and table count. It also
     * adds 100 per user-selected entity and the criteria duplicate ratio. Any exception is logged
     * and 0 is returned.
     */
    private double getEntitiesRank(ArrayList<RAZEntityInfo[]> allEntityInformationArrList, double relationalDistance, double involvedTblsCount) {
        try {
            double allEntitiesScore = 0.0;
            double totalLocColumnMatchProb = 0.0;
            // This counter is shared by all groups, so the final multiplier is 1 plus the number
            // of DIRECT entities in the whole combination.
            int directMatchCount = 1;
            Integer userSelectedEntities = 0;
            Boolean isDirectMatch = true;
            // Starts at DIRECT and can only move down, so it ends at the weakest stage seen among
            // all entities.
            MapperCombinationMatchStage matchStage = MapperCombinationMatchStage.DIRECT;
            // Shared across groups, so a criteria entity repeating an IDHolder from an earlier
            // group also counts as a duplicate. This relies on IDHolder's equals and hashCode.
            Set<IDHolder> traversedCriteriaIDHSet = new HashSet<>();
            Integer criteriaEntitiesCount = 0;
            Integer criteriaDuplicates = 0;
            for (RAZEntityInfo[] entityInformationArr : allEntityInformationArrList) {
                double entitiesScore = 0.0;
            
                Integer numberOfObviousEntities = 0;
            
                for (RAZEntityInfo entityInformation : entityInformationArr) {
                    MetaDataInfo entityMetaDataInformation = entityInformation.getMetaDataInformation();
                    scoreLog += entityMetaDataInformation.toString();
                    // Each user-selected entity later adds 100 to the score, which outweighs every
                    // other term.
                    if (entityMetaDataInformation.isColumnSelectedByUser()) {
                        userSelectedEntities++;
                    }

                    DBMetaRank dmRank = null ;
                    RankHolder holder = entityMetaDataInformation.getRank(RankStage.DataModel);
                    // A missing data-model rank is replaced by MISC with rank 0, so the stage
                    // checks below never see null.
                    if(holder == null ){
                        dmRank = new DBMetaRank(DBMetaMatchStage.MISC, 0d);
                    }
                    else{
                        dmRank = (DBMetaRank)holder;
                    }
                    double columnDetailsProb = entityMetaDataInformation.getDoubleValueOfDataModelRank();
                    // The raw probability is summed before the boosts below, so the average at the
                    // end ignores those boosts.
                    totalLocColumnMatchProb += columnDetailsProb;
                    RAZDefaultType defaultType = (RAZDefaultType) entityMetaDataInformation.getDefaultType();
                    RAZDefaultType requiredDefaultType = null;
                    // The required default type comes from the entity span's NER type. A missing
                    // span leaves it null unless the criteria values supply one.
                    if(entityInformation.getSpan() != null){
                        requiredDefaultType = RankingEngineUtil.getRequiredDefaultType(entityInformation.getSpan().getType());
                    }
                    
                    Span[] criteriaValueSpan = entityInformation.getCriteriaValueSpans();
                    // Only entities with at least one criteria value span count as criteria. If no
                    // type came from the span, the first value span decides: "topbottom" requires
                    // MEASURE, "datecriteria" requires DATE, and anything else leaves it null.
                    if(criteriaValueSpan != null && criteriaValueSpan.length > 0){
                        criteriaEntitiesCount++;
                        if(requiredDefaultType == null)
                        {
                           String spanType = criteriaValueSpan[0].getType();
                           if(spanType.equals("topbottom"))
                           {
                               requiredDefaultType = RAZDefaultType.MEASURE;
                           }
                           else if(spanType.equals("datecriteria"))
                           {
                               requiredDefaultType = RAZDefaultType.DATE;
                           }
                        }
                        // The first entity with a given IDHolder is recorded, and each later one
                        // counts as a duplicate.
                        IDHolder currentIDH = entityInformation.getMetaDataInformation().getIDHolder();
                        if(traversedCriteriaIDHSet.contains(currentIDH)){
                            criteriaDuplicates++;
                        }
                        else{
                            traversedCriteriaIDHSet.add(currentIDH);
                        }
                    }
                    // A column whose default type matches the required type gains 0.05, and a
                    // favourite table gains 0.075. For example, 0.8 becomes 0.925 with both,
                    // giving a column-details score of 0.185.
                    if (defaultType != null && requiredDefaultType != null && defaultType.equals(requiredDefaultType)) {
                        columnDetailsProb += 0.05;
                    }
                    if (entityMetaDataInformation.isTableFavourite()) {
                        columnDetailsProb += 0.075;
                    }
                    ColumnPriority columnPriority = entityMetaDataInformation.getColumnPriority();
                    ColumnProperty columnProperty = entityMetaDataInformation.getColumnProperty();
                    TablePriority tablePriority = entityMetaDataInformation.getTablePriority();
                    
                    if (dmRank.getMetaMatchStage().equals(DBMetaMatchStage.DIRECT)) {
                        directMatchCount++;
                    }
                    // The combination's match stage can only degrade: DIRECT -> STEMMED -> PARTIAL
                    if(matchStage.equals(MapperCombinationMatchStage.DIRECT)){
                        if(dmRank.getMetaMatchStage().equals(DBMetaMatchStage.DIRECT)){

                        }
                        else if(dmRank.getMetaMatchStage().equals(DBMetaMatchStage.STEMMED)){
                            matchStage = MapperCombinationMatchStage.STEMMED;
                        }
                        else{
                            matchStage = MapperCombinationMatchStage.PARTIAL;
                        }
                    }
                    else if(matchStage.equals(MapperCombinationMatchStage.STEMMED)){
                        if(dmRank.getMetaMatchStage().equals(DBMetaMatchStage.DIRECT) || dmRank.getMetaMatchStage().equals(DBMetaMatchStage.STEMMED)){

                        }
                        else{
                            matchStage = MapperCombinationMatchStage.PARTIAL;
                        }
                    }
                    // Entity score = 0.2 × boosted probability + function score + data-match
                    // score.
                    double columnDetailsScore = RankingEngineUtil.getMetaDataInformationScore(columnDetailsProb);

                    double functionScore = RankingEngineUtil.getFunctionScore(entityInformation);
                    double dataMatchScore = RankingEngineUtil.getDataMatchScore(entityInformation);

                    scoreLog += " Columndetails score " + columnDetailsScore;
                    scoreLog += " Function score " + functionScore + "\n";
                    scoreLog += " DataMatch score " + dataMatchScore + "\n";
                    double entityScore = getEntityScore(columnDetailsScore, functionScore);
                    entityScore = getEntityScore(entityScore, dataMatchScore);
                    Double propertyScoreHolder = 0d;
                    // The property term is 1 for DIRECT or STEMMED matches and 0.5 otherwise. Both
                    // column-property branches below keep that value unchanged.
                    if(dmRank.getMetaMatchStage().equals(DBMetaMatchStage.DIRECT) || dmRank.getMetaMatchStage().equals(DBMetaMatchStage.STEMMED))
                        propertyScoreHolder = 1d;
                    else
                        propertyScoreHolder = 0.5;
                    Double scoreHolder = propertyScoreHolder;
                    if(columnProperty != null ){
                        if(columnProperty.equals(ColumnProperty.PRIMARY) || columnProperty.equals(ColumnProperty.LOOKUP)){
                            scoreHolder = propertyScoreHolder;
                        }
                        else{
                            scoreHolder = propertyScoreHolder;
                        }
                    }

                    // Adds the priority term. For example, a HIGH table and a MEDIUM column give
                    // (0.1 + 0.075) / 2 = 0.0875.
                    scoreHolder = scoreHolder + RankingEngineUtil.getPriorityScoreforColumn(tablePriority, columnPriority);
                    entityScore = entityScore + scoreHolder;
                    entitiesScore = getEntitiesSocre(entityScore, entitiesScore);

                }

                // Group sums are simply added, so each group counts equally per entity.
                allEntitiesScore += entitiesScore;

            }
            Double criteriaScore = 0d;
            // The share of criteria entities that repeat an earlier IDHolder. For example, 1
            // duplicate among 2 criteria gives 0.5. With no criteria it stays 0, which avoids
            // dividing by zero.
            if(criteriaEntitiesCount != 0)
                criteriaScore = ((double)criteriaDuplicates / (double)criteriaEntitiesCount);
            // The multiplier is applied to the combined sum of all groups, not to each group
            // separately.
            allEntitiesScore = getRefinedEntiesScore(allEntitiesScore, directMatchCount);
            Double avgLocColumnMatchProb = totalLocColumnMatchProb / numberOfEntities;
            scoreLog  += " RelDist : " + relationalDistance + " Tables Involved :" + involvedTblsCount;
            scoreLog  += " Prev all entity score : "+ allEntitiesScore + " TotalLocationColumnMatchProb : "+ avgLocColumnMatchProb + " No. of entities : " + numberOfEntities;
            // Average per entity minus (1 − average probability + 0.01) × (distance + tables) ×
            // 0.2. For example, a score of 6 over 3 entities, average probability 0.8, distance 1
            // and 2 tables gives 2 − 0.21 × 3 × 0.2 = 1.874. A numberOfEntities of 0 makes this
            // division produce infinity or NaN.
            allEntitiesScore = (allEntitiesScore/numberOfEntities) - (((1-avgLocColumnMatchProb + 0.01)*(relationalDistance + involvedTblsCount)*0.2)) ;
            allEntitiesScore = (userSelectedEntities * 100) + allEntitiesScore;
            allEntitiesScore += criteriaScore;
            // These holder fields are set only when the whole pass succeeds. After an exception
            // they keep whatever the holder already had.
            moduleScoreHolder.setMapperCombinationMatchStage(matchStage);
            moduleScoreHolder.setTotalExplicitEntities(userSelectedEntities);
            scoreLog  += " All Entity Score : " + allEntitiesScore + "\n";
            return allEntitiesScore;

        }
        catch (Exception e) {
                // Logs only the exception text and falls through to return 0, so getAggScore still
                // builds a total.
                LOGGER.log(Level.SEVERE, e.toString());
            }
            return 0;
        }

   
    private double getEntityScore(double columnDetailsScore, double functionScore) {
        return columnDetailsScore + functionScore;
    }

    private double getEntitiesSocre(double entityScore,double overallEntitiesScore) {
        return overallEntitiesScore + entityScore;
    }

    /**
     * A directMatchCount of 1 leaves the score unchanged.
     */
    private double getRefinedEntiesScore(double entitiesScore, int directMatchCount) {

        return entitiesScore * directMatchCount;
    }

}
