/*
 * Base for JSON models: Jackson maps fields to snake_case names and ignores unknown incoming
 * properties, and Lombok generates accessors and equality.
 */
package com.jalrenor.distribution.handler.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseModel {
}
