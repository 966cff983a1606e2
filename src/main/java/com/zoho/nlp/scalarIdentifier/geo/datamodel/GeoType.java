package com.zoho.nlp.scalarIdentifier.geo.datamodel;

/**
 * Kind of place a geo column holds, with the dictionary type its names are stored under in the
 * geo model.
 */
public enum GeoType {
    /**
     * Dict types are the values stored in the geo model and the Lucene index, so changing one
     * breaks lookups of data already loaded.
     */
    CONTINENT(1),
    COUNTRY(2),
    STATE_PROVINCE(3),
    COUNTY(4),
    CITY_TOWN(5);

    private final int dictType;

    GeoType(int dictType) {
        this.dictType = dictType;
    }

    public int getDictType() {
        return dictType;
    }

    public static GeoType getGeoType(long dictType) {
        for (GeoType geoType : values()) {
            if (geoType.dictType == dictType) {
                return geoType;
            }
        }
        // Null for a dict type that no constant has.
        return null;
    }
}
