/*
 * Checks the column-type finder on the sample CSV. The demo's own reader turns the file into a map
 * from header to column values, and each column goes to the engine with its header as the only
 * name. A second test checks that the reader keeps a trailing empty field.
 */
package com.zoho.nlp.scalarIdentifier.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.nlp.scalarIdentifier.ScalarIdentifierEngineFactory;
import com.zoho.nlp.scalarIdentifier.ScalarIdentifierInterface;
import com.zoho.nlp.scalarIdentifier.ScalarIdentifierResources;
import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The column-type finder start: the settings under conf/, the sample CSV read as the demo reads
 * it, each column sent with its header and values.
 */
class ScalarIdentifierEngineDemoTest {

    @Test
    void theSampleColumnsGetTheirTypes() throws Exception {
        // The engine's settings must be loaded from "." before the factory hands out an engine.
        ScalarIdentifierResources.loadScalarIdentifierEngineModels(".", false);
        ScalarIdentifierInterface engine = ScalarIdentifierEngineFactory.getScalarIdentifierEngine();
        // The map goes from each header to its column's values in row order.
        Map<String, List<String>> columns = ScalarIdentifierEngineDemo.csvToMap("conf/nlp/scalar_identifier_sample.csv");

        assertEquals(Datatype.EMAIL, type(engine, columns, "Email"));
        assertEquals(Datatype.COUNTRY, type(engine, columns, "Country"));
        assertEquals(Datatype.DATE, type(engine, columns, "Order Date"));
        // a measure type is not given to a column sent as text
        assertEquals(Datatype.UNIDENTIFIED, type(engine, columns, "Price"));
    }

    @Test
    void anEmptyLastFieldStaysEmpty(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("orders.csv");
        Files.write(csv, Arrays.asList("Customer Name,Email,Price", "Eve,eve@example.com,"));
        // A row whose last field is empty gives Price a list holding one empty string, not an
        // empty list.
        assertEquals(Arrays.asList(""), ScalarIdentifierEngineDemo.csvToMap(csv.toString()).get("Price"));
    }

    /**
     * Sends one column to the engine with the header as a single-element name array and
     * ColumnBaseType.TEXT, and returns only the datatype.
     */
    private static Datatype type(ScalarIdentifierInterface engine, Map<String, List<String>> columns, String name) {
        List<String> values = columns.get(name);
        return engine.findScalarInfo(new String[]{name}, values.toArray(new String[values.size()]), ColumnBaseType.TEXT, true).getDatatype();
    }
}
