/*
 * Intercepts calls to methods annotated with BundleFeatureToggle. For each call it asks a check
 * function for the annotated feature whether that feature is enabled, then either runs the method
 * or applies the annotated turned-off behaviour. The check function is built anew on every call
 * from the shared bridge, so the feature state is never cached between invocations.
 */
package com.jalrenor.distribution.handler.toggle;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.toggle.checkfunction.FeatureToggleCheckFactory;
import com.jalrenor.distribution.handler.toggle.checkfunction.FunctionToggleCheck;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

@Slf4j
public class BundleFeatureToggleAdvice implements MethodInterceptor {

    /**
     * Passed to each check function that FeatureToggleCheckFactory creates.
     */
    private final DistributionHandlerBridgeToArtifactory bridge;

    public BundleFeatureToggleAdvice(@NonNull DistributionHandlerBridgeToArtifactory bridge) {
        this.bridge = bridge;
    }

    @Nullable
    @Override
    public Object invoke(@NonNull MethodInvocation invocation) throws Throwable {
        // Only calls matched by the annotation pointcut should arrive here, so a missing
        // annotation is reported as an illegal state.
        BundleFeatureToggle annotation = invocation.getMethod().getAnnotation(BundleFeatureToggle.class);
        if (annotation == null) {
            throw new IllegalStateException("This method should only be invoked on methods with FeatureToggle annotation");
        }
        BundleFeature feature = annotation.feature();
        BundleFeatureToggle.TurnedOffBehaviour turnedOffBehaviour = annotation.turnedOffBehaviour();
        FunctionToggleCheck checkFunction = FeatureToggleCheckFactory.getCheckFunction(feature, bridge);
        boolean isEnabled = checkFunction.isEnabled();
        if (!isEnabled) {
            var message = feature.name() + " feature is turned off";
            log.debug(message);
            // When the feature is off, the target method body is never run.
            return triggerTurnedOffBehavior(turnedOffBehaviour, message);
        }
        try {
            return invocation.proceed();
        } catch (Throwable exception) {
            // Exceptions from the target are logged at debug level and rethrown unchanged, so
            // callers see the original exception.
            log.debug("Unhandled exception: {}", exception.getMessage(), exception);
            throw exception;
        }
    }

    @Nullable
    private Object triggerTurnedOffBehavior(@NonNull BundleFeatureToggle.TurnedOffBehaviour turnedOffBehaviour,
                                            @NonNull String message) {
        // The chosen behaviour must suit the method's return type. THROW_EXCEPTION raises
        // BundleFeatureTurnedOffException, a NotFoundException, VOID returns Void.TYPE, which a
        // void method's caller never sees, and RETURN_EMPTY_OPTIONAL returns Optional.empty().
        return switch (turnedOffBehaviour) {
            case THROW_EXCEPTION -> throw new BundleFeatureTurnedOffException(message);
            case VOID -> Void.TYPE;
            case RETURN_NULL -> null;
            case RETURN_EMPTY_OPTIONAL -> Optional.empty();
        };
    }

}
