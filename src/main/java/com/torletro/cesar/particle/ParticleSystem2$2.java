package com.torletro.cesar.particle;

import java.io.IOException;

/**
 * Decode thread body. It clears the cancel and stop flags first so a restarted thread does not
 * stop at once. IOException is rethrown unchecked.
 */
public final class ParticleSystem2$2 implements Runnable
{

    @Override
    public final void run()
    {
        particleSystem.decodeOptions.mCancel = false;
        particleSystem.stopRequested = false;
        try {
            particleSystem.decodeImages();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    final ParticleSystem2 particleSystem;

    public ParticleSystem2$2(ParticleSystem2 particlesystem2)
    {
        particleSystem = particlesystem2;
    }
}
