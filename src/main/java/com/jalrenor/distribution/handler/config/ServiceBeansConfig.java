/*
 * Spring configuration that defines no beans of its own and only turns on @Async method support.
 */
package com.jalrenor.distribution.handler.config;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@AllArgsConstructor
@EnableAsync
@Configuration
public class ServiceBeansConfig {

}
