// Stands in for AndroidAutoSize's UnitsManager (me.jessyan:autosize, JitPack only): keeps which units
// AutoSize would adapt.
package me.jessyan.autosize.unit;

public class UnitsManager {
    private boolean supportSP = true;

    public UnitsManager setSupportSP(boolean supportSP) {
        this.supportSP = supportSP;
        return this;
    }
}
