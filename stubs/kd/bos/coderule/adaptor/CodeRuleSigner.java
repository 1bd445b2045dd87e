// Stand-in for the platform's code-rule serial service.
package kd.bos.coderule.adaptor;

public interface CodeRuleSigner {
    void updateStep(String codeRuleId, String sortItemValue, Integer step);
}
