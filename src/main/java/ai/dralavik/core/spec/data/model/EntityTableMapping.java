/*
 * Flattens the YAML entity-to-table mapping, stored as a list of small maps, into one ordered map
 * from entity name to table name. Entries are merged in list order. A missing list gives an empty
 * map rather than null.
 */
package ai.dralavik.core.spec.data.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * YAML 解析后的实体-表映射定义
 * <p>
 * 对应 YAML 结构：
 * <pre>
 * entity_to_table_mapping:
 *   - entity_name: actual_table_name
 * </pre>
 */
public class EntityTableMapping {

    @JsonProperty("entity_to_table_mapping")
    private List<Map<String, String>> entityToTableMapping;

    public List<Map<String, String>> getEntityToTableMapping() {
        return entityToTableMapping;
    }

    @SuppressWarnings("unused") // Jackson 反序列化
    public void setEntityToTableMapping(List<Map<String, String>> entityToTableMapping) {
        this.entityToTableMapping = entityToTableMapping;
    }

    /**
     * 扁平化为 Map<entityName, tableName>
     */
    public Map<String, String> asMap() {
        Map<String, String> result = new LinkedHashMap<>();
        // A null list, for example when the key is absent from the YAML, yields an empty map.
        if (entityToTableMapping != null) {
            for (Map<String, String> entry : entityToTableMapping) {
                // Later entries overwrite earlier ones with the same entity name but keep its
                // first position, so [{a: t1}, {a: t2}] flattens to {a=t2}.
                result.putAll(entry);
            }
        }
        return result;
    }
}
