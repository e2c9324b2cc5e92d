/*
 * Lets a render state carry and replace a MonsterRig.Frame.
 */
package com.quavano.undertalepowers.client;

public interface MonsterRenderState {
    MonsterRig.Frame undertalePowers$getRig();
    void undertalePowers$setRig(MonsterRig.Frame rig);
}
