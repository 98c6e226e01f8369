/*
 * Copies every property Spring loads for placeholder substitution into a plain map that other
 * beans can read. After the superclass applies placeholders to the bean factory, each key is
 * resolved once more, with system properties as the fallback mode, and the value is stored under
 * that key.
 */
package fr.braravio.utils;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class CustomPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
    /**
     * Empty until the container runs processProperties, so readers must be created after
     * post-processing.
     */
    private final Map<String, String> properties = Maps.newHashMap();


    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) throws BeansException {
        super.processProperties(beanFactory, props);
        for (Object key : props.keySet()) {
            String keyStr = key.toString();
            String value = resolvePlaceholder(keyStr, props, SYSTEM_PROPERTIES_MODE_FALLBACK);
            properties.put(keyStr, value);
        }

    }

    public Map<String, String> getProperties() {
        // Returns the live mutable field itself.
        return properties;
    }
}
