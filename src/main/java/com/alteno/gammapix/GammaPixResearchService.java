package com.alteno.gammapix;

import com.alteno.gammapix.reading.ReadingFactory;
import com.alteno.gammapix.reading.ResearchReadingFactory;

/**
 * GammaPixService variant that creates its readings through a
 * ResearchReadingFactory.
 */
public class GammaPixResearchService extends GammaPixService {
    /**
     * Returns a new factory on every call; nothing is cached.
     */
    @Override public ReadingFactory getReadingFactory() { return new ResearchReadingFactory(); }
}
