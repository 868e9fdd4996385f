// Stand-in for RootEncoder's GlStreamInterface (the GL renderer between sources, preview and encoder; no GL here):
// keeps the settings the project gives it.
package com.pedro.library.view;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.utils.gl.AspectRatioMode;

import java.util.ArrayList;
import java.util.List;

public class GlStreamInterface {
    private final List<BaseFilterRender> filters = new ArrayList<>();
    private AspectRatioMode aspectRatioMode;
    private boolean streamVerticalFlip, streamHorizontalFlip, previewVerticalFlip, previewHorizontalFlip;
    private boolean portrait, autoHandleOrientation;

    public void setAspectRatioMode(AspectRatioMode mode) { aspectRatioMode = mode; }

    /** Replaces the filter chain with this filter. */
    public void setFilter(BaseFilterRender filter) {
        filters.clear();
        filters.add(filter);
    }

    public void clearFilters() { filters.clear(); }

    /** No GL thread runs here, so there is nothing to stop. */
    public void stop() {}

    public void setIsStreamVerticalFlip(boolean flip) { streamVerticalFlip = flip; }

    public void setIsStreamHorizontalFlip(boolean flip) { streamHorizontalFlip = flip; }

    public void setIsPreviewVerticalFlip(boolean flip) { previewVerticalFlip = flip; }

    public void setIsPreviewHorizontalFlip(boolean flip) { previewHorizontalFlip = flip; }

    public void setIsPortrait(boolean isPortrait) { portrait = isPortrait; }

    public void setAutoHandleOrientation(boolean autoHandle) { autoHandleOrientation = autoHandle; }
}
