// Stand-in for a scheme validation error of the workflow engine.
package kd.bos.workflow.validation;

public class ValidationError {
    private final String message;

    public ValidationError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
