package com.zoho.nlp.mapper;

/**
 * Role an entity takes when the mapper checks a combination; implemented by each engine's enum.
 */
public interface MapperEntityType {
}
