package com.torletro.cesar.particle;

import java.util.Comparator;

/**
 * Orders particle groups by ascending getZOrder(), lowest first. The held ParticleSystem2 is not
 * used by compare.
 */
public final class ParticleSystem2$1 implements Comparator
{

    @Override
    public final int compare(Object obj, Object obj1)
    {
        ParticleSystem particlesystem = (ParticleSystem)obj;
        ParticleSystem particlesystem1 = (ParticleSystem)obj1;
        int i = particlesystem.getZOrder();
        int j = particlesystem1.getZOrder();
        return i - j;
    }

    final ParticleSystem2 particleSystem;

    public ParticleSystem2$1(ParticleSystem2 particlesystem2)
    {
        particleSystem = particlesystem2;
    }
}
