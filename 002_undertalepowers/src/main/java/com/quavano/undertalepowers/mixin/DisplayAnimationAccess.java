/*
 * Exposes seven protected setters of Display as public interface methods, so other code can cast a
 * Display to this interface and call them. Each method forwards its argument to the vanilla method
 * named in its @Invoker string.
 */
package com.quavano.undertalepowers.mixin;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for the animation setters on {@link Display}.
 */
@Mixin(Display.class)
public interface DisplayAnimationAccess {

  @Invoker("setPosRotInterpolationDuration")
  void undertalePowers$interpolation(int duration);

  @Invoker("setTransformation")
  void undertalePowers$transform(Transformation transformation);

  @Invoker("setTransformationInterpolationDuration")
  void undertalePowers$transformDuration(int duration);

  @Invoker("setTransformationInterpolationDelay")
  void undertalePowers$transformDelay(int delay);

  @Invoker("setBrightnessOverride")
  void undertalePowers$brightness(Brightness brightness);

  @Invoker("setViewRange")
  void undertalePowers$viewRange(float range);

  @Invoker("setBillboardConstraints")
  void undertalePowers$billboard(Display.BillboardConstraints constraints);
}
