/*
 * Binds one instruction entry through Jackson: a name, the instruction type under the key
 * instruction_type, a format string and a data format under the key data_format. Name and format
 * bind by their own field names, and a missing key leaves its field null.
 */
package ai.dralavik.core.spec.isa.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of instructions: a step format and the instruction type it runs.
 */
public class IsaInstruction {

    private String name;
    @JsonProperty("instruction_type")
    private String instructionType;
    private String format;
    @JsonProperty("data_format")
    private String dataFormat;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstructionType() {
        return instructionType;
    }

    public void setInstructionType(String instructionType) {
        this.instructionType = instructionType;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }
}
