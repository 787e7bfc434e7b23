/*
 * Public fragment type that builds the legacy fragment with a null map-ready callback.
 */
package com.solmenix.mapping;

import com.solmenix.mapping.legacy.SirlLegacyMapFragment;

/**
 * The store map fragment apps add: the legacy map fragment, with no external map-ready callback.
 */
public class SirlMapFragment extends SirlLegacyMapFragment {
    public SirlMapFragment() {
        super(null);
    }
}
