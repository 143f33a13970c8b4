/*
 * A fill colour paired with the LineSymbol given for its outline.
 */
package com.velverio.map.core.symbol;

public class FillSymbol extends Symbol {
    private LineSymbol _outline;

    public FillSymbol(int color, LineSymbol outline) {
        super(color);
        _outline = outline;
    }

    public LineSymbol getOutline() {
        return _outline;
    }
}
