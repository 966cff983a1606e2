/*
 * Builds a Jackson ObjectMapper for the conversation data that handles only explicitly annotated
 * properties. It puts custom serializers and deserializers for Boolean, Span, MetaDataInfo and
 * QDEntityType into one module, gives four subtypes short type names, and adds named property
 * filters that drop listed properties. getMapper wires these in order and returns a new mapper on
 * each call. The other static methods supply its parts, and the two ignore sets are public so
 * other code can reuse them.
 */
package com.zoho.nlp.raz.conversation.serializer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.databind.ser.std.StdDelegatingSerializer;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.querydetails.QDEntityType;
import com.zoho.nlp.raz.conversation.deserializer.MetaDataInformationDeserializer;
import com.zoho.nlp.raz.conversation.deserializer.NumericBooleanDeserializer;
import com.zoho.nlp.raz.conversation.deserializer.QDEntityTypeDeserializer;
import com.zoho.nlp.raz.conversation.deserializer.SpanDeserializer;
import com.zoho.nlp.raz.conversation.deserializer.SpanKeyDeserializer;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import opennlp.tools.util.Span;

public class ConvSerializer {

    public static ObjectMapper getMapper() {

        SimpleModule module = new SimpleModule();
        ObjectMapper mapper = getObjectMapper();

        // Each map entry becomes one registration call on the module; the module is filled before
        // registerModule because the mapper copies its contents at registration.
        addToModule(module, getCustomSerializerMap(), module::addSerializer);
        addToModule(module, getCustomDeserializerMap(), module::addDeserializer);
        addToModule(module, getCustomKeyDeserializerMap(), module::addKeyDeserializer);

        registerSubTypes(mapper);

        mapper.registerModule(module);

        // A class that names one of these filter ids in @JsonFilter gets the matching property
        // exclusions when it is written.
        mapper.setFilterProvider(getFilterProvider());

        return mapper;
    }
    
    /**
     * Generic so that one helper serves all three registration methods; the consumer passed in
     * decides which one is called.
     */
    public static <C,S> void addToModule(SimpleModule module, Map<C, S> map, BiConsumer<C, S> consumer) {
        map.entrySet().forEach(entry -> consumer.accept(entry.getKey(), entry.getValue()));
    }

    private static ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // With all auto-detection off, only members annotated for Jackson, for example with
        // @JsonProperty or @JsonCreator, are read or written.
        mapper.disable(
                MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS);
        mapper.enable(
                MapperFeature.SORT_PROPERTIES_ALPHABETICALLY
                );
        // Null-valued properties are omitted, enums are written as their ordinal number, beans
        // without properties serialize as an empty object instead of failing, and unknown JSON
        // properties are skipped on read.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.enable(
                SerializationFeature.WRITE_ENUMS_USING_INDEX);
        mapper.disable(
                SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }
    
    private static Map<Class<?>, JsonSerializer> getCustomSerializerMap() {
        // The raw Map lets the per-class serializers fit the wildcard value type;
        // StdDelegatingSerializer first runs the converter, then serializes the JSONArray it
        // returns.
        Map mp = new HashMap<>();
        mp.put(Boolean.class, new NumericBooleanSerializer());
        mp.put(Span.class, new StdDelegatingSerializer(new SpanSerializer()));
        mp.put(MetaDataInfo.class, new StdDelegatingSerializer(new MetaDataInformationSerializer()));
        return mp;
    }

    private static Map<Class<?>, JsonDeserializer> getCustomDeserializerMap() {
        // QDEntityType appears here with a deserializer only, so writing it falls back to the
        // mapper's default rules.
        Map mp = new HashMap<>();
        mp.put(Boolean.class, new NumericBooleanDeserializer());
        mp.put(Span.class, new SpanDeserializer());
        mp.put(MetaDataInfo.class, new MetaDataInformationDeserializer());
        mp.put(QDEntityType.class, new QDEntityTypeDeserializer());
        return mp;
    }
    
    private static Map<Class<?>, KeyDeserializer> getCustomKeyDeserializerMap() {
        // Used when a Span appears as a Map key in the JSON being read.
        Map mp = new HashMap<>();
        mp.put(Span.class, new SpanKeyDeserializer());
        return mp;
    }

    private static FilterProvider getFilterProvider() {
        SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        filterProvider.addFilter("qdSentenceFilter",
                SimpleBeanPropertyFilter.serializeAllExcept(getQDSentencePropsToIgnore()));
        filterProvider.addFilter("querydetailsfilter",
                SimpleBeanPropertyFilter.serializeAllExcept(getQDPropsToIgnore()));
        filterProvider.addFilter("qdEntityInfoFilter",
                SimpleBeanPropertyFilter.serializeAllExcept(new String[]{"ca"}));
        return filterProvider;
    }
    
    public static Set<String> getQDPropsToIgnore() {
        // A new set is built on each call, so a caller can change it without affecting later
        // mappers.
        Set<String> qdProps = new HashSet<String>();
        qdProps.add("csp");
        qdProps.add("asp");
        qdProps.add("nt");
        qdProps.add("ct");
        qdProps.add("qj");
        qdProps.add("pmd");
        return qdProps;
    }
    
    public static Set<String> getQDSentencePropsToIgnore() {
        // Property names that qdSentenceFilter removes from output.
        Set<String> qdProps = new HashSet<String>();
        qdProps.add("uq");
        qdProps.add("sq");
        qdProps.add("qfsdt");
        qdProps.add("qfsmt");
        qdProps.add("sdt");
        qdProps.add("smt");
        return qdProps;
    }
    
    public static void registerSubTypes(ObjectMapper mapper) {
        // These names are written and read as type ids for polymorphic types declared with
        // name-based @JsonTypeInfo; for example, a QDMeasure carries "ms".
        mapper.registerSubtypes(new NamedType(QDMeasure.class, "ms"));
        mapper.registerSubtypes(new NamedType(QDDimension.class, "dm"));
        mapper.registerSubtypes(new NamedType(QDCriteria.class, "cr"));
        mapper.registerSubtypes(new NamedType(QDWhType.class, "wh"));
    }
}
