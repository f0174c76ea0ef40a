package pl.gov.lanvera.agent.websocket.mapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CustomObjectMapper {

    private final ObjectMapper objectMapper;

    /**
     * Creates a custom object mapper.
     */
    public CustomObjectMapper() {
        this.objectMapper = new ObjectMapper();
        // json beautify
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // don't throw exception for unknown properties
        this.objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        this.objectMapper.registerModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES));
        // default data format
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm z", Locale.ROOT);
        this.objectMapper.setDateFormat(sdf);

        this.objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    /**
     * Returns a customized instance of {@link ObjectMapper}.
     *
     * @return instance of object mapper
     */
    public ObjectMapper getMapper() {
        return this.objectMapper;
    }
}
