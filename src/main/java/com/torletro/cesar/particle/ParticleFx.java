/*
 * Effect subclass for particles: the constructor passes fixed arguments, including the
 * ParticleGLFX wrapper class, to the base class; the label is constant, and path and URI lookups
 * return null.
 */
package com.torletro.cesar.particle;

import com.torletro.cesar.effects.Effect;

public final class ParticleFx extends Effect {
    public ParticleSystem2 system;
    
    public ParticleFx() {
        super("ParticleGLFX", "0", "private_", null, null, null, com.torletro.cesar.glfxwrapper.ParticleGLFX.class, null, null, null, false);
    }
    
    @Override
    public final String getLabel() {
        return "ParticleGLFX";
    }

    @Override
    public final String resolveUri(String uri) {
        return null;
    }

    @Override
    public final String resolvePath(String path) {
        return null;
    }
}
