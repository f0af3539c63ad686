package de.fenlatix.ace.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
/**
 * Provides shared infrastructure beans.
 */
public class ApplicationBeanConfig {

    @Bean
    /**
     * Creates the shared JSON mapper.
     *
     * @return Jackson object mapper
     */
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

}
