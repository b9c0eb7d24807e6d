/*
 * Root object of the parsed file: the config section plus the instructions. Jackson fills the list
 * in input order, and both fields stay null when their keys are absent.
 */
package ai.dralavik.core.spec.isa.model;

import java.util.List;

/**
 * Root of isa.yml: the config section and the instruction list.
 */
public class IsaSpec {

    private IsaConfig config;
    private List<IsaInstruction> instructions;

    public IsaConfig getConfig() {
        return config;
    }

    public void setConfig(IsaConfig config) {
        this.config = config;
    }

    public List<IsaInstruction> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<IsaInstruction> instructions) {
        this.instructions = instructions;
    }
}
