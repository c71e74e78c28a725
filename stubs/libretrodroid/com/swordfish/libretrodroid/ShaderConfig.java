/*
 * Stand-in for LibretroDroid's ShaderConfig (LibretroDroid is not served here): the three looks
 * the app offers. GLRetroView draws each of them differently. See README, "Stand-ins".
 */
package com.swordfish.libretrodroid;

public abstract class ShaderConfig {
    private ShaderConfig() {}

    public static final class Default extends ShaderConfig {
        public static final Default INSTANCE = new Default();
        private Default() {}
    }

    public static final class Sharp extends ShaderConfig {
        public static final Sharp INSTANCE = new Sharp();
        private Sharp() {}
    }

    public static final class CRT extends ShaderConfig {
        public static final CRT INSTANCE = new CRT();
        private CRT() {}
    }
}
