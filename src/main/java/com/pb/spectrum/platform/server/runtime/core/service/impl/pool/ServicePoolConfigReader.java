/*
 * Builds a ServicePoolConfig from a properties stream. Each public instance field of
 * GenericObjectPool.Config whose name appears as a key is set from the key's trimmed value,
 * converted to the field's primitive type. Fields without a key keep their defaults.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Reads a ServicePoolConfig from properties named like the GenericObjectPool.Config fields
 * (maxActive, maxIdle, maxWait, whenExhaustedAction, testOnBorrow, ...). Absent keys keep their
 * defaults.
 */
public class ServicePoolConfigReader {

    public ServicePoolConfig load(InputStream input) throws IOException {
        Properties properties = new Properties();
        properties.load(input);
        ServicePoolConfig config = new ServicePoolConfig();
        // getFields lists only public fields, static constants among them, and those constants are
        // skipped below.
        for (Field field : GenericObjectPool.Config.class.getFields()) {
            String value = properties.getProperty(field.getName());
            if (value == null || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                // For example, "maxActive= 8 " sets maxActive to 8 after trimming. "eight" makes
                // Integer.valueOf throw NumberFormatException, an IllegalArgumentException, so the
                // load fails with an IOException naming the field.
                field.set(config, convert(field.getType(), value.trim()));
            }
            catch (IllegalAccessException | IllegalArgumentException e) {
                throw new IOException("Invalid value for " + field.getName() + ": " + value, e);
            }
        }
        return config;
    }

    private Object convert(Class<?> type, String value) {
        if (type == int.class) {
            return Integer.valueOf(value);
        }
        if (type == long.class) {
            return Long.valueOf(value);
        }
        if (type == byte.class) {
            return Byte.valueOf(value);
        }
        if (type == boolean.class) {
            // Boolean.valueOf gives false for any text other than "true" in any case, so a
            // misspelt flag reads as false instead of failing.
            return Boolean.valueOf(value);
        }
        // A key given for a field of any other type fails the whole load.
        throw new IllegalArgumentException("Unsupported type " + type);
    }
}
