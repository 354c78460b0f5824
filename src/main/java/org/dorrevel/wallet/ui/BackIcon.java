/*
 * Supplies one shared composable lambda that draws the auto-mirrored back arrow; ScreenScaffold in
 * Components.kt reaches it through BackIcon.INSTANCE.getBackIcon(). The static initializer
 * resolves material3's Icon as a method handle, and the backIcon field wraps drawBackIcon in a
 * composable lambda instance. drawBackIcon runs only when Compose invokes that lambda, and it
 * calls Icon through the handle with the composer it was given. The handle must resolve before
 * anything else in the class can run.
 */
package org.dorrevel.wallet.ui;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Shared composable lambda drawing the back-arrow icon. */
public final class BackIcon {
    public static final BackIcon INSTANCE = new BackIcon();

    /** material3's Icon(ImageVector, …), whose JVM name "Icon-ww6aTOc" Java source can't spell. */
    private static final MethodHandle ICON;

    static {
        try {
            // publicLookup is enough because the target is a public static method on a public
            // class. The method type must list the parameters exactly, with the tint colour as a
            // raw long, or findStatic throws.
            ICON = MethodHandles.publicLookup().findStatic(IconKt.class, "Icon-ww6aTOc", MethodType.methodType(
                    void.class, ImageVector.class, String.class, Modifier.class, long.class, Composer.class,
                    int.class, int.class));
        } catch (ReflectiveOperationException e) {
            // If the lookup fails, the class cannot initialise, and every later use of BackIcon
            // throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Built once per process, so every screen shares the same back-icon lambda instead of
     * allocating one per composition.
     */
    private static Function2<Composer, Integer, Unit> backIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(-1028356550,
            false, (Function2<Composer, Integer, Unit>) BackIcon::drawBackIcon);

    /**
     * changed is the bit mask that Compose passes with each call, and only its low two bits matter
     * here.
     */
    static Unit drawBackIcon(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C75@3263L70:Components.kt#4jcmbw");
        // The body is skipped only when the low two bits equal 2 and the composer allows skipping.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Trace start and end must stay paired, so both sit behind the same check.
            if (ComposerKt.isTraceInProgress()) {
                // The key here is the same one passed to composableLambdaInstance, so trace events
                // are attributed to this lambda.
                ComposerKt.traceEventStart(-1028356550, changed, -1,
                        "org.dorrevel.wallet.ui.BackIcon.drawBackIcon (Components.kt:75)");
            }
            // "Back" is the icon's accessibility description.
            try {
                // invoke adapts the arguments to the handle's type at run time, so a type mismatch
                // shows up only as an exception thrown here. The modifier is null, and the tint is
                // passed as 0L.
                ICON.invoke(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "Back", null, 0L,
                        composer, 48, 12);
            } catch (Throwable e) {
                // MethodHandle.invoke is declared to throw Throwable, so anything thrown inside
                // Icon reaches the caller wrapped in IllegalStateException.
                throw new IllegalStateException(e);
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // A skipped body must still advance past its group to keep composition positions
            // aligned.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    /**
     * Every call returns the same lambda, which is built once when the class initialises.
     */
    public final Function2<Composer, Integer, Unit> getBackIcon() {
        return backIcon;
    }
}
