/*
 * Fabric initialization entrypoint that only writes one info log line with VERSION; MODID, VERSION
 * and LOGGER are public constants other classes can read.
 */
package com.brivono.onix;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Onix mod entrypoint: logs the mod version on initialization.
 */
public class Onix implements ModInitializer {
    public static final String MODID = "onix";
    public static final String VERSION = "0.1.0-alpha";
    /**
     * Shared logger; other classes log through Onix.LOGGER.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("Onix");

    @Override
    public void onInitialize() {
        LOGGER.info("Onix {} loaded (MC 26.2 / Fabric)", VERSION);
    }
}
