// Stand-in for the platform's code-rule serial service factory: keeps the step set for each rule and
// sort item, and records it as an effect of the run.
package kd.bos.coderule.adaptor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.world.World;

public class CodeRuleSignerFactory {
    private static final Map<String, Integer> STEPS = new HashMap<>();

    public static CodeRuleSigner newInstance() {
        return (codeRuleId, sortItemValue, step) -> {
            STEPS.put(codeRuleId + "/" + sortItemValue, step);
            World.record("code rule step " + codeRuleId + " " + sortItemValue + " = " + step);
        };
    }
}
