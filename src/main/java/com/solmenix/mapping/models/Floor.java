package com.solmenix.mapping.models;

/**
 * One floor of a location. Maps that wrap a single view have only one.
 */
public class Floor {
}
