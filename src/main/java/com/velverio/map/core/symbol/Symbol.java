/*
 * Base of all symbols, holding the colour that the subclasses share.
 */
package com.velverio.map.core.symbol;

public abstract class Symbol {
    protected int _color;

    protected Symbol(int color) {
        _color = color;
    }

    public int getColor() {
        return _color;
    }
}
