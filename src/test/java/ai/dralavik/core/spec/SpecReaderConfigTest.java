/*
 * Checks how SpecReaderConfig layers its settings: built-in defaults first, then the ISA config
 * read by IsaSpecReader, then the dralavik.db_type and dralavik.data_path system properties. The
 * properties fill only what the data sources leave blank. They are cleared after each test so they
 * cannot leak into other tests.
 */
package ai.dralavik.core.spec;

import ai.dralavik.core.spec.isa.IsaSpecReader;
import ai.dralavik.core.spec.isa.model.IsaConfig;
import ai.dralavik.core.spec.isa.model.IsaDataConfig;
import ai.dralavik.core.spec.isa.model.IsaDataSourceConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SpecReaderConfigTest {

    @AfterEach
    void clearProperties() {
        System.clearProperty("dralavik.db_type");
        System.clearProperty("dralavik.data_path");
    }

    @Test
    void layersIsaConfigOverDefaultsAndPropertiesOverBlanks() {
        SpecReaderConfig config = new SpecReaderConfig();
        // The api resource path has a default before any ISA config is applied.
        assertEquals("specs/api", config.getApiConfig().getResourcePath());

        IsaConfig isa = new IsaSpecReader().read().getConfig();
        IsaDataSourceConfig blank = new IsaDataSourceConfig();
        blank.setName("blank");
        // A whitespace-only dbType counts as blank, so the db_type property fills it in later.
        blank.setDbType(" ");
        isa.getData().getSource().add(blank);
        config.applyIsaConfig(isa);
        System.setProperty("dralavik.db_type", "postgresql");
        System.setProperty("dralavik.data_path", "elsewhere");
        // The overrides run after applyIsaConfig, because they fill what the ISA config left
        // blank.
        config.applySystemPropertyOverrides();

        assertEquals("iso", config.getTimeFormat());
        assertEquals("specs/api", config.getApiConfig().getResourcePath());
        List<SpecReaderConfig.DataSourceEntry> sources = config.getDataSources();
        assertEquals(2, sources.size());
        // The first source keeps the path and type from the ISA config; the data_path property
        // does not replace them.
        assertEquals("db/h2", sources.get(0).getResourcePath());
        assertEquals("h2", sources.get(0).getDbType());
        assertEquals("postgresql", sources.get(1).getDbType());
    }

    @Test
    void withNoSourceTheDefaultEntryTakesTheProperties() {
        IsaConfig isa = new IsaConfig();
        isa.setData(new IsaDataConfig());
        // The ISA config here has an empty source list.
        isa.getData().setSource(List.of());
        SpecReaderConfig config = new SpecReaderConfig();
        config.applyIsaConfig(isa);
        System.setProperty("dralavik.data_path", "elsewhere");

        config.applySystemPropertyOverrides();

        // With no sources, a single entry named default is created and takes the data_path
        // property; no db_type property is set, so its type stays null.
        SpecReaderConfig.DataSourceEntry entry = config.getDataSources().get(0);
        assertEquals("default", entry.getName());
        assertEquals("elsewhere", entry.getResourcePath());
        assertNull(entry.getDbType());
    }
}
