/*
 * Reads a configuration bean of a requested type from YAML resources named after the reader's
 * module id. doReadConfigBean derives the candidate resource names, asks the configured source for
 * a stream handle over them, and lets Jackson map the YAML onto the type. getConfigByType passes
 * this reader to a provider chosen by the requested type.
 */
package de.dfki.sds.config.reader.yaml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigException;
import de.dfki.sds.config.ConfigSetup;
import de.dfki.sds.config.provider.BeanAsMapConfigProvider;
import de.dfki.sds.config.provider.BeanConfigProvider;
import de.dfki.sds.config.reader.AbstractConfigReader;
import de.dfki.sds.config.reader.BeanLoader;
import de.dfki.sds.config.reader.ReaderParams;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class YamlConfigReader extends AbstractConfigReader implements BeanLoader {

    public YamlConfigReader(ReaderParams params) {
        super(params);
    }

    @Override
    public void initalize() throws ConfigException {
        // NOP
    }

    @Override
    public List<String> resourceCandidatesBasedOn(Context<?> context) {
        // Module id "db" yields "db.yml" and "db/config.yml". Without a module id the list is
        // empty, whatever the type.
        if (context.hasModuleId())
            return Arrays.asList(
                    context.getModuleId() + ".yml",
                    context.getModuleId() + "/config.yml");
        else
            return Collections.emptyList();
    }

    @Override
    public <T> T doReadConfigBean(Class<T> type) throws Exception {
        Context<T> loadContext = Context.of(getModuleId(), type);
        List<String> resourceCandidates = resourceCandidatesBasedOn(loadContext);

        ConfigSetup.Diagnostics.loadtime("Trying to load a yaml resource for type {}.", type);

        Supplier<InputStream> streamHandle = getReaderParams().getConfigSource().getStreamHandle(resourceCandidates);

        if (streamHandle == null)
            throw new Exception("Source unavailable: " + getReaderParams().getConfigSource());

        // A new mapper is built per read, so reads share no mapper state.
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        // The stream is closed after mapping, even when readValue throws.
        try (InputStream is = streamHandle.get()) {
            return mapper.readValue(is, type);
        }
    }

    /**
     * The raw casts let either provider be returned as ConfigBeanApi<T>, unchecked.
     */
    @Override
    public <T> ConfigBeanApi<T> getConfigByType(Class<T> type) throws Exception {
        // Object.class gets a map-backed provider, every other type a plain bean provider.
        if (Object.class.equals(type))
            return (ConfigBeanApi) new BeanAsMapConfigProvider(this, type);
        else
            return (ConfigBeanApi) new BeanConfigProvider(this, type);
    }

}
