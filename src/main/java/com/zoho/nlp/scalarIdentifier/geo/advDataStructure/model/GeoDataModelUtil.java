package com.zoho.nlp.scalarIdentifier.geo.advDataStructure.model;

import com.zoho.nlp.matchfinder.DataHolder;
import com.zoho.nlp.matchfinder.data.DataMatchFinderModel;
import com.zoho.nlp.matchfinder.data.DataMatcherUtil;
import com.zoho.nlp.scalarIdentifier.geo.datamodel.GeoType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the in-memory geo model: a file of place names, one place a line, as
 * {@code <GeoType name><TAB><name>[<TAB><other name>...]}. Each name is stored under the place's
 * dictionary type.
 */
public class GeoDataModelUtil {

    private static final Logger LOGGER = Logger.getLogger(GeoDataModelUtil.class.getName());

    public static final String GEO_MODEL_KEY = "geoModelKey";

    private static DataMatchFinderModel geoModel;

    /**
     * Null when the file cannot be read; lines of an unknown type are skipped.
     */
    public static DataMatchFinderModel loadGeoModel(String filePath) {
        try {
            List<DataHolder> dataHolders = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
                // Only the type field is trimmed, so names keep any surrounding spaces.
                String[] fields = line.split("\t");
                // A line with only a type and no name is skipped.
                if (fields.length < 2) {
                    continue;
                }
                try {
                    // valueOf needs the exact constant name, case included; an unknown name throws
                    // and the line is skipped.
                    GeoType geoType = GeoType.valueOf(fields[0].trim());
                    // fields[1] is passed on its own and the remaining fields as an array, which
                    // is empty for a two-field line.
                    dataHolders.add(new DataHolder<>(fields[1], Arrays.copyOfRange(fields, 2, fields.length), (long) geoType.getDictType()));
                } catch (IllegalArgumentException e) {
                    LOGGER.log(Level.FINE, "Unknown geo type in line {0}", line);
                }
            }
            // The model is replaced only after every line has been read.
            geoModel = DataMatcherUtil.getDataMatchFinderModel(dataHolders.toArray(new DataHolder[dataHolders.size()]), GEO_MODEL_KEY, false);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to load the geo model from " + filePath, e);
            // A read failure also clears any model loaded earlier.
            geoModel = null;
        }
        return geoModel;
    }

    public static void dropAdvDataStructureGeoModel() {
        geoModel = null;
    }
}
