/*
 * Decides per test method, from its name alone, whether JUnit runs it or reports it disabled with
 * a reason. The checks run in a fixed order and the first match decides, so a name fitting several
 * patterns gets only the earliest reason. Names that match nothing, and contexts with no test
 * method, are enabled.
 */
package org.renvano.ignite.migrationtools.adapter.copied.thick;

import java.lang.reflect.Method;

import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtensionContext;

// Apache Ignite methods to skip (temporally)
public class SkipNotImplementedCondition implements ExecutionCondition {
    @Override
    public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext context) {
        // Class-level contexts carry no test method; enabling them leaves the decision to each
        // method's own evaluation.
        if (context.getTestMethod().isEmpty()) {
            return ConditionEvaluationResult.enabled("Not a test");
        }

        // The emptiness check above means this cannot throw.
        Method testMethod = context.getTestMethod().orElseThrow();
        String methodName = testMethod.getName();
        // Matching is case-sensitive, so "testFooold" stays enabled.
        if (methodName.endsWith("Old")
                || methodName.endsWith("Old0")
                || methodName.endsWith("Expired")
                || methodName.contains("GlobalClear")
        ) {
            return ConditionEvaluationResult.disabled("Old/Expired/GlobalClear tests are disabled for now.");
        } else if (methodName.contains("Transform")) {
            return ConditionEvaluationResult.disabled("TODO: Transform tests are disabled for now.");
        } else if (methodName.endsWith("Object")) {
            return ConditionEvaluationResult.disabled("TODO: These methods require the binary api to be working");
        } else if (methodName.startsWith("testLocal")) {
            return ConditionEvaluationResult.disabled("TODO: Support for local methods is still not implemented");
        } else if (methodName.startsWith("testLock")) {
            return ConditionEvaluationResult.disabled("TODO: Lock support is still not implemented.");
        } else if (methodName.startsWith("testPeek")) {
            return ConditionEvaluationResult.disabled("TODO: Peek method support is still not implemented.");
        } else if (methodName.startsWith("testInvoke")) {
            return ConditionEvaluationResult.disabled("TODO: Invoke methods need to way for a fix for IGNITE-21685");
        } else if (methodName.startsWith("testTtl")) {
            return ConditionEvaluationResult.disabled("TODO: Ttl method support is still not implemented.");
        }

        // Any name that passes every check above ends here and runs.
        return ConditionEvaluationResult.enabled("Always");
    }
}
