package com.quavano.undertalepowers.client;

/**
 * Maps the Sans arm rig into the visible camera-arm space. The weight scales
 * the arm terms of the transform.
 */
public record FirstPersonPose(float x, float y, float z,
                              float pitch, float yaw, float roll) {
    /**
     * The sign mirrors x, yaw and roll for the left arm. Weight scales only the arm terms, so at
     * weight 0 just the shift, body and root terms move the arm.
     */
    public static FirstPersonPose of(SansPose pose, boolean left) {
        float w = pose.weight();
        float sign = left ? -1.0F : 1.0F;
        return new FirstPersonPose(
                sign * (pose.shiftX() * 0.025F - pose.armY() * 0.1F * w
                        + pose.bodyZ() * 0.12F),
                -pose.armX() * 0.075F * w + pose.rootY() * 0.012F,
                -w * 0.08F + pose.rootZ() * 0.018F,
                pose.armX() * 0.25F * w + pose.bodyX() * 0.2F,
                (pose.armY() * 0.4F * w + pose.bodyY() * 0.15F) * sign,
                (pose.armZ() * 0.35F * w + pose.leanZ() + pose.bodyZ() * 0.3F) * sign);
    }
}
