/*
 * Finds the query entities that the mapper left unused, so they can be reported as trashed.
 * updateThrashedEntities copies the ID-to-entity map from the NLP details and gathers the mapper's
 * dimension, measure and criteria matches through getRAZQDEntityTypeVSEntityInfo. It then removes
 * every matched unique ID from the copy with removeExistingID. Each entry still left becomes a
 * TrashedEntityDetails holding its joined tokens and a RAZ entity type, and the array is stored
 * back on the same NLP details object. Any exception is logged instead of thrown.
 */
package com.zoho.nlp.raz.thrashhandler;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.mapper.MapperUtil;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QDEntityType;
import com.zoho.nlp.raz.dataholder.RAZEntityType;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trashhandler.TrashHandler;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no instance fields; each call builds its own lists and maps and hands its result back
 * through the razDetails it was given.
 */
public class RAZTrashedEntitiesHandler implements TrashHandler {

  private static final Logger LOGGER = Logger.getLogger(RAZTrashedEntitiesHandler.class.getName());

  @Override
  public void updateThrashedEntities(NLPDetails razDetails, Long dbID, Long clusterID,
      Long tableID) {
    try {
      List<TrashedEntityDetails> thrashedEntityDetails = new ArrayList<TrashedEntityDetails>();
      MapperCombination mapperCombination = razDetails.getMapperCombination();
      razDetails.getQueryDetails();
      HashMap<Integer, QDEntityInfo> idVSQDEntityInfoMap =
          (HashMap<Integer, QDEntityInfo>) razDetails.getIDVSQDEntityInfoMap();
      // The shallow HashMap clone lets IDs be removed below without altering the map obtained from
      // razDetails, though the QDEntityInfo values are shared between both maps.
      HashMap<Integer, QDEntityInfo> clonedIDVSQDEntityInfoMap =
          (HashMap<Integer, QDEntityInfo>) idVSQDEntityInfoMap.clone();

      QDEntityType[] qdEntityTypes = RAZQDEntityType.getAllValues();
      // Only the RAZ query entity types are requested, and each mapped EntityInfo is cast to
      // RAZEntityInfo, so a non-RAZ entity raises ClassCastException and lands in the catch below.
      Map<QDEntityType, List<RAZEntityInfo>> entityTypeVSEntityInfo = getRAZQDEntityTypeVSEntityInfo(
          MapperUtil.getEntityTypeVSEntityInfo(mapperCombination, qdEntityTypes));
      EntityInfo[] dimEntityInformation =
          RAZUtil.toArray(entityTypeVSEntityInfo.get(RAZQDEntityType.DIMENSION));
      EntityInfo[] meaEntityInformation =
          RAZUtil.toArray(entityTypeVSEntityInfo.get(RAZQDEntityType.MEASURE));
      EntityInfo[] criteriaEntityInformation =
          RAZUtil.toArray(entityTypeVSEntityInfo.get(RAZQDEntityType.CRITERIA));

      // removing the existing IDs
      removeExistingID(dimEntityInformation, clonedIDVSQDEntityInfoMap);
      // The order of the three removals does not matter because each only deletes keys, and an ID
      // matched under two types is just removed once. For example, if the map holds IDs 1, 2 and 3
      // and the mapper used dimension 1 and measure 3, only ID 2 remains to be reported.
      removeExistingID(meaEntityInformation, clonedIDVSQDEntityInfoMap);
      removeExistingID(criteriaEntityInformation, clonedIDVSQDEntityInfoMap);

      // What remains in the copy are the entities that the query details produced but no mapper
      // combination used; null values are skipped.
      Iterator<Map.Entry<Integer, QDEntityInfo>> iterator =
          clonedIDVSQDEntityInfoMap.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<Integer, QDEntityInfo> entry = iterator.next();
        QDEntityInfo qdEntityInfo = entry.getValue();
        if (qdEntityInfo != null) {
          // A dimension is reported by its own tokens. Only when those are null or empty does it
          // fall back to its function tokens, and if both are empty nothing is added.
          if (qdEntityInfo instanceof QDDimension) {
            String[] dimensionTokens = qdEntityInfo.getTokens();
            if (dimensionTokens != null && dimensionTokens.length > 0) {
              thrashedEntityDetails.add(new TrashedEntityDetails(
                  DataModelUtil.concatStrValues(dimensionTokens), RAZEntityType.DIMENSION));
            } else {
              String[] functionTokens = ((QDDimension) qdEntityInfo).getFunctionTokens();
              if (functionTokens != null && functionTokens.length > 0) {
                thrashedEntityDetails.add(new TrashedEntityDetails(
                    DataModelUtil.concatStrValues(functionTokens), RAZEntityType.DIMENSION));
              }
            }
          } else if (qdEntityInfo instanceof QDMeasure) {
            // Unlike dimensions, a measure is added without checking its tokens, so whatever
            // concatStrValues returns for them is stored.
            thrashedEntityDetails.add(new TrashedEntityDetails(
                DataModelUtil.concatStrValues(qdEntityInfo.getTokens()), RAZEntityType.MEASURE));
          } else if (qdEntityInfo instanceof QDCriteria) {
            // A criterion with no type, or with a type the switch does not list, adds nothing.
            QDCriteria.QDCriteriaType qdCriteriaType = ((QDCriteria) qdEntityInfo).getCriteriaType();
            if (qdCriteriaType != null) {
              switch (qdCriteriaType) {
                case DATE_CRITERIA:
                  // A criterion adds one trashed entry for each sub-holder, built from that
                  // sub-holder's user tokens, and skips a sub-holder whose joined tokens come back
                  // null. The numeric, string and top/bottom cases repeat this pattern and differ
                  // only in the RAZ type recorded.
                  List<QDCriteriaSubHolder> dateCriteriaQDCriteriaSubHolderList =
                      ((QDCriteria) qdEntityInfo).getQDCriteriaSubHolderList();
                  for (QDCriteriaSubHolder qdCriteriaSubHolder : dateCriteriaQDCriteriaSubHolderList) {
                    String thrashedDateCriteriaTokens =
                        DataModelUtil.concatStrValues(qdCriteriaSubHolder.getUserTokens());
                    if (thrashedDateCriteriaTokens != null) {
                      thrashedEntityDetails.add(new TrashedEntityDetails(
                          thrashedDateCriteriaTokens, RAZEntityType.DATE_CRITERIA));
                    }
                  }
                  break;
                case NUMERIC_CRITERIA:
                  List<QDCriteriaSubHolder> numericCriteriaQDCriteriaSubHolderList =
                      ((QDCriteria) qdEntityInfo).getQDCriteriaSubHolderList();
                  for (QDCriteriaSubHolder qdCriteriaSubHolder : numericCriteriaQDCriteriaSubHolderList) {
                    String thrashedNumericCriteriaTokens =
                        DataModelUtil.concatStrValues(qdCriteriaSubHolder.getUserTokens());
                    if (thrashedNumericCriteriaTokens != null) {
                      thrashedEntityDetails.add(new TrashedEntityDetails(
                          thrashedNumericCriteriaTokens, RAZEntityType.NUMERIC_CRITERIA));
                    }
                  }
                  break;
                case STRING_CRITERIA:
                  List<QDCriteriaSubHolder> stringCriteriaQDCriteriaSubHolderList =
                      ((QDCriteria) qdEntityInfo).getQDCriteriaSubHolderList();
                  for (QDCriteriaSubHolder qdCriteriaSubHolder : stringCriteriaQDCriteriaSubHolderList) {
                    String thrashedStringCriteriaTokens =
                        DataModelUtil.concatStrValues(qdCriteriaSubHolder.getUserTokens());
                    if (thrashedStringCriteriaTokens != null) {
                      thrashedEntityDetails.add(new TrashedEntityDetails(
                          thrashedStringCriteriaTokens, RAZEntityType.STRING_CRITERIA));
                    }
                  }
                  break;
                case TOP_BOTTOM_CRITERIA:
                  List<QDCriteriaSubHolder> topBotQDCriteriaSubHolderList =
                      ((QDCriteria) qdEntityInfo).getQDCriteriaSubHolderList();
                  for (QDCriteriaSubHolder qdCriteriaSubHolder : topBotQDCriteriaSubHolderList) {
                    String thrashedTopBotTokens =
                        DataModelUtil.concatStrValues(qdCriteriaSubHolder.getUserTokens());
                    if (thrashedTopBotTokens != null) {
                      thrashedEntityDetails.add(new TrashedEntityDetails(thrashedTopBotTokens,
                          RAZEntityType.TOP_BOTTOM_CRITERIA));
                    }
                  }
                  break;
              }
            }
          }
        }
      }

      // The array follows the copied map's iteration order, which a HashMap does not tie to entity
      // IDs or query position.
      razDetails.setThrashedEntityDetails(
          thrashedEntityDetails.toArray(new TrashedEntityDetails[thrashedEntityDetails.size()]));
    } catch (Exception e) {
      // The setter above is the last step of the try, so a failure anywhere means this call sets
      // no trashed entities at all.
      LOGGER.log(Level.SEVERE, "Exception occured while finding the thrashed entities", e);
    }
  }

  /**
   * Regroups the mapper's EntityInfo lists by type as RAZEntityInfo lists. The put sits inside the
   * inner loop, so a type whose list is empty gets no key at all. For non-empty lists the put
   * repeats for each element but always stores the same list object.
   */
  private static Map<QDEntityType, List<RAZEntityInfo>> getRAZQDEntityTypeVSEntityInfo(
      Map<QDEntityType, List<EntityInfo>> qdEntityTypeVSEntityInfoMap) {
    Map<QDEntityType, List<RAZEntityInfo>> razQDEntityTypeVSRAZEntityInfo = new HashMap<>();
    Iterator<Map.Entry<QDEntityType, List<EntityInfo>>> iterator =
        qdEntityTypeVSEntityInfoMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<QDEntityType, List<EntityInfo>> entry = iterator.next();
      QDEntityType qdEntityType = entry.getKey();
      List<EntityInfo> entityInfoList = entry.getValue();
      List<RAZEntityInfo> razEntityInfoList = new ArrayList<>();
      for (EntityInfo entityInfo : entityInfoList) {
        razEntityInfoList.add((RAZEntityInfo) entityInfo);
        razQDEntityTypeVSRAZEntityInfo.put(qdEntityType, razEntityInfoList);
      }
    }
    return razQDEntityTypeVSRAZEntityInfo;
  }

  /**
   * Removes from the map the unique ID of each mapped entity. Entities with no metadata or no ID
   * are passed over, and removing an ID that is not in the map changes nothing.
   */
  private static void removeExistingID(EntityInfo[] entityInfoArr,
      HashMap<Integer, QDEntityInfo> clonedIDVSQDEntityInfoMap) {
    for (EntityInfo entityInfo : entityInfoArr) {
      MetaDataInfo metaDataInformation = entityInfo.getMetaDataInformation();
      if (metaDataInformation != null) {
        Integer id = metaDataInformation.getUniqueID();
        if (id != null) {
          clonedIDVSQDEntityInfoMap.remove(id);
        }
      }
    }
  }
}
